/*
 * Follows a push from arrival to the opened post, in a process the push itself started.
 * FcmMessagingService receives a token and then two data messages. Each message must start
 * PushNotificationJobService, and the service posts a notification once its picture has loaded
 * from the MockWebServer. The second notification's content intent is then sent. The HomeActivity
 * built from the resulting intent must carry that post's URL and, after the page is rendered
 * through DownloadFetchTest, list the URL row and ann's photo. The dispatcher serves a post page
 * for any /p/ path and the same PNG for every other path.
 */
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
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;

import javax.imageio.ImageIO;

import lab.yahami.igetter.AppHost;
import lab.yahami.igetter.R;
import lab.yahami.igetter.activities.HomeActivity;
import lab.yahami.igetter.features.notification.NotifHelper;
import lab.yahami.igetter.fragments.DownloadFetchTest;
import lab.yahami.utils.SharedPref;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

/**
 * Push messages in a process that the push itself started (no SplashActivity): FcmMessagingService,
 * the job dispatcher, PushNotificationJobService, the notification; its tap opens HomeActivity,
 * which fetches the post (the test plays the WebView's renderer, as DownloadFetchTest does).
 */
@RunWith(RobolectricTestRunner.class)
public class FcmMessagingServiceTest {

    @Test
    public void tappedPushOpensItsOwnPostWhoseRowsShowInTheDownloadTab() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", png);
        MockWebServer server = new MockWebServer();
        // A dispatcher rather than a queue, because the number and order of requests (pictures,
        // post page, avatar, photo) are not fixed.
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                if (request.getPath().startsWith("/p/")) { // a post page with one photo of ann's
                    // Resolving /m/ against the request's own URL makes the avatar and photo links
                    // point back at this server, whatever port it took.
                    String m = request.getRequestUrl().resolve("/m/").toString();
                    return new MockResponse().setBody(DownloadFetchTest.page("window._sharedData = {\"entry_data\":"
                            + "{\"PostPage\":[{\"items\":[{\"id\":\"100_1\",\"user\":{\"pk\":1,\"username\":\"ann\","
                            + "\"profile_pic_url\":\"" + m + "ann.jpg\"},\"image_versions2\":{\"candidates\":"
                            + "[{\"url\":\"" + m + "photo.jpg\",\"width\":1080,\"height\":1080}]}}]}]}};"));
                }
                // Every other path, including /picture.png and the /m/ images, gets the same 8x8
                // PNG.
                return new MockResponse().setHeader("Content-Type", "image/png").setBody(new Buffer().write(png.toByteArray()));
            }
        });
        server.start();
        // The finally block shuts the server down even when an assertion fails.
        try {
            Application app = AppHost.startProviders();
            // The old-data sync is marked done so that opening HomeActivity skips it, as startHome
            // does in the Storage tests.
            SharedPref.getInstance(app).setAlreadySyncOldData(true);
            FcmMessagingService fcm = Robolectric.buildService(FcmMessagingService.class).create().get();
            // The token has to be stored where FcmInteractor.getToken reads it back.
            fcm.onNewToken("token-1");
            assertEquals("token-1", FcmInteractor.getToken(app));

            // Two pushes are sent so the tap can show it opens the second post, not the first.
            // push reads notification id 0 both times and waits for its own title, so both pushes
            // must post under id 0.
            push(app, fcm, server.url("/p/ONE/").toString(), server.url("/picture.png").toString(), "First post");
            String second = server.url("/p/TWO/").toString();
            Notification n = push(app, fcm, second, server.url("/picture.png").toString(), "Second post");
            assertNotNull(n.extras.get(Notification.EXTRA_PICTURE));
            NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
            // The notification's channel must exist on the manager and be NotifHelper.CHANNEL_ID.
            assertNotNull(nm.getNotificationChannel(n.getChannelId()));
            assertEquals(NotifHelper.CHANNEL_ID, n.getChannelId());

            // the tap on the second notification opens its own post
            n.contentIntent.send();
            Intent open = shadowOf(app).getNextStartedActivity();
            assertEquals(HomeActivity.class.getName(), open.getComponent().getClassName());
            assertEquals(second, open.getStringExtra("notification_post_url"));
            // The activity is built from the tapped intent so that notification_post_url reaches
            // HomeActivity's start-up.
            HomeActivity home = Robolectric.buildActivity(HomeActivity.class, open).setup().get();
            shadowOf(Looper.getMainLooper()).idle();
            DownloadFetchTest.render(home, second);

            RecyclerView posts = home.findViewById(R.id.posts_recycler_view);
            assertEquals(2, posts.getAdapter().getItemCount()); // the URL row and the photo
            RecyclerView.ViewHolder row = posts.findViewHolderForAdapterPosition(1);
            assertEquals("ann", ((TextView) row.itemView.findViewById(R.id.text_user_name)).getText().toString());
        } finally {
            server.shutdown();
        }
    }

    /** A data message as FCM hands it over; the notification it posts once its picture loaded. */
    private static Notification push(Application app, FcmMessagingService fcm, String post, String image, String title)
            throws Exception {
        // The message carries only data fields; receiving it must start the job service, which the
        // check below confirms.
        fcm.onMessageReceived(new RemoteMessage.Builder("100000000000@fcm.googleapis.com")
                .addData("post_url", post)
                .addData("image_url", image)
                .addData("title", title)
                .addData("body", "Tap to fetch it")
                .addData("sound", "false")
                .build());
        Intent job = shadowOf(app).getNextStartedService();
        assertEquals(PushNotificationJobService.class.getName(), job.getComponent().getClassName());
        // Robolectric does not run started services, so the service is built from the queued
        // intent and its command runs by hand with flags 0 and start id 1.
        Robolectric.buildService(PushNotificationJobService.class, job).create().startCommand(0, 1);

        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Up to 400 rounds of 25 ms, about 10 s. The picture loads off the main thread, so each
        // round sleeps and then drains the main looper until notification 0 shows this push's
        // title.
        for (int i = 0; i < 400 && !title.equals(titleOf(shadowOf(nm).getNotification(0))); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        Notification n = shadowOf(nm).getNotification(0);
        assertEquals(title, titleOf(n));
        return n;
    }

    private static String titleOf(Notification n) {
        // Null-safe because notification 0 may not exist yet during the wait.
        return n == null ? null : n.extras.getString(Notification.EXTRA_TITLE);
    }
}
