/*
 * A reusable header view that inflates its layout into itself and exposes the left text button and
 * right image so a screen can set their text, icons and click handlers. Both constructors run
 * createView, so the view has the same children whether it comes from XML or from code.
 */
package lab.yahami.libfilemanager.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import lab.yahami.libfilemanager.R;

public class CustomListViewHeader extends LinearLayout {
    private Context mContext;
    private View mView;

    private TextView mBtnLeft;
    private ImageView mRightImage;

    public CustomListViewHeader(Context context, AttributeSet attr) {
        super(context, attr);
        createView(context);
    }

    public CustomListViewHeader(Context context) {
        super(context);
        createView(context);
    }

    private void createView(Context context) {
        mContext = context;
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflating with this as root attaches the layout's children to this LinearLayout, which
        // is why the findViewById calls below find them.
        mView = inflater.inflate(R.layout.view_filemanager_listview_header, this);
        mBtnLeft = (TextView) findViewById(R.id.buttonHeaderLeft);
        mRightImage = (ImageView) findViewById(R.id.ivHeaderRight);
    }

    /**
     * A TextView serves as the left button; callers attach their own click handling.
     */
    public TextView getButtonLeft() {
        return mBtnLeft;
    }

    public ImageView getRightImage() {
        return mRightImage;
    }
}
