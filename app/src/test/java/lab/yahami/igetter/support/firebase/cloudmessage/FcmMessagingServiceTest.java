package lab.yahami.igetter.support.firebase.cloudmessage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;

import javax.imageio.ImageIO;

import lab.yahami.igetter.activities.HomeActivity;
import lab.yahami.igetter.features.notification.NotifHelper;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okio.Buffer;

/** A push message: FcmMessagingService, the job dispatcher, PushNotificationJobService, the notification. */
@RunWith(RobolectricTestRunner.class)
public class FcmMessagingServiceTest {
    private static final String POST = "https://www.instagram.com/p/PUSHED1/";

    @Test
    public void dataMessageShowsNotificationThatOpensThePost() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", png);
        MockWebServer server = new MockWebServer();
        server.enqueue(new MockResponse().setHeader("Content-Type", "image/png")
                .setBody(new Buffer().write(png.toByteArray())));
        server.start();
        try {
            Application app = RuntimeEnvironment.getApplication();
            RemoteMessage message = new RemoteMessage.Builder("100000000000@fcm.googleapis.com")
                    .addData("post_url", POST)
                    .addData("image_url", server.url("/picture.png").toString())
                    .addData("title", "New post")
                    .addData("body", "Tap to fetch it")
                    .addData("sound", "false")
                    .build();
            FcmMessagingService fcm = Robolectric.buildService(FcmMessagingService.class).create().get();
            fcm.onNewToken("token-1");
            assertEquals("token-1", FcmInteractor.getToken(app));
            fcm.onMessageReceived(message);

            Intent job = shadowOf(app).getNextStartedService();
            assertEquals(PushNotificationJobService.class.getName(), job.getComponent().getClassName());
            Robolectric.buildService(PushNotificationJobService.class, job).create().startCommand(0, 1);

            NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
            for (int i = 0; i < 400 && shadowOf(nm).getAllNotifications().isEmpty(); i++) {
                Thread.sleep(25);
                shadowOf(Looper.getMainLooper()).idle();
            }
            Notification n = shadowOf(nm).getNotification(0);
            assertEquals(1, server.getRequestCount());
            assertEquals("New post", n.extras.getString(Notification.EXTRA_TITLE));
            assertNotNull(n.extras.get(Notification.EXTRA_PICTURE));
            assertNotNull(nm.getNotificationChannel(n.getChannelId()));
            assertEquals(NotifHelper.CHANNEL_ID, n.getChannelId());

            Intent open = shadowOf(n.contentIntent).getSavedIntent();
            assertEquals(HomeActivity.class.getName(), open.getComponent().getClassName());
            assertEquals(POST, open.getStringExtra("notification_post_url"));
        } finally {
            server.shutdown();
        }
    }
}
