/*
 * A reusable row of OK and Cancel buttons that inflates its layout into itself and exposes both
 * buttons so the hosting dialog can attach its own click handlers. Both constructors run
 * createView, so the row has the same children whether it is built from XML or from code.
 */
package lab.yahami.libfilemanager.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import lab.yahami.libfilemanager.R;

public class CustomOkCancelButtons extends LinearLayout {
    private Context mContext;
    private View mView;

    private TextView mBtnOk;
    private TextView mBtnCancel;

    public CustomOkCancelButtons(Context context, AttributeSet attr) {
        super(context, attr);
        createView(context);
    }

    public CustomOkCancelButtons(Context context) {
        super(context);
        createView(context);
    }

    public void createView(Context context) {
        mContext = context;
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflating with this as root makes the buttons children of this view, so findViewById on
        // this finds them.
        mView = inflater.inflate(R.layout.view_filemanager_custom_buttons, this);
        mBtnOk = (TextView) findViewById(R.id.buttonOK);
        mBtnCancel = (TextView) findViewById(R.id.buttonCancel);
    }

    /**
     * Both buttons are TextViews; click handling is left to the code that holds this view.
     */
    public TextView getButtonOk() {
        return mBtnOk;
    }

    public TextView getButtonCancel() {
        return mBtnCancel;
    }
}
