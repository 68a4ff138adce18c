/*
 * Builds and posts a notification whose big picture is downloaded from a URL. The constructor
 * stores the title, body, target post URL, image URL and sound flag. execute() runs doInBackground
 * off the main thread to fetch and decode the image, and onPostExecute then builds the
 * notification on the main thread, with or without the picture. The Context is held weakly, so no
 * notification is shown if it is collected before the download finishes. Tapping the notification
 * opens HomeActivity with the post URL in the "notification_post_url" extra.
 */
package lab.yahami.igetter.features.notification;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.os.AsyncTask;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import lab.yahami.igetter.R;
import lab.yahami.igetter.activities.HomeActivity;

public class NotificationWithImageLoader extends AsyncTask<String, Void, Bitmap> {

    private WeakReference<Context> mContext;
    private String mTitle, mBody, mImageUrl, mPostUrl, mSound;

    public NotificationWithImageLoader(Context context, String title, String body, String postUrl,
                                           String imageUrl, String sound) {
        this.mContext = new WeakReference<>(context);
        this.mTitle = title;
        this.mBody = body;
        this.mPostUrl = postUrl;
        this.mImageUrl = imageUrl;
        this.mSound = sound;
    }

    @Override
    protected Bitmap doInBackground(String... params) {
        // Load a Bitmap of a picture on background thread thanks to imageUrl
        if (TextUtils.isEmpty(this.mImageUrl)) return null;

        try {
            URL url = new URL(mImageUrl);
            HttpURLConnection connection =
                    (HttpURLConnection) url.openConnection();
            connection.setDoInput(true);
            connection.connect();

            // try-with-resources closes the stream, and the finally then disconnects, on both
            // success and failure.
            try (InputStream input = connection.getInputStream()) {
                return BitmapFactory.decodeStream(input);
            } finally {
                connection.disconnect();
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
        super.onPostExecute(bitmap);
        Context context = mContext.get();
        if(context == null) return;

        Intent intent = new Intent(context, HomeActivity.class);
        intent.putExtra("notification_post_url", mPostUrl);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // FLAG_ONE_SHOT lets the tap fire only once; FLAG_UPDATE_CURRENT writes the current
        // mPostUrl into any matching pending intent with request code 100.
        PendingIntent pendingIntent = PendingIntent.getActivity(context,
                100/* Request code */, intent,
                PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, NotifHelper.createChannel(context));
        // Sound plays only when mSound equals "true" in any letter case, for example "TRUE" or
        // "True"; null or any other value stays silent.
        if ((String.valueOf(true)).equalsIgnoreCase(mSound)) {
            notificationBuilder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
        }
        if (bitmap != null) {
            notificationBuilder.setStyle(new NotificationCompat.BigPictureStyle()
                    .bigPicture(bitmap));
        }

        notificationBuilder.setAutoCancel(true)
                .setContentTitle(mTitle)
                .setContentText(mBody)
                .setContentIntent(pendingIntent)
                .setSmallIcon(R.drawable.ic_notification_igetter)
                .setLargeIcon(BitmapFactory.decodeResource(context.getResources(),
                        R.mipmap.ic_launcher));

        NotificationManager notificationManager = (NotificationManager)
                context.getSystemService(Context.NOTIFICATION_SERVICE);

        // The fixed ID 0 means each new notification from this class replaces the previous one.
        notificationManager.notify(0 /* ID of notification */, notificationBuilder.build());
    }
}
