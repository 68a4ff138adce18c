/*
 * Keeps a vertical stack of DownloadRowView rows inside the inflated holder layout and addresses
 * each row by its child position. Each add, insert or remove renumbers rows in two places: the
 * row's tag view and mViewOrder, which is keyed by the row's own String tag. The map is then
 * handed to the listener. Per-row setters look the row up by position once verifyIndex accepts it.
 * One shared click listener per button type climbs from the clicked button to the tagged parent to
 * recover the position and forwards it.
 */
package lab.yahami.downloader.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import java.util.HashMap;
import java.util.Map;

import lab.yahami.downloader.R;

public class DownloadHolderView extends LinearLayout{
	private LinearLayout mLayoutHolder;
	private DownloadListViewListener mDownloadListViewListener = null;
	private static final String TAG = DownloadHolderView.class.getSimpleName();
	/**
	 * Row count as returned by the last add, insert or remove; other changes to the holder do not
	 * refresh it.
	 */
	private int mCount;
	/**
	 * Maps each row's String tag to its current position; created lazily on the first add or
	 * insert.
	 */
	private Map<String, Integer> mViewOrder;
	private View mView;
	
	public interface DownloadListViewListener{
		public void onListOrderChanged(Map<String, Integer> viewOrder);
		public void onActionButtonClicked(int idx, int action);
		public void onRemoveButtonClicked(int idx, int action);
	}
	
	public void setListOrderListener(DownloadListViewListener listener){
		mDownloadListViewListener = listener;
	}

    public DownloadHolderView(Context context, AttributeSet attrs) {
       super(context, attrs);
       createView(context);
    }
 
    public DownloadHolderView(Context context) {
       super(context);
       createView(context);
    }
    
    private void createView(Context context) {
        String infService = Context.LAYOUT_INFLATER_SERVICE;
        LayoutInflater li = (LayoutInflater) context.getSystemService(infService);
        // Inflating with this as root attaches the layout to this view and returns this holder, so
        // layoutHolder is looked up inside it.
        mView = li.inflate(R.layout.view_download_holder, this);
        mLayoutHolder = (LinearLayout) mView.findViewById(R.id.layoutHolder);
        mCount = 0;
    }
    
    public void addItem(DownloadRowView downloadItem){
		android.widget.LinearLayout.LayoutParams lp = 
    			new android.widget.LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            );
            
            lp.setMargins(0, 0, 0, 0);
            downloadItem.setVisibility(View.VISIBLE);
            mLayoutHolder.addView(downloadItem, lp);
            // Appending shifts no other row, so only the new last row needs a position;
            // addIdToList numbers just that one.
            mCount = addIdToList();
            
            // The same two listener objects serve every row and tell rows apart by the position
            // tag.
            downloadItem.getButtonAction().setOnClickListener(mButtonAction);
            downloadItem.getButtonRemove().setOnClickListener(mButtonRemove);
	}
	
	public void insertItem(DownloadRowView v, int idx){
		android.widget.LinearLayout.LayoutParams lp = 
    			new android.widget.LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            );
            
            lp.setMargins(0, 0, 0, 0);
            v.setVisibility(View.VISIBLE);
            mLayoutHolder.addView(v, idx, lp);
            // Inserting shifts later rows, so all rows are renumbered: rows A, B, C at 0, 1, 2
            // with D inserted at 1 become A 0, D 1, B 2, C 3.
            mCount = refreshListID();
            
            v.getButtonAction().setOnClickListener(mButtonAction);
            v.getButtonRemove().setOnClickListener(mButtonRemove);		
	}
	
	/**
	 * Numbers only the last child as count - 1 and reports the map; returns the child count, or 0
	 * with no callback when empty. Every child must be a DownloadRowView whose own tag is a String
	 * or null, or the casts throw.
	 */
	private int addIdToList() {
		if (mViewOrder == null) { // called only the first time
			mViewOrder = new HashMap<String, Integer>();
		}
		int count = mLayoutHolder.getChildCount();
		if (count <= 0) {// nothing in the list
			return 0;
		}
		else {
			DownloadRowView dv = (DownloadRowView) mLayoutHolder.getChildAt(count - 1);
			dv.setTagValue(count - 1);
			mViewOrder.put((String) dv.getTag(), count - 1);
			if (mDownloadListViewListener != null) {
				mDownloadListViewListener.onListOrderChanged(mViewOrder);
			}
		}
		
		return count;
	}
	
	/**
	 * Clears the map, renumbers all children in order and notifies once, even when the holder is
	 * empty.
	 */
	private int refreshListID() {
		int count = 0;
		
		if (mViewOrder == null) { // called only the first time
			mViewOrder = new HashMap<String, Integer>();
		}
		else {
			mViewOrder.clear();
		}
		count = mLayoutHolder.getChildCount();
		for(int i=0; i<count; i++){
			DownloadRowView dv = (DownloadRowView)mLayoutHolder.getChildAt(i);
			dv.setTagValue(i);
			mViewOrder.put((String)dv.getTag(), i);
			Log.d(TAG, "refreshList " + i);
		}
		if (mDownloadListViewListener != null) {
			mDownloadListViewListener.onListOrderChanged(mViewOrder);
		}
		
		return count;
	}
	
	public void removeItem(int idx) throws NullPointerException{
		if (verifyIndex(idx) == false) {
			return;
		}
		// Removing before renumbering keeps positions gapless: removing 1 from A, B, C leaves A 0,
		// C 1.
		mLayoutHolder.removeViewAt(idx);
		Log.d(TAG, "removeItem " + idx + "| mLayoutContainer:" + mLayoutHolder.getChildCount());
		mCount = refreshListID();
	}
	
	/**
	 * Accepts idx only when the holder exists, has children and idx is below the child count.
	 */
	private boolean verifyIndex(int idx) {
		if (mLayoutHolder == null) {
			Log.d(TAG, "holder is null");
			return false;
		}
		if (mLayoutHolder.getChildCount() <= 0) {
			Log.d(TAG, "child count list <= 0");
			return false;
		}
		
		if (idx >= mLayoutHolder.getChildCount()) {
			Log.d(TAG, idx + " >= childCount = " + mLayoutHolder.getChildCount());
			return false;
		}
		
		return true;
	}
	
	public void updateProgressBar(int idx, int progress) {
		if (verifyIndex(idx) == false) {
			return;
		}
		((DownloadRowView)mLayoutHolder.getChildAt(idx)).getProgressBar().setVisibility(View.VISIBLE);
		((DownloadRowView)mLayoutHolder.getChildAt(idx)).getProgressBar().setProgress(progress);;
	}
	
	public void setFilename(int idx, String filename) {
		if (verifyIndex(idx) == false) {
			return;
		}
		((DownloadRowView)mLayoutHolder.getChildAt(idx)).getTextFilename().setText(filename);
	}
	
	public void setFileDescription(int idx, String description) {
		if (verifyIndex(idx) == false) {
			return;
		}
		((DownloadRowView)mLayoutHolder.getChildAt(idx)).getTextDescription().setText(description);
	}
	
	public void setProgress(int idx, String progress) {
		if (verifyIndex(idx) == false) {
			return;
		}
		((DownloadRowView)mLayoutHolder.getChildAt(idx)).getTextProgress().setText(progress);
	}
	
	public void setAction(int idx, int action) {
		if (verifyIndex(idx) == false) {
			return;
		}
		((DownloadRowView)mLayoutHolder.getChildAt(idx)).updateAction(action);
	}

	public int getAction(int idx) {
		if (verifyIndex(idx) == false) {
			// -1 marks a rejected index and differs from the row action codes 0 to 5.
			return -1;
		}
		return ((DownloadRowView)mLayoutHolder.getChildAt(idx)).getAction();
	}
	
	public int getDownloadViewCount() {
		return mCount;
	}

	private OnClickListener mButtonAction = new OnClickListener() {
		@Override
		public void onClick(View v) {
			// Relies on the row layout's nesting: button inside the tagged RelativeLayout, inside
			// a LinearLayout, inside the DownloadRowView; the Integer tag is the position from
			// setTagValue.
			RelativeLayout rl = (RelativeLayout)v.getParent();
			DownloadRowView dv = (DownloadRowView)((LinearLayout)rl.getParent()).getParent();
			Log.i(TAG, "Action of " + rl.getTag() + " is " + dv.getAction());
			if (mDownloadListViewListener != null) {
				mDownloadListViewListener.onActionButtonClicked((Integer)rl.getTag(), dv.getAction());
			}
		}
	};
	
	private OnClickListener mButtonRemove = new OnClickListener() {
		@Override
		public void onClick(View v) {
			RelativeLayout rl = (RelativeLayout)v.getParent();
			DownloadRowView dv = (DownloadRowView)((LinearLayout)rl.getParent()).getParent();
			// removeItem renumbers the remaining rows, but the removed row keeps its old tag, so
			// the listener still gets its former position; onListOrderChanged fires before
			// onRemoveButtonClicked.
			removeItem((Integer)rl.getTag());
			if (mDownloadListViewListener != null) {
				mDownloadListViewListener.onRemoveButtonClicked((Integer)rl.getTag(), dv.getAction());
			}
		}
	};

}
