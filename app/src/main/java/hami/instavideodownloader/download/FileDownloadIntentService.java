/*
 * Each intent runs one download with FileDownloader on the IntentService worker thread. The
 * service keeps a custom RemoteViews notification up to date and reports to the sender through a
 * Messenger passed in the intent. Replies carry arg1 0 with the current count for progress, -1
 * with the exception text on error, and 1 with the file path on completion. Notification updates
 * are posted to a Handler and read the progress fields that the worker writes.
 */
package hami.instavideodownloader.download;

import android.annotation.SuppressLint;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import androidx.core.app.NotificationCompat;
import android.widget.RemoteViews;

import com.instadownloader.instagetter.R;

import hami.util.AppConstants;
import hami.util.AppLog;
import hami.util.NotificationHelper;
import hami.instavideodownloader.MainActivity;

@Deprecated
public class FileDownloadIntentService extends IntentService {

	private static final String logTag = FileDownloadIntentService.class.getSimpleName() + AppConstants.TAG_SUFFIXES[0];
	private static final String messengerKey = logTag + "_key"; 
	
	private String videoFilePath, videoFileName, videoUrl;
	
	private Messenger replyMessenger;
	private Message replyMessage;
	
    private int notificationId;
    private NotificationManager notificationManager;
    private Notification notification;
    private RemoteViews remoteViews;
    private NotificationCompat.Builder notificationBuilder;
    private int progressCurrent, progressTotal, progressPercent;
    
	public FileDownloadIntentService() {
		super(logTag);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		AppLog.d(logTag, "onHandleIntent()");
		
		videoFilePath = intent.getStringExtra("video_file_path");
		videoFileName = intent.getStringExtra("video_file_name");
		videoUrl = intent.getStringExtra("video_url");
		// The Messenger arrives under messengerKey, which is the log tag plus "_key". Senders
		// must use the same key.
		replyMessenger = intent.getParcelableExtra(messengerKey);
		// A fixed id, so every download shares one notification slot and the final notice replaces
		// the progress notice.
		notificationId = 100;
		
		AppLog.i(logTag, videoUrl);
		
		// Download on this worker thread: the service lives until it ends, and the next intent waits
		startDownloadTask.run();
	}

	private Runnable startDownloadTask = new Runnable() {
        @Override
        public void run() {
        	// Show notification
        	showNotification();
        	
        	// "".equals tolerates null; only empty strings take the error path.
        	if ("".equals(videoFilePath) 
        			|| "".equals(videoFileName) 
        			|| "".equals(videoUrl)) {
        		AppLog.i(logTag, "Not able to start FileDownloader, some of param blank");
        		downloadListener.onError(new IllegalArgumentException("hami|blank param when startDownload"));
    		}
    		else {
    			FileDownloader fileDownloader = new FileDownloader();

    			String filePath = fileDownloader.buildFilePath(videoFilePath, videoFileName, ".mp4");
    			fileDownloader.download(filePath, videoUrl, downloadListener);
    		}
        }
	};
    
    /**
     * The notification is built once per download, and the custom RemoteViews is attached after
     * build. Later updates change that same RemoteViews and notify again under notificationId.
     */
    public void showNotification() {

    	// Using RemoteViews to bind custom layouts into Notification
        remoteViews = new RemoteViews(getPackageName(), R.layout.view_download_progress_bar);

        // Set remote view content
        remoteViews.setImageViewResource(R.id.imagenotileft, R.drawable.ic_instagetter);
        remoteViews.setTextViewText(R.id.title, "Preparing ...");
        remoteViews.setTextViewText(R.id.text, "0%");

        Intent notificationIntent = new Intent(this, MainActivity.class);
        // SINGLE_TOP reuses a MainActivity already at the top instead of stacking another.
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

        // set intent so it does not start a new activity
        notificationIntent.putExtra("title", "Title");
        notificationIntent.putExtra("text", "notif");
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,
                notificationIntent, 0);
        
        notificationBuilder = new NotificationCompat.Builder(this, NotificationHelper.createChannel(this))
        .setSmallIcon(R.drawable.ic_instagetter)
        .setTicker("Download in progress ...")
        .setContentTitle("File downloading ...")
        .setAutoCancel(false)
        .setContentIntent(pendingIntent);
        
        notification = notificationBuilder.build();

        // Link remote view to notification
        notification.contentView=remoteViews;

        // Start notification
        notificationManager=(NotificationManager) getApplicationContext().
        		getSystemService(Context.NOTIFICATION_SERVICE);
        
        notificationManager.notify(notificationId, notification);

    }
    
    /**
     * Writes total as the Kb figure and percent to the label and the bar, whose max is 100.
     * Ignored until showNotification has built the notification.
     */
    protected void updateNotification(int current, int total, int percent) {
    	
    	if (notification != null) {
			// Update content text and callback
			remoteViews.setTextViewText(R.id.title, 
					"In progress ... ("+total+" Kb)");
			remoteViews.setTextViewText(R.id.text, percent+"%");
			remoteViews.setProgressBar(R.id.progressBar1, 100, percent, false);

			notificationManager.notify(notificationId, notification);
		}
    }

	private FileDownloader.DownloadListener downloadListener = new FileDownloader.DownloadListener() {
		
		@SuppressLint("NewApi")
		public void onProgress(int current, int total) {
			AppLog.i(logTag, current+"/"+total);
			
			// Every progress call is sent to the Messenger, but the notification changes only on
			// the filtered calls below.
			replyMessage = Message.obtain();
			replyMessage.arg1 = 0;
			replyMessage.obj = current;
			try {
				replyMessenger.send(replyMessage);
			}
			catch (RemoteException e) {
				e.printStackTrace();
			}
			
			// With current 300 of total 1200, the result is 300*100/1200 = 25 percent. Current 250
			// is skipped. A total of 0 skips every update and avoids division by zero.
			if (total > 0 && current%100 == 0) {
				// get percent
				int percent = (current * 100) / total;
				// update progress to notification via handler
				if (handler != null && updateNotificationTask != null) {
					// These fields are written here on the worker thread and read when the posted
					// task runs on the handler's thread, so it shows the latest values at that
					// moment.
					progressCurrent = current;
					progressTotal = total;
					progressPercent = percent;
					handler.post(updateNotificationTask);
				}
				
			}
		}

		@Override
		public void onError(Exception exception) {
			AppLog.w(logTag, "onImageDownloadError");
			// Dropping queued updates stops a late updateNotification, which notifies again with
			// the RemoteViews notification, from replacing the failure notice.
			handler.removeCallbacks(updateNotificationTask);
			
			replyMessage = Message.obtain();
			replyMessage.arg1 = -1;
			replyMessage.obj = exception.toString(); 
			try {
				replyMessenger.send(replyMessage);
			}
			catch (RemoteException e) {
				e.printStackTrace();
			}
			
	        // When the loop is finished, updates the notification
	        notificationBuilder
	        .setContentText("")
	        .setContentTitle("Video download failed")
	        // Removes the progress bar
	        .setProgress(0, 0, false)
	        .setTicker("Download failed")
	        .setAutoCancel(true);
	        
	        // Built from the builder without the custom view, under the same id, and removed when
	        // tapped.
	        notificationManager.notify(notificationId, notificationBuilder.build());
		}

		@Override
		public void onComplete(String filePath) {
			AppLog.i(logTag, "onImageDownloadComplete " + filePath);
			// Same reason as in onError: a pending update would otherwise overwrite the completion
			// notice.
			handler.removeCallbacks(updateNotificationTask);
			
			replyMessage = Message.obtain();
			replyMessage.arg1 = 1;
			replyMessage.obj = filePath; 
			try {
				replyMessenger.send(replyMessage);
			}
			catch (RemoteException e) {
				e.printStackTrace();
			}

			// When the loop is finished, updates the notification
	        notificationBuilder
	        .setContentText("")
	        .setContentTitle("Video downloaded successfully")
	        // Removes the progress bar
	        .setProgress(0, 0, false)
	        .setTicker("Download done")
	        .setAutoCancel(true);
	        
	        notificationManager.notify(notificationId, notificationBuilder.build());
		}
		
	};
	
	/**
	 * Created along with the service object, so it is tied to the main looper, not the worker
	 * thread.
	 */
	private Handler handler = new Handler();
	private Runnable updateNotificationTask = new Runnable() {
		@Override
		public void run() {
			AppLog.d(logTag, "mRunnableUpdateNotification");
			updateNotification(progressCurrent, progressTotal, progressPercent);
		}
	};
}
