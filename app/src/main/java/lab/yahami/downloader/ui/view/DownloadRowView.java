/*
 * Builds one download row from its item layout and exposes its text fields, progress bar and two
 * image buttons for the holder to fill. It also keeps the current action code, and updateAction
 * brings the action icon, progress bar and alert into line with that code. setTagValue writes the
 * row's position onto an inner layout, and the holder's click listeners read that position back.
 */
package lab.yahami.downloader.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import lab.yahami.downloader.R;

public class DownloadRowView extends LinearLayout{
	private Context mContext;
	private TextView mTextFilename;
	private TextView mTextFileDescription;
	private TextView mTextProgress;
	private ProgressBar mProgressBar;

	private ImageView mButtonAction;
	private ImageView mButtonRemove;
	/**
	 * Holds the Integer position tag; the holder's click handlers read the position from the
	 * RelativeLayout that is the clicked button's parent.
	 */
	private RelativeLayout mParentViewForTag;
	private ImageView mAlert;
	
	/**
	 * One of the ACTION_ codes below, starting at ACTION_INIT; updateAction stores any value,
	 * known or not.
	 */
	private int mAction;
	final private static int ACTION_INIT = 0;
	final private static int ACTION_DOWNLOADING = 1;
	final private static int ACTION_PAUSE = 2;
	final private static int ACTION_RELOAD = 3;
	final private static int ACTION_DOWNLOAD_DONE = 4;
	final private static int ACTION_ERROR = 5;
	
	public DownloadRowView(Context context, AttributeSet attrs) {
       super(context, attrs);
       createView(context);
    }
 
    public DownloadRowView(Context context) {
       super(context);
       createView(context);
    }
    
    private void createView(Context context) {
    	mContext = context;
        String infService = Context.LAYOUT_INFLATER_SERVICE;
        LayoutInflater li = (LayoutInflater) context.getSystemService(infService);
        View v = li.inflate(R.layout.view_download_item, this);
        
        mTextFilename = (TextView) v.findViewById(R.id.textViewFilename);
        mTextFileDescription = (TextView)v.findViewById(R.id.textViewDescription);
        mTextProgress = (TextView)v.findViewById(R.id.textViewProgress);
        mProgressBar = (ProgressBar)v.findViewById(R.id.progressBar1);
        mButtonAction = (ImageView)v.findViewById(R.id.imageViewAction);
        mButtonRemove = (ImageView)v.findViewById(R.id.imageViewRemove);
        mParentViewForTag = (RelativeLayout)v.findViewById(R.id.parentViewForTag);
        mAlert = (ImageView)v.findViewById(R.id.imageViewAlert);
        
        mAction = ACTION_INIT;
        // Applying ACTION_INIT sets the first look: download icon, with progress bar and alert
        // hidden.
        updateAction(ACTION_INIT);
    }
    
    public void setTagValue(int value) {
    	// Skipped when the layout has no parentViewForTag view, which leaves the row without a
    	// position tag.
    	if (mParentViewForTag != null) {
    		mParentViewForTag.setTag(value);
    	}
    }
    
    public TextView getTextFilename() {
    	return mTextFilename;
    }
    
    public TextView getTextDescription() {
    	return mTextFileDescription;
    }
    
    public TextView getTextProgress() {
    	return mTextProgress;
    }
    
    public ProgressBar getProgressBar() {
    	return mProgressBar;
    }
    
    public ImageView getButtonAction() {
    	return mButtonAction;
    }
    
    public ImageView getButtonRemove() {
    	return mButtonRemove;
    }
    
    public int getAction() {
    	return mAction;
    }
    
    /**
     * The value is stored before the switch, so getAction returns even an unmatched code while the
     * views keep their last look. DOWNLOADING and RELOAD look alike, with the pause icon and the
     * bar shown. PAUSE shows the reload icon but keeps the bar. ERROR swaps the bar for the alert.
     */
    public void updateAction(int action) {
    	mAction = action;
    	switch(mAction) {
    	case ACTION_DOWNLOADING:
    		mButtonAction.setImageResource(R.drawable.ic_pause_blue_48);
    		mProgressBar.setVisibility(View.VISIBLE);
    		mAlert.setVisibility(View.GONE);
    		break;
    	case ACTION_RELOAD:
    		mButtonAction.setImageResource(R.drawable.ic_pause_blue_48);
    		mProgressBar.setVisibility(View.VISIBLE);
    		mAlert.setVisibility(View.GONE);
    		break;
    	case ACTION_PAUSE:
    		mButtonAction.setImageResource(R.drawable.ic_reload_blue_48);
    		mProgressBar.setVisibility(View.VISIBLE);
    		mAlert.setVisibility(View.GONE);
    		break;
    	case ACTION_ERROR:
    		mButtonAction.setImageResource(R.drawable.ic_reload_blue_48);
    		mAlert.setVisibility(View.VISIBLE);
    		mProgressBar.setVisibility(View.GONE);
    		break;
    	case ACTION_DOWNLOAD_DONE:
    		mButtonAction.setImageResource(R.drawable.ic_tick_green);
    		mProgressBar.setVisibility(View.GONE);
    		mAlert.setVisibility(View.GONE);
    		break;
    	case ACTION_INIT:
    		mButtonAction.setImageResource(R.drawable.ic_download_blue_48);
    		mProgressBar.setVisibility(View.GONE);
    		mAlert.setVisibility(View.GONE);
    		break;
    	default:
    		// unknown actions leave the views unchanged
    		break;
    	}    	
    }
}
