/*
 * Hosts a horizontal progress dialog for a video download run by FileDownloadService and reacts to
 * the notification that launched it. onCreate binds to the service and reads
 * "notification_action": -1 starts a download from the path, name and URL extras, 1 reopens
 * progress for a running download, and 0 or -2 just show a toast and finish. Progress, completion
 * and cancellation then arrive as local broadcasts under the service's class-name action and reach
 * handleBroadcast while the activity is started. A finished download returns RESULT_OK with its
 * message.
 */
package hami.instavideodownloader.download;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.IBinder;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import android.widget.Toast;

import com.instadownloader.instagetter.R;

import hami.util.AppConstants;
import hami.util.AppLog;
import hami.util.NotificationCanceller;
import hami.util.NotificationHelper;
import hami.instavideodownloader.data.DatabaseHelper;

public class FileDownloadActivity extends Activity {

	protected static final String logTag = FileDownloadActivity.class.getSimpleName() + AppConstants.TAG_SUFFIXES[0];
	
	/**
	 * Set only in onServiceConnected and cleared on disconnect. isBound becomes true as soon as
	 * bindService is called, so both are checked before use.
	 */
	private FileDownloadService downloadService;
	private boolean isBound = false;
	/**
	 * Null until first shown and again after dismissProgressDialog, which makes the next
	 * updateProgress build a fresh dialog.
	 */
	private ProgressDialog progressDialog;
	
	private Resources resources;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Bound before the intent is read, even for actions that finish at once. onPause and
		// onDestroy unbind.
		bindDownloadService();
		
		// Retrieve intent data
		Intent intent = getIntent();
		if (intent == null) {
			
			AppLog.w(logTag, "no intent data");
		}
		else {
			// resources is set only on this path, and showProgressDialog reads it for the button
			// labels.
			resources = getResources();
			
			// Check the action type
			int action = intent.getIntExtra("notification_action", Integer.MIN_VALUE);

			// Action resume download (still in process)
			if (action == 1) {
				AppLog.d(logTag, "NOTIFICATION_RESUME");
				
				// Opens the dialog at 0 percent with the resuming text. Later progress broadcasts
				// fill in the real figures.
				updateProgress(0, resources.getString(R.string.download_resuming));
			}
			// Action start download
			else if (action == -1) {
				
				String videoFilePath = intent.getStringExtra("video_file_path");
				// Any blank extra leaves through onBackPressed before the service is started.
				if (videoFilePath.equals("")) {
					AppLog.w(logTag, "no intent folderPath");
					onBackPressed();
					return;
				}
				String videoName = intent.getStringExtra("video_file_name");
				if (videoName.equals("")) {
					AppLog.w(logTag, "no intent videoName");
					onBackPressed();
					return;
				}
				String videoUrl = intent.getStringExtra("video_url");
				if (videoUrl.equals("")) {
					AppLog.w(logTag, "no intent videoUrl");
					onBackPressed();
					return;
				}
				startDownload(videoFilePath, videoName, videoUrl);
			}
			// Action complete download
			else if (action == 0) {
				
				AppLog.d(logTag, "NOTIFICATION_COMPLETED");
				
				Toast.makeText(this, 
						resources.getString(R.string.download_completed), 
						Toast.LENGTH_SHORT).show();
				finish();
			}
			// Action download failed
			else if (action == -2) {
				
				AppLog.d(logTag, "NOTIFICATION_FAILED");
				
				Toast.makeText(this, 
						resources.getString(R.string.download_failed), 
						Toast.LENGTH_SHORT).show();
				finish();
			}
			// Undefined action
			else {
				// Also reached when "notification_action" is absent, since the default
				// Integer.MIN_VALUE matches no case.
				AppLog.d(logTag, "undefine action");
				finish();
			}
			
			// This receiver is created for every action, even after finish(), but not after a start
			// with a blank value returns. onStart registers it and onStop unregisters it.
			downloadReceiver = new BroadcastReceiver() {
				
				@Override
				public void onReceive(Context context, Intent intent) {
					
					handleBroadcast(intent);
				}
			};
		}
	}

	protected void handleBroadcast(Intent intent) {
		
		// broadcast_result is 0 for completed, -1 for cancelled and 1 for progress. Any other
		// value, including the missing-extra default, is ignored.
		int result = intent.getIntExtra("broadcast_result", Integer.MIN_VALUE);
		
		int notifyId = intent.getIntExtra("notification_id", Integer.MIN_VALUE);
		// notification_id is only logged here.
		AppLog.w(logTag, "notifId: " + notifyId);
		
		// Action download completed
		if (result == 0) {
    		
			String message;
			try {
				 message = intent.getStringExtra("broadcast_msg");
			}
			catch (Exception e) {
				e.printStackTrace();
				message = "";
			}
			
			dismissProgressDialog();
			
			AppLog.w(logTag, "video setting: " + 
							DatabaseHelper.getInstance(this).isVideoSettingEnabled());
			
			// With the video setting on, completion is also posted as a notification. Either way
			// the message becomes the RESULT_OK payload before the activity goes back.
			if (DatabaseHelper.getInstance(this).isVideoSettingEnabled())
				completeDownload(this, message);
			else {
				// Show download successfully message
				Toast.makeText(this, 
						resources.getString(R.string.download_video_completed), 
						Toast.LENGTH_LONG).show();
						
				setResultMessage(message);
				onBackPressed();
			}
    		
		}
		// Action download cancelled
		else if (result == -1) {
    		
			String message;
			try {
				 message = intent.getStringExtra("broadcast_msg");
				 AppLog.w(logTag, message);
			}
			catch (Exception e) {
				e.printStackTrace();
				message = "";
			}
			
			dismissProgressDialog();
			// Show download cancelled message
			Toast.makeText(this, 
					resources.getString(R.string.download_cancel) + message, 
					Toast.LENGTH_SHORT).show();
			finish();
		}
		// Action progress
    	else if (result == 1) {
    		
    		// The dialog max is 100, so this value is read as a percentage: 45 fills 45 percent of
    		// the bar.
    		int totalPercent = intent.getIntExtra("broadcast_percent", 0);
    		
    		String message;
			try {
				 message = intent.getStringExtra("broadcast_msg");
			}
			catch (Exception e) {
				e.printStackTrace();
				message = "";
			}
    		
			updateProgress(totalPercent, message);
    	}
	}
	
	/**
	 * Builds the dialog when it is null and shows it again when it is not showing, then writes the
	 * percent. The broadcast message replaces the dialog's current/max number text.
	 */
	@SuppressLint("NewApi")
	protected void updateProgress(int totalPercent, String message) {
		
		// progress dialog is null
		if (progressDialog == null)
			showProgressDialog();
		// progress dialog may has dismissed
		if (progressDialog != null && !progressDialog.isShowing())
			showProgressDialog();
		
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.setMessage(
					getResources().getString(R.string.hint_file_is_downloading));
			progressDialog.setProgress(totalPercent);
			progressDialog.setProgressNumberFormat(message);
		}
	}

	/**
	 * Created in onCreate and registered only between onStart and onStop, so broadcasts reach
	 * handleBroadcast only while the activity is started.
	 */
	BroadcastReceiver downloadReceiver;
	@Override
	protected void onStart() {
		super.onStart();
		// Register receiver for download state broadcasts
		LocalBroadcastManager.getInstance(this)
		  .registerReceiver(
				  downloadReceiver,
				  new IntentFilter("hami.instavideodownloader.service.FileDownloadService"));
	}
	
	@Override
	protected void onStop() {
		LocalBroadcastManager.getInstance(this)
		  .unregisterReceiver(downloadReceiver);
		super.onStop();
	}

	@Override
	protected void onResume() {
        
		
		super.onResume();
		// onPause unbinds, so a return binds again for the Cancel button
		if (!isBound)
			bindDownloadService();
	}
	
	/**
	 * A started service keeps running on its own, apart from the binding that onPause drops.
	 */
	private void startDownload(String folderPath, String videoName, String videoUrl) {
		
		// Start download service
		startService(createDownloadIntent(folderPath, videoName, videoUrl));
		
		showProgressDialog();
	}
	
	private Intent createDownloadIntent(String folderPath, String videoName, String videoUrl) {
		
		Intent intent = new Intent(this, FileDownloadService.class);
		// Extras are added when any argument is non-blank, so the all-blank bind intent from
		// bindDownloadService carries none.
		if (!folderPath.equals("") || !videoName.equals("") || !videoUrl.equals("")) {
			intent.putExtra("video_file_path", folderPath);
			intent.putExtra("video_file_name", videoName);
			intent.putExtra("video_url", videoUrl);
		}
		return intent;
	}
	
	private ServiceConnection serviceConnection = new ServiceConnection() {
		
		/**
		 * Implement method of <code>ServiceConnection</code> interface
		 */
		@Override
		public void onServiceDisconnected(ComponentName name) {
			downloadService = null;
			isBound = false;
		}

		/**
		 * Implement method of <code>ServiceConnection</code> interface
		 */
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// This cast works because the service runs in this process and returns its
			// LocalBinder. isBound was already set by bindDownloadService.
			FileDownloadService.LocalBinder binder = (FileDownloadService.LocalBinder) service;
			downloadService = binder.getService();
		}
	};

	/**
	 * Bind <code>DownloadService</code> component
	 */
	void bindDownloadService() {
		
		Intent intent = createDownloadIntent("", "", "");
		bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
		// Set before the connection is made. downloadService stays null until onServiceConnected
		// runs.
		isBound = true;
	}

	/**
	 * Unbind <code>DownloadService</code> component
	 */
	void unbindDownloadService() {
		
		if (isBound) {
			unbindService(serviceConnection);
			
			isBound = false;
		}
	}
	
	void cancelDownload() {
	
		// A Cancel tap that comes before the connection arrives, or after onPause unbinds, only
		// logs.
		if (isBound && downloadService != null)
			downloadService.cancelDownload();
		else
			AppLog.w(logTag, "mIsBound: " + isBound);
	}

	@Override
	protected void onPause() {
		
		dismissProgressDialog();
		// onResume binds again. onDestroy repeats this; the isBound check keeps unbindService from
		// being called twice.
		unbindDownloadService();
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		
		dismissProgressDialog();
		unbindDownloadService();
		super.onDestroy();
	}
	
	/*
	 * Show progress dialog
	 */
    private void showProgressDialog() {
    	    	
    	try {
    		// An existing dialog is shown again with its buttons unchanged. Only a new dialog is
    		// configured.
    		if (progressDialog != null) 
    			progressDialog.show();
    		else {
    			// Create new progress dialog
    			progressDialog = new ProgressDialog(this);
    			
    			// Configure progress dialog 
    			progressDialog.setMessage(
    					getResources().getString(R.string.hint_file_is_downloading));
    			progressDialog.setIndeterminate(false);
    			progressDialog.setMax(100);
    			progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
    			// The dialog cannot be cancelled, so only its two buttons close it: Background
    			// goes back, and Cancel asks the bound service to stop.
    			progressDialog.setCancelable(false);
    			// Set a background button
    			progressDialog.setButton(
    					ProgressDialog.BUTTON_NEGATIVE, resources.getString(R.string.button_background), 
    					new android.content.DialogInterface.OnClickListener() {
					
    				@Override
					public void onClick(DialogInterface dialog, int which) {
    					// Back to parent activity
    					onBackPressed();
    				}
    			});
    			// Set a cancel button
    			progressDialog.setButton(
    					ProgressDialog.BUTTON_POSITIVE, resources.getString(R.string.button_cancel), 
    					new android.content.DialogInterface.OnClickListener() {
					
    				@Override
					public void onClick(DialogInterface dialog, int which) {
    					
    					// Cancel download process
    					cancelDownload();
    				}
    			});
    			// Show progress dialog
    			progressDialog.show();
    		}
    	}
    	catch (Exception e) {
    		// Any failure creating or showing the dialog is printed, and the activity goes on
    		// without the dialog.
    		e.printStackTrace();
    	}
    }
    
    private void dismissProgressDialog() {
    	
    	// Only a showing dialog is cancelled and dropped. A dialog hidden some other way stays
    	// referenced and is reused.
    	if (progressDialog != null && progressDialog.isShowing()) {
    		progressDialog.cancel();
    		progressDialog = null;
    	}
    }
    
    public void setResultMessage(String message) {
    	
    	Bundle bundle = new Bundle();
		bundle.putString("broadcast_msg", message);
		Intent returnIntent = new Intent();
		returnIntent.putExtras(bundle);
		setResult(RESULT_OK, returnIntent);
    }
    
    /**
     * Cancels notification 2014 before posting the completion notice, then returns the message and
     * leaves.
     */
    private void completeDownload(Context context, String message) {
    	
		// Cancel notification
		NotificationCanceller.cancel(this, 2014);
		// Show completed notification
		NotificationHelper.show(context, message);
		
		setResultMessage(message);
		onBackPressed();
    }
}
