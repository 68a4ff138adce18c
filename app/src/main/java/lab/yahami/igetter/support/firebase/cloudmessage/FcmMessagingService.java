/*
 * Handles Firebase Cloud Messaging callbacks. A refreshed registration token is logged, passed to
 * the subscription and server hooks, and cached in SharedPref, where FcmInteractor.getToken reads
 * it. For an incoming message, the data payload fields are packed into a Bundle and scheduled
 * through FirebaseJobDispatcher, and PushNotificationJobService builds the notification from them.
 * A notification payload is only logged.
 */
package lab.yahami.igetter.support.firebase.cloudmessage;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;

import androidx.core.app.NotificationCompat;

import com.firebase.jobdispatcher.FirebaseJobDispatcher;
import com.firebase.jobdispatcher.GooglePlayDriver;
import com.firebase.jobdispatcher.Job;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

import lab.yahami.igetter.R;
import lab.yahami.igetter.activities.HomeActivity;
import lab.yahami.igetter.utils.AppLog;
import lab.yahami.utils.SharedPref;

/**
 *
 * Google's firebase cloud messaging service
 * FCM = Firebase Cloud Messaging
 *
 * */


public class FcmMessagingService extends FirebaseMessagingService {

    private static final String TAG = FcmMessagingService.class.getSimpleName();

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        AppLog.i(TAG, "Refreshed token: " + token);
        FcmInteractor.subscribeTopicPromotionNotification(getApplicationContext());
        sendRegistrationToServer(token);
        // Caching here keeps SharedPref current on every refresh, so getToken can answer without
        // asking Firebase.
        saveTokenToLocal(token);
    }

    private void saveTokenToLocal(String refreshedToken) {
        SharedPref.getInstance(getApplicationContext()).setFcmToken(refreshedToken);
    }


    /**
     * Called when message is received.
     *
     * @param remoteMessage Object representing the message received from Firebase Cloud Messaging.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        AppLog.i(TAG, "From: " + remoteMessage.getFrom());
        // Check if message contains a data payload.
        if (remoteMessage.getData().size() > 0) {
            AppLog.d(TAG, "Message data payload: " + remoteMessage.getData());
            Map<String, String> params = remoteMessage.getData();
            if (params != null) {
                // Keys absent from the payload come back null from Map.get and travel on as null
                // extras.
                String post = params.get("post_url");
                String image = params.get("image_url");
                String title = params.get("title");
                String content = params.get("body");
                String sound = params.get("sound");
                AppLog.i(TAG, "Notification title: " + title);
                AppLog.i(TAG, "Notification body: " + content);
                AppLog.i(TAG, "Notification post: " + post);
                AppLog.i(TAG, "Notification image: " + image);
                AppLog.i(TAG, "Notification sound: " + sound);
                this.scheduleJob(title, content, post, image, sound);
            }
        }
        // Check if message contains a notification payload.
        if (remoteMessage.getNotification() != null) {
            AppLog.i(TAG, "Notification Title: " + remoteMessage.getNotification().getTitle());
            AppLog.i(TAG, "Notification Link: " + remoteMessage.getNotification().getLink());
            AppLog.i(TAG, "Notification Body: " + remoteMessage.getNotification().getBody());
            AppLog.i(TAG, "Notification Tag: " + remoteMessage.getNotification().getTag());
        }
    }

    /**
     * Stores the five fields under the notif_* keys that PushNotificationJobService.onStartJob
     * reads back, so a key renamed on only one side loses that field. Each message gets a new
     * dispatcher backed by Google Play. No trigger or constraints are set, so the builder's
     * defaults apply.
     */
    private void scheduleJob(String title, String content, String post, String image, String sound) {

        Bundle extras = new Bundle();
        extras.putString("notif_title", title);
        extras.putString("notif_body", content);
        extras.putString("notif_post", post);
        extras.putString("notif_image", image);
        extras.putString("notif_sound", sound);
        FirebaseJobDispatcher dispatcher = new FirebaseJobDispatcher(new GooglePlayDriver(this));
        Job myJob = dispatcher.newJobBuilder()
                // the JobService that will be called
                .setService(PushNotificationJobService.class)
                // uniquely identifies the job: one tag per message, so a job still pending with
                // the same tag does not make the dispatcher drop this one
                .setTag(PushNotificationJobService.class.getSimpleName() + "-" + System.nanoTime())
                .setExtras(extras)
                .build();
        dispatcher.schedule(myJob);
    }

    /**
     * Create and show a simple notification containing the received FCM message.
     */
    private void sendNotification(String title, String body, String post, String image) {
        Intent intent = new Intent(this, HomeActivity.class);
        // If HomeActivity is already in the task, the activities above it are finished and it
        // comes to the front instead of a new copy.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // FLAG_ONE_SHOT lets the pending intent fire only once.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0 /* Request code */, intent,
                PendingIntent.FLAG_ONE_SHOT);

        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.ic_notification_igetter)
                .setContentTitle(title)
                .setContentText(body + "\n" + post + "\n" + image)
                .setAutoCancel(true)
                .setSound(defaultSoundUri)
                .setContentIntent(pendingIntent);

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // The fixed ID 0 makes each call replace the notification shown by the previous one
        // instead of adding another.
        notificationManager.notify(0 /* ID of notification */, notificationBuilder.build());
    }

    // No server registration is performed.
    private void sendRegistrationToServer(String token) {
    }
}
