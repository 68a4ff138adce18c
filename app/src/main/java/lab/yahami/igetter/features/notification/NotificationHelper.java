/*
 * Posts a notification that invites the user to paste a link to fetch. Tapping its body opens
 * HomeActivity, and its action button opens UrlQueueActivity. showNotificationWithQueue builds
 * both PendingIntents and chooses a path by API level. On Android O and above it hands them to
 * NotifHelper, posting with ID 1100. Below O it builds a channel-less NotificationCompat
 * notification itself and posts it with ID 0.
 */
package lab.yahami.igetter.features.notification;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import lab.yahami.igetter.R;
import lab.yahami.igetter.activities.HomeActivity;
import lab.yahami.igetter.features.queueurl.UrlQueueActivity;

public class NotificationHelper {

    public static void showNotificationWithQueue(Context context) {
        Intent homeIntent = new Intent(context, HomeActivity.class);
        PendingIntent overflowIntent = PendingIntent.getActivity(context, 0, homeIntent, 0);
        Intent queueIntent = new Intent(context, UrlQueueActivity.class);
        // NEW_TASK allows the activity to start from a non-activity Context; SINGLE_TOP reuses a
        // queue screen that is already on top.
        queueIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // FLAG_UPDATE_CURRENT replaces the extras of a matching existing PendingIntent instead of
        // keeping the old ones.
        PendingIntent clickIntent = PendingIntent.getActivity(context, 0, queueIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotifHelper notifHelper = new NotifHelper(context);
            notifHelper.notify(1100 , notifHelper.getNotification(overflowIntent, clickIntent));
        }else {
            showNotificationWithQueueNoChannel(context, overflowIntent, clickIntent);
        }
    }
    private static void showNotificationWithQueueNoChannel(Context context,
                                                           PendingIntent overflow,
                                                           PendingIntent clicked) {

        // The single-argument Builder sets no channel, so this path is taken only below Android O,
        // where channels are not required.
        NotificationCompat.Builder builder =
                new NotificationCompat.Builder(context)
                        .setContentTitle(context.getString(R.string.notif_paste_to_fetch)+"")
                        .setLargeIcon(BitmapFactory.decodeResource(context.getResources(),
                                R.drawable.ic_igetter_orange))
                        .setSmallIcon(R.drawable.ic_notification_igetter)
                        .setPriority(NotificationCompat.PRIORITY_MAX)
                        .setContentIntent(overflow)
                        .setColor(context.getResources().getColor(R.color.orange_500));

        builder.setStyle(new NotificationCompat.BigTextStyle().bigText(context.getString(R.string.notif_descpription_multi)))
                .addAction(R.drawable.ic_social_plus_one, context.getString(R.string.notif_muti_plus_one), clicked);

        NotificationManager notifManager =
                (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = builder.build();
        // FLAG_AUTO_CANCEL removes the notification once the user taps its body.
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        notifManager.notify(0, notification);
    }
}
