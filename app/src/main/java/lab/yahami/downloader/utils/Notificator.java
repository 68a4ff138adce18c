/*
 * Posts a system notification when a download finishes or fails. notify stores the saved file path
 * and a status line in static fields, and the builders and createNotification read them back, so
 * each call depends on what earlier calls left there. A completed download gets a builder with
 * play and list actions; any other result code gets a plain builder that opens the list activity.
 * Both are wrapped in an inbox style listing file name, folder and a resume hint, then posted.
 */
package lab.yahami.downloader.utils;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.NotificationCompat;
import androidx.core.content.FileProvider;

import java.io.File;

import lab.yahami.downloader.R;
import lab.yahami.downloader.service.download.DownloadRunnable;
import lab.yahami.downloader.typedef.BroadcastStatus;
import lab.yahami.igetter.features.notification.NotifHelper;

public class Notificator {

    /**
     * Shared across calls; overwritten only when notify receives a DownloadRunnable or a String.
     */
    private static String mFileSavedPath = null;
    /**
     * Status title, ending in a newline.
     */
    private static String mStatus = null;


    private static final String TEXT_CLICK_PLAY = "View the video";
    private static final String TEXT_CLICK_MENU = "Download list";

    private static final String TEXT_DOWNLOAD_DONE = "Download succesfully";
    private static final String TEXT_DOWNLOAD_FAILED = "Download failed";
    private static final String TEXT_ERROR_OFFLINE = "Download error - no internet connection";
    private static final String TEXT_INVALID_STORAGE = "Download error - invalid storage";

    private static final String TEXT_OPEN_PAGE = "Press to resume app";

    /**
     * Added to each caller's id before posting, so id 5 is posted as 2227.
     */
    private static final int BASIC_NOTIFICATION_ID = 2222;


    // send notification
    public static <T> void notify(Context c, Class<T> downloadListActivity, int resultCode, Object object, int notificationId) {
        // save filepath if we have it
        if (object instanceof DownloadRunnable)
            mFileSavedPath = ((DownloadRunnable) object).getFilePath();
        else if (object instanceof String)
            mFileSavedPath = (String) object;

        // Unmatched codes change nothing here, so mStatus may still hold the text of an earlier
        // notification.
        switch (resultCode) {
            case BroadcastStatus.DOWNLOAD_COMPLETED:
                mStatus = TEXT_DOWNLOAD_DONE + "\n";
                break;
            case BroadcastStatus.ERR_DOWNLOAD_FAILED:
                mStatus = TEXT_DOWNLOAD_FAILED + "\n";
                break;
            case BroadcastStatus.ERR_INVALID_STORAGE:
                mStatus = TEXT_INVALID_STORAGE + "\n";
                break;
            case BroadcastStatus.ERR_OFFLINE:
                mStatus = TEXT_ERROR_OFFLINE + "\n";
                break;
        }

        createNotification(c, downloadListActivity, notificationId, resultCode);
    }

    private static <T> void createNotification(Context c, Class<T> downloadListActivity, int notificationId, int resultCode) {
        String filename = null;
        String folder = null;
        NotificationCompat.Builder n = null;

        NotificationManager nM = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);


        // Build a basic notification
        if (resultCode == BroadcastStatus.DOWNLOAD_COMPLETED) {
            // Only DOWNLOAD_COMPLETED gets the play and list actions; every other code, unmatched
            // ones included, takes the failure builder.
            n = buildSuccessfulNotification(c, downloadListActivity);
        } else {
            // handle failed download notifications
            n = buildFailedNotification(c, downloadListActivity);
        }

        // Customize the inbox style
        filename = Utils.getFileName(mFileSavedPath);
        // For path "/storage/FileDownload/a.mp4", filename is "a.mp4" and folder is
        // "/storage/FileDownload"; both become inbox lines.
        folder = Utils.getFolderPath(mFileSavedPath, filename);

        NotificationCompat.InboxStyle style = new NotificationCompat.InboxStyle(n);
        style.addLine(filename);
        style.addLine(folder);
        style.addLine(TEXT_OPEN_PAGE);
        // Building the style builds its underlying builder n, so the inbox lines end up in the
        // posted notification.
        Notification finalNotification = style.build();


        nM.notify(notificationId + BASIC_NOTIFICATION_ID, finalNotification);

    }

    private static <T> NotificationCompat.Builder buildSuccessfulNotification(Context c, Class<T> downloadListActivity) {
        Intent i = null, iMenu = null, iVideo = null;
        PendingIntent pIntent = null, pIntentClickPlay = null, pIntentClickMenu = null;


        // Notify the main activity
        boolean isMainActivityFound = false;
        try {
            // The activity is loaded by class name. When that class is absent, the exception is
            // printed and the list activity is used instead, without the video path extra.
            i = new Intent(c, Class.forName("com.socialvideo.vdownloadr.MainActivity"));
            isMainActivityFound = true;

            if (mFileSavedPath != null && !mFileSavedPath.isEmpty()) {
                // pass the downloaded video path
                i.putExtra("video_url", mFileSavedPath);
            }

        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }

        if (!isMainActivityFound) {
            // use the default activity provided (downloadListActivity)
            i = new Intent(c, downloadListActivity);
        }


        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // All three PendingIntents here use request code 0 with FLAG_UPDATE_CURRENT, so intents
        // that match by target share one PendingIntent and refresh its extras.
        pIntent = PendingIntent.getActivity(c, 0, i, PendingIntent.FLAG_UPDATE_CURRENT);


        // Click menu action
        iMenu = new Intent(c, downloadListActivity);

        iMenu.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        pIntentClickMenu = PendingIntent.getActivity(c, 0, iMenu, PendingIntent.FLAG_UPDATE_CURRENT);


        // Click play video action
        iVideo = new Intent(Intent.ACTION_VIEW);
        // mFileSavedPath must be non-null here. As in Utils.playVideo, the file goes out as a
        // content uri of the app's FileProvider with read permission granted.
        iVideo.setDataAndType(FileProvider.getUriForFile(c, c.getPackageName() + ".provider",
                new File(mFileSavedPath)), "video/*");
        // The viewer app can read the content uri only because of this flag.
        iVideo.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        pIntentClickPlay = PendingIntent.getActivity(c, 0, iVideo, PendingIntent.FLAG_UPDATE_CURRENT);


        // The channel id comes from NotifHelper.createChannel, which is called every time a
        // notification is built.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(c, NotifHelper.createChannel(c));

        // Add extended style
        builder.setAutoCancel(true)
                .setDefaults(Notification.DEFAULT_LIGHTS)
                .setContentTitle(mStatus)
                .setContentText(Utils.getFileName(mFileSavedPath))
                .setContentIntent(pIntent)
                .setSmallIcon(R.drawable.ic_vdownloadr_flat)
                .setPriority(Notification.PRIORITY_HIGH)
                .setTicker(mStatus + mFileSavedPath);

        // Play opens the saved file in a viewer for video types; the second action opens the list
        // activity.
        builder.addAction(android.R.drawable.ic_media_play, TEXT_CLICK_PLAY, pIntentClickPlay);
        builder.addAction(android.R.drawable.ic_menu_sort_by_size, TEXT_CLICK_MENU, pIntentClickMenu);

        return builder;

    }

    private static <T> NotificationCompat.Builder buildFailedNotification(Context c, Class<T> downloadListActivity) {
        Intent i = null;
        PendingIntent pIntent = null;

        // use the default activity provided (downloadListActivity)
        i = new Intent(c, downloadListActivity);

        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        pIntent = PendingIntent.getActivity(c, 0, i, PendingIntent.FLAG_UPDATE_CURRENT);


        // Failures use a stock alert icon and carry no actions. The title still shows mStatus and
        // the text shows the name taken from mFileSavedPath.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(c, NotifHelper.createChannel(c));


        // Add extended style

        builder.setAutoCancel(true)
                .setDefaults(Notification.DEFAULT_LIGHTS)
                .setContentTitle(mStatus)
                .setContentText(Utils.getFileName(mFileSavedPath))
                .setContentIntent(pIntent)
                .setSmallIcon(android.R.drawable.ic_dialog_alert)
                .setPriority(Notification.PRIORITY_HIGH)
                .setTicker(mStatus + mFileSavedPath);

        return builder;

    }


    /**
     * Cancels the given id as it is; exceptions from the service lookup or from cancel are printed
     * and swallowed.
     */
    public static void removeNotification(Context c, int listTag) {
        NotificationManager nM;
        try {
            nM = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
            nM.cancel(listTag);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


}
