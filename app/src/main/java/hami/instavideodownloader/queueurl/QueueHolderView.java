/*
 * A LinearLayout that inflates view_queue_holder into itself and keeps QueueItemView rows in the
 * inner layoutHolder layout. Clicks on the queueBlock view are forwarded to an optional
 * OnQueueClickListener. New items are added invisible and passed to LayoutHelper.attach. Removal
 * finds an item by comparing a URL with the text of its URL view.
 */
package hami.instavideodownloader.queueurl;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.instadownloader.instagetter.R;

import hami.common.LayoutHelper;

public class QueueHolderView extends LinearLayout {
    private static final String TAG = QueueHolderView.class.getSimpleName();

    private Context context;

    private View rootView;
    private LinearLayout holderLayout;
    private RelativeLayout queueBlock;

    private OnQueueClickListener listener;

    public QueueHolderView(Context context) {
        super(context);
        init(context);
    }

    public QueueHolderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        this.context = context;
        // Because this view is passed as the root, the inflated layout is attached to it and the
        // returned view is this view itself.
        rootView = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                .inflate(R.layout.view_queue_holder, this);

        holderLayout = (LinearLayout) rootView.findViewById(R.id.layoutHolder);
        queueBlock = (RelativeLayout) rootView.findViewById(R.id.queueBlock);
        // The listener can be set before or after inflation, so the click handler reads it at
        // click time and ignores clicks while it is null.
        queueBlock.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if(listener != null) listener.onQueueClicked();
            }
        });
    }

    public void addItem(QueueItemView queueItem) {
        LayoutParams params = new LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        params.setMargins(0, 0, 0, 0);
        // Each item is added invisible; only the LayoutHelper.attach call follows here.
        queueItem.setVisibility(View.INVISIBLE);
        holderLayout.addView(queueItem, params);
        LayoutHelper.attach(context, queueItem);
    }

    public void removeItemByUrl(String url) {
        if(holderLayout == null || holderLayout.getChildCount() <= 0) return;

        for(int i = 0; i < holderLayout.getChildCount(); i++) {
            // Every child is cast to QueueItemView, so the inner layout must hold only those; the
            // break removes just the first item whose URL text matches.
            if(((QueueItemView)holderLayout.getChildAt(i)).getTexViewtUrl().getText().toString().equals(url)) {
                holderLayout.removeViewAt(i);
                break;
            }
        }
    }

    /**
     * Removes every row but leaves the inflated holder and its click handler in place.
     */
    public void clearItems() {
        if(holderLayout != null) holderLayout.removeAllViews();
    }

    public void setQueueHolderListener(OnQueueClickListener listener) {
        this.listener = listener;
    }

    public static interface OnQueueClickListener {
        public void onQueueClicked();
    }
}
