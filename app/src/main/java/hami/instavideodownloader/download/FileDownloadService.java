/*
 * Runs one video download on a background thread, using the folder path, file name and URL carried
 * as extras on the start intent. onStartCommand checks the three extras and starts
 * startDownloadTask on a new thread. That task shows a custom progress notification and passes
 * downloadListener to FileDownloader. The listener's callbacks send local broadcasts with result
 * codes 1 (progress), 0 (done) and -1 (failed). Progress refreshes go through shared progress
 * fields and are posted to the main thread via handler. Every notification uses id 2014, so each
 * one replaces the last, and completion or error stops the service; bound clients reach it through
 * LocalBinder.
 */
package hami.instavideodownloader.download;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import android.widget.RemoteViews;

import com.instadownloader.instagetter.R;

import lab.yahami.igetter.utils.AppLog;
import hami.common.NotificationHelper;
import hami.instavideodownloader.MainActivity;
import hami.instavideodownloader.database.DatabaseHelper;
import hami.instavideodownloader.util.UrlUtils;

import java.io.File;
import java.io.IOException;

/**
 *
 * Main service to run and download provided video URL in background asynchronously when started.
 *
 */
public class FileDownloadService extends Service {
    private static final String LOG_TAG = FileDownloadService.class.getSimpleName();

    /**
     * Name of the file to download into
     */
    private String fileName;

    /**
     * Path of the folder to download into
     */
    private String filePath;

    /**
     * URL of the video to download
     */
    private String videoUrl;

    // Notification builder
    private NotificationCompat.Builder notificationBuilder;

    public static final String BROADCAST_KEY = LOG_TAG + "_key";
    LocalBroadcastManager broadcastManager;
    FileDownloader downloader;
    File downloadedFile;

    // Layout
    private RemoteViews remoteViews;

    /* Download progress in current byte and total byte */
    private int progressCurrent, progressTotal;

    /**
     * Download progress in current percentage
     */
    private int progressPercent;

    private Notification notification;
    private NotificationManager notificationManager;
    private Resources resources;

    /**
     * Returned from onBind; its getService hands same-process clients this service instance, for
     * example to call cancelDownload.
     */
    private final IBinder binder = new LocalBinder();

    /**
     * Runnable to start video download.
     */
    private Runnable startDownloadTask = new Runnable() {
        @Override
        public void run() {

            // onStartCommand only starts this task after the same blank checks pass, so the else
            // branch is a fallback that reports the first blank value through onError, which also
            // stops the service.
            if (!"".equals(filePath) && !"".equals(fileName) && !"".equals(videoUrl)) {
                // Build and show resuming notification
                showResumingNotification();

                // Actually start to download, wait for callback
                downloader = new FileDownloader();
                // The created file is kept in a field so onComplete can put its path into the
                // completion intent.
                downloadedFile = downloader.createFile(filePath, fileName, ".mp4");
                // Results arrive only through downloadListener, and this thread does not wait for
                // them.
                downloader.download(downloadedFile, videoUrl, downloadListener);
            } else {
                if ("".equals(filePath)) {
                    AppLog.d("hamitest " + LOG_TAG, "Not able to start FileDownloader, mFilePath param blank");
                    downloadListener.onError(new IllegalArgumentException("\nFile path blank"));
                } else if ("".equals(fileName)) {
                    AppLog.d("hamitest " + LOG_TAG, "Not able to start FileDownloader, mFileName param blank");
                    downloadListener.onError(new IllegalArgumentException("\nFile name blank"));
                } else {
                    AppLog.d("hamitest " + LOG_TAG, "Not able to start FileDownloader, mUrl param blank");
                    downloadListener.onError(new IllegalArgumentException("\nDownload URL blank"));
                }
            }
        }
    };

    /**
     * Runnable to update notification. This runnable is posted to the main thread's message queue.
     */
    private Runnable updateNotificationTask = new Runnable() {
        @Override
        public void run() {
            AppLog.w("hamitest " + LOG_TAG, "mRunnableUpdateNotification");
            updateNotification(progressCurrent, progressTotal, progressPercent);
        }
    };

    // Handler to queue Runnable object from background thread to main thread's message queue
    private Handler handler = new Handler();

    /**
     * Download listener to pass to downloader and listen to downloaded file information
     */
    private FileDownloader.DownloadListener downloadListener = new FileDownloader.DownloadListener() {
        @SuppressLint("NewApi")
        @Override
        public void onProgress(int current, int total) {
            AppLog.d(LOG_TAG, String.valueOf(current) + "/" + String.valueOf(total));
            // Progress is reported only when total is positive, which also rules out division by
            // zero, and current is a multiple of 50; for current 150 of total 600 the percentage
            // is 150*100/600 = 25.
            if (total > 0 && current % 50 == 0) {
                // Calculate percentage
                int percentage = current * 100 / total;
                // Prepare data passing to broadcast (1: progress)

                sendResultBroadcast(1,
                        percentage, String.format("%d (KB)", total));

                // The values are stored in fields that updateNotificationTask reads when it runs,
                // so if several posts queue up, each draws the latest values rather than the ones
                // current at posting time.
                if (handler != null && updateNotificationTask != null) {
                    progressCurrent = current;
                    progressTotal = total;
                    progressPercent = percentage;
                    handler.post(updateNotificationTask);
                }

            }
        }

        @Override
        public void onComplete(String url) {
            AppLog.d(LOG_TAG, "onImageDownloadComplete " + url);
            // Drops any queued progress refresh, which would otherwise re-post the progress
            // notification under id 2014 over the completion notification.
            handler.removeCallbacks(updateNotificationTask);
            Intent intent = new Intent(FileDownloadService.this, MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            intent.removeExtra("notification_action");
            // Action 0 tells MainActivity the download finished; the error paths use -2 and the
            // progress notification uses 1.
            intent.putExtra("notification_action", 0);
            intent.putExtra("notification_id", 2014);
            intent.putExtra("notification_url", downloadedFile == null ? "" : downloadedFile.toString());
            AppLog.d("hamitest " + LOG_TAG, "put url " + downloadedFile.toString());
            // Request code 0 and MainActivity are shared with the error intents, so
            // FLAG_UPDATE_CURRENT replaces the extras of any existing matching PendingIntent.
            PendingIntent pendingIntent = PendingIntent.getActivity(
                    FileDownloadService.this, 0,
                    intent, PendingIntent.FLAG_UPDATE_CURRENT);

            // Usually already built by showResumingNotification, whose small icon is then kept;
            // the null case only creates a builder on the channel.
            if(notificationBuilder == null) {
                notificationBuilder = new NotificationCompat.Builder(FileDownloadService.this,
                        hami.util.NotificationHelper.createChannel(FileDownloadService.this));
            }
            // setProgress(0, 0, false) removes the progress bar and setContentText clears the text
            // left from the progress state.
            notificationBuilder
            .setContentText("")
            .setProgress(0, 0, false)
            .setContentTitle(resources.getString(R.string.download_video_completed))
            .setTicker(resources.getString(R.string.download_completed))
            .setAutoCancel(true)
            .setContentIntent(pendingIntent);
            // No null check here: onComplete only follows a started download, and
            // showResumingNotification has set notificationManager by then.
            notificationManager.notify(2014, notificationBuilder.build());
            // 0: downloaded
            sendResultBroadcast(0,
                    100, url);

            DatabaseHelper helper = DatabaseHelper.getInstance(FileDownloadService.this);

            // A failed record build is only printed, so the completion notification, broadcast and
            // stopSelf still happen.
            try {
                helper.insert(UrlUtils.buildRecord(helper.getDatabase(), url, ""));
            } catch (IOException e) {
                e.printStackTrace();
            }

            NotificationHelper.showCompleted(FileDownloadService.this, url);

            // The service stops itself once one download has completed.
            stopSelf();

        }

        @Override
        public void onError(final Exception exception) {
            // Same clean-up as onComplete, so a queued progress refresh cannot overwrite the error
            // notification.
            handler.removeCallbacks(updateNotificationTask);
            Intent intent = new Intent(FileDownloadService.this, MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            intent.removeExtra("notification_action");
            intent.putExtra("notification_action", -2);
            intent.putExtra("notification_id", 2014);

            PendingIntent pendingIntent = PendingIntent.getActivity(
                    FileDownloadService.this, 0,
                    intent, PendingIntent.FLAG_UPDATE_CURRENT);

            if(notificationBuilder == null) {
                notificationBuilder = new NotificationCompat.Builder(FileDownloadService.this,
                        hami.util.NotificationHelper.createChannel(FileDownloadService.this));
            }
            notificationBuilder
            .setContentText("")
            .setProgress(0, 0, false)
            .setContentTitle(resources.getString(R.string.download_video_cancel_downloading))
            .setTicker(resources.getString(R.string.download_cancel))
            .setAutoCancel(true)
            .setContentIntent(pendingIntent);

            // An error raised from the blank-value branch of startDownloadTask arrives before
            // showResumingNotification has run, so the manager may still be null.
            if(notificationManager == null) {
                notificationManager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
            }

            notificationManager.notify(2014, notificationBuilder.build());

            AppLog.e(LOG_TAG, "onImageDownloadError");
            // -1: failed
            sendResultBroadcast(-1, 0, exception.getMessage());

            // Stop service gracefully
            stopSelf();
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        // Both fields are used by every later broadcast and notification, so they must be set here
        // before onStartCommand runs.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        resources = getResources();
    }

    /**
     * Send a local broadcast with the result: 1 progress, 0 downloaded, -1 failed.
     */
    public void sendResultBroadcast(int result, int progressPercent, String msg) {
        // Receivers match on this action string; broadcast_result carries the code, and
        // broadcast_percent is added only for progress.
        Intent intent = new Intent("hami.instavideodownloader.service.FileDownloadService");
        intent.putExtra("broadcast_result", result);

        // Codes other than 1, 0 and -1 are logged and no broadcast is sent.
        if(result == 1) {
            intent.putExtra("broadcast_percent", progressPercent);
            intent.putExtra("broadcast_msg", msg);
            broadcastManager.sendBroadcast(intent);
        } else if (result == 0
                || result == -1) {
            intent.putExtra("broadcast_msg", msg);
            broadcastManager.sendBroadcast(intent);
        } else {
            AppLog.e("hamitest " + LOG_TAG, "no result to send");
        }
    }

    /**
     * Start downloading video in background.
     */
    @SuppressLint("NewApi")
    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {

        // START_STICKY is returned only when a download thread was started. On a sticky restart
        // the system passes a null intent: there is no work, so the service stops.
        int result = START_STICKY_COMPATIBILITY;

        if (intent == null) {
            AppLog.w("hamitest " + LOG_TAG, "stopSelf intent null");
            stopSelf();
        } else {
            filePath = intent.getStringExtra("video_file_path");
            fileName = intent.getStringExtra("video_file_name");
            videoUrl = intent.getStringExtra("video_url");

            // When a value is blank, the error notification and broadcast name the first blank
            // one, in the order path, name, URL. No download thread is started, and the method
            // returns START_STICKY_COMPATIBILITY.
            if(filePath.equals("") || fileName.equals("") || videoUrl.equals("")) {
                AppLog.w("hamitest " + LOG_TAG, "string extra null");
                if(filePath.equals("")) showErrorNotification("\nBlank file path");
                else if (fileName.equals("")) showErrorNotification("\nBlank file name");
                else showErrorNotification("\nBlank URL");

                stopSelf();
            } else {
                // Start the download task, which shows the progress notification
                new Thread(startDownloadTask).start();
                result = START_STICKY;
            }
        }

        return result;
    }

    /**
     * Build and show error notification and broadcast the failure.
     */
    public void showErrorNotification(final String msg) {
        Intent intent;
        PendingIntent pendingIntent;

        // Build error message for a download that could not start
        intent = new Intent(FileDownloadService.this, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.removeExtra("notification_action");
        intent.putExtra("notification_action", -2);
        intent.putExtra("notification_id", 2014);

        AppLog.e(LOG_TAG, "showErrorEvenBeforeStartService");
        pendingIntent = PendingIntent.getActivity(
                FileDownloadService.this, 0,
                intent, PendingIntent.FLAG_UPDATE_CURRENT);


        // Reached before any download starts, so the builder is usually still null here and is
        // created on the notification channel.
        if(notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(FileDownloadService.this,
                    hami.util.NotificationHelper.createChannel(FileDownloadService.this));
        }
        notificationBuilder
        .setContentText("")
        .setProgress(0, 0, false)
        .setContentTitle(resources.getString(R.string.download_video_cancel))
        .setTicker(resources.getString(R.string.download_cancel))
        .setAutoCancel(true)
        .setContentIntent(pendingIntent);

        // Lazily fetched for the same reason: showResumingNotification, which normally sets it,
        // has not run yet.
        if(notificationManager == null) {
            notificationManager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
        }

        notificationManager.notify(2014, notificationBuilder.build());
        // Failures that occur before any download starts are broadcast with code -1, the same code
        // onError uses.
        sendResultBroadcast(-1, 0, msg);

    }

    /**
     * Build and update notification with current download progress in percentage.
     *
     * @param current downloaded amount
     * @param total total size in KB
     * @param percentage downloaded percentage
     */
    protected void updateNotification(int current, int total, int percentage) {
        // notification is null until showResumingNotification builds it, so a refresh posted
        // earlier does nothing.
        if (notification != null) {
            remoteViews.setTextViewText(R.id.title,
                    resources.getString(R.string.download_in_progress) + " (" + total + " Kb)");
            remoteViews.setTextViewText(R.id.text, percentage + "%");
            // The bar's maximum is fixed at 100 because percentage is already scaled to 0..100.
            remoteViews.setProgressBar(R.id.progressBar1, 100, percentage, false);
            // The same Notification object is sent again with its edited RemoteViews, replacing
            // the shown one under id 2014.
            notificationManager.notify(2014, notification);
        }
    }

    /**
     * Build the notification to resume downloading progress.
     */
    public void showResumingNotification() {
        // Build custom notification layout
        remoteViews = new RemoteViews(getPackageName(),
                R.layout.view_download_progress_bar);
        remoteViews.setImageViewResource(R.id.imagenotileft,
                R.drawable.ic_instagetter);
        remoteViews.setTextViewText(R.id.title, resources.getString(R.string.download_resuming));
        remoteViews.setTextViewText(R.id.text, "0%");

        // Notification on normal mode
        Intent intent = new Intent(this, FileDownloadActivity.class);
        // Action 1 marks this as the in-progress notification; it opens FileDownloadActivity
        // instead of MainActivity.
        intent.putExtra("notification_action", 1);
        intent.putExtra("notification_id", 2014);
        PendingIntent pendingIntent = PendingIntent.getActivity(
                FileDownloadService.this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        // A new builder replaces any earlier one, so later completion or error updates reuse this
        // icon and content intent.
        notificationBuilder = new NotificationCompat.Builder(this,
                hami.util.NotificationHelper.createChannel(this)).setSmallIcon(R.drawable.ic_instagetter)
                .setTicker(
                        resources.getString(R.string.download_in_progress))
                        .setContentTitle(resources.getString(R.string.download_in_progress))
                        .setAutoCancel(true).setContentIntent(pendingIntent);

            notification = notificationBuilder.build();
            // Setting contentView after build makes the notification show the custom layout, which
            // updateNotification edits in place later.
            notification.contentView = remoteViews;

        notificationManager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
        // Stores the manager in its field, because onComplete and updateNotification use it
        // without a null check.
        notificationManager.notify(2014, notification);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    public class LocalBinder extends Binder {
        /**
         * Package-private, so only classes in this package can get the service instance from the
         * binder.
         */
        FileDownloadService getService() {
            return FileDownloadService.this;
        }
    }

    /**
     * downloader is null until startDownloadTask has run, so cancelling before then only stops the
     * service.
     */
    public void cancelDownload() {
        if(downloader != null) {
            downloader.cancel();
        }

        stopSelf();
    }
}
