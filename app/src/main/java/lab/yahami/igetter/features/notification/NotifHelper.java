/*
 * Builds and posts the app's paste-to-fetch notification on one high-importance channel. The
 * constructor registers the channel before anything is posted, since on Android O and later a
 * notification whose channel is not registered is not shown. getNotification builds against
 * CHANNEL_ID, and notify then posts it under the caller's id.
 */
package lab.yahami.igetter.features.notification;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import lab.yahami.igetter.R;

/**
 * Android O and later: posts the app's notifications on its own channel. The queue notification
 * it builds has the same content as NotificationHelper.showNotificationWithQueueNoChannel.
 */
public class NotifHelper {
    /**
     * Every notification built here uses this id; a different id would register a separate
     * channel.
     */
    public static final String CHANNEL_ID = "igetter_channel";

    private final Context mContext;
    private final NotificationManager mManager;

    public NotifHelper(Context context) {
        mContext = context;
        mManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        createChannel(context);
    }

    /** Creates the channel on Android O and later (again is a no-op) and returns its id. */
    public static String createChannel(Context context) {
        // NotificationChannel only exists from API 26, so older versions skip registration and
        // just get the id back.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    context.getString(R.string.notif_channel_name), NotificationManager.IMPORTANCE_HIGH);
            ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE))
                    .createNotificationChannel(channel);
        }
        return CHANNEL_ID;
    }

    public Notification getNotification(PendingIntent contentIntent, PendingIntent plusOneIntent) {
        // NotificationCompat ignores the channel id below O; setAutoCancel dismisses the
        // notification on tap, as FLAG_AUTO_CANCEL does on the no-channel path.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(mContext, CHANNEL_ID)
                .setContentTitle(mContext.getString(R.string.notif_paste_to_fetch))
                .setLargeIcon(BitmapFactory.decodeResource(mContext.getResources(),
                        R.drawable.ic_igetter_orange))
                .setSmallIcon(R.drawable.ic_notification_igetter)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setContentIntent(contentIntent)
                .setColor(mContext.getResources().getColor(R.color.orange_500))
                .setStyle(new NotificationCompat.BigTextStyle()
                        .bigText(mContext.getString(R.string.notif_descpription_multi)))
                .addAction(R.drawable.ic_social_plus_one,
                        mContext.getString(R.string.notif_muti_plus_one), plusOneIntent)
                .setAutoCancel(true);
        return builder.build();
    }

    /**
     * Posting again with an id that is already showing replaces that notification instead of
     * adding a second one.
     */
    public void notify(int id, Notification notification) {
        mManager.notify(id, notification);
    }
}
