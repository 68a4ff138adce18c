/*
 * Runs the download services against a local MockWebServer. The first test follows
 * FileDownloadService from start to self-stop, checking its progress and result broadcasts, the
 * saved file, the database row and the final notification. The second calls
 * FileDownloadIntentService.onHandleIntent directly twice and reads the replies sent through a
 * Messenger. The third binds FileDownloadActivity to a created service and checks that a Cancel
 * after pause and resume reaches that service.
 */
package hami.instavideodownloader.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.DatabaseUtils;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import com.instadownloader.instagetter.R;

import hami.instavideodownloader.database.DatabaseHelper;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okio.Buffer;

/** The older version's download service: the URL is saved as folder/name.mp4 and recorded. */
@RunWith(RobolectricTestRunner.class)
public class FileDownloadServiceTest {
    /**
     * JUnit makes a new test instance per test, so each test gets its own server, shut down in
     * stop.
     */
    private final MockWebServer server = new MockWebServer();

    @After
    public void stop() throws Exception {
        // Runs after failing tests too, so the server's port and threads are released.
        server.shutdown();
    }

    @Test
    public void downloadsTheVideoAndReportsCompletion() throws Exception {
        // 120 KB of a repeating byte pattern; the checks below need at least one progress
        // broadcast before the final one.
        byte[] body = new byte[120 * 1024];
        for (int i = 0; i < body.length; i++) body[i] = (byte) i;
        // The body is written through a Buffer so it is served as raw bytes, not text.
        server.enqueue(new MockResponse().setBody(new Buffer().write(body)));
        server.start();

        Application app = RuntimeEnvironment.getApplication();
        final List<Intent> results = new ArrayList<>();
        // Local broadcasts reach this receiver on the main looper, which the wait loop idles.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                results.add(intent);
            }
        }, new IntentFilter("hami.instavideodownloader.service.FileDownloadService"));

        File folder = new File(Environment.getExternalStorageDirectory(), "InstaDownloader");
        Intent intent = new Intent(app, FileDownloadService.class)
                .putExtra("video_file_path", folder.getAbsolutePath())
                .putExtra("video_file_name", "clip")
                .putExtra("video_url", server.url("/video.mp4").toString());
        FileDownloadService service = Robolectric.buildService(FileDownloadService.class, intent)
                .create().startCommand(0, 1).get();

        // the service stops itself once the record is stored, after its broadcast
        Intent done = null;
        // Up to 400 rounds of 25 ms, about 10 s. The loop ends only once a final result has
        // arrived and the service has stopped itself, since the record is stored after the
        // broadcast.
        for (int i = 0; i < 400 && (done == null || !shadowOf(service).isStoppedBySelf()); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
            for (Intent result : results) {
                // Result 1 marks progress; any other value is a final result, and the
                // Integer.MIN_VALUE default makes a missing extra count as final too. A later
                // final result replaces an earlier one.
                if (result.getIntExtra("broadcast_result", Integer.MIN_VALUE) != 1) done = result;
            }
        }
        assertNotNull(done);
        // 0 means success, and the message carries the saved file's absolute path.
        assertEquals(0, done.getIntExtra("broadcast_result", -9));
        File video = new File(folder, "clip.mp4");
        assertEquals(video.getAbsolutePath(), done.getStringExtra("broadcast_msg"));
        // All 122,880 bytes (120 × 1024) reach the file.
        assertEquals(body.length, video.length());
        // The first broadcast is a progress one, sent before the final result.
        assertTrue(results.get(0).getIntExtra("broadcast_result", -9) == 1);
        // The row holds the canonical path, so the query matches getCanonicalPath rather than the
        // absolute path.
        assertEquals(1, DatabaseUtils.queryNumEntries(DatabaseHelper.getInstance(app).getDatabase(),
                DatabaseHelper.TABLE_DOWNLOADS, DatabaseHelper.COLUMN_PATH + " = ?",
                new String[]{video.getCanonicalPath()}));
        // the completion notice stays: no progress update queued before the end replaces it
        Notification notice = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(2014);
        // The notice under this id still has the completed title, so no progress update replaced
        // it.
        assertEquals(app.getString(R.string.download_video_completed), notice.extras.getString(Notification.EXTRA_TITLE));
        // The notice is posted on a channel.
        assertNotNull(notice.getChannelId());
    }

    @Test
    public void theOldIntentServiceDownloadsEachIntentBeforeTheNext() throws Exception {
        // The first response is held back 300 ms. Each onHandleIntent call runs on the test thread
        // and returns only when its download ends, so the second download cannot finish first.
        server.enqueue(new MockResponse().setBody("first").setBodyDelay(300, TimeUnit.MILLISECONDS));
        server.enqueue(new MockResponse().setBody("second"));
        server.start();
        Application app = RuntimeEnvironment.getApplication();
        File folder = new File(Environment.getExternalStorageDirectory(), "InstaDownloader");
        FileDownloadIntentService service = Robolectric.buildService(FileDownloadIntentService.class).create().get();
        final List<String> replies = new ArrayList<>();
        for (String name : new String[]{"first", "second"}) {
            // Each intent gets its own Messenger, whose handler runs on the main looper, so
            // replies wait there until the idle below.
            Messenger messenger = new Messenger(new Handler(Looper.getMainLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    // Replies with arg1 of 0 are dropped; the rest are kept with their arg1 and
                    // the file path in obj.
                    if (msg.arg1 != 0) replies.add(name + " " + msg.arg1 + " " + msg.obj);
                }
            });
            service.onHandleIntent(new Intent(app, FileDownloadIntentService.class)
                    .putExtra("video_file_path", folder.getAbsolutePath())
                    .putExtra("video_file_name", name)
                    .putExtra("video_url", server.url("/" + name).toString())
                    .putExtra("FileDownloadIntentService_pro_key", messenger));
        }
        shadowOf(Looper.getMainLooper()).idle();
        // One kept reply per download, in the order of the calls.
        assertEquals(2, replies.size());
        // The file is named folder/name.mp4.
        assertEquals("first 1 " + new File(folder, "first.mp4"), replies.get(0));
        assertEquals("second 1 " + new File(folder, "second.mp4"), replies.get(1));
    }

    @Test
    public void cancelReachesTheServiceAfterTheScreenReturns() {
        Application app = RuntimeEnvironment.getApplication();
        FileDownloadService service = Robolectric.buildService(FileDownloadService.class).create().get();
        // The screen's bindService is answered with this service's binder, so the screen talks to
        // this same instance.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, FileDownloadService.class), service.onBind(null));
        ActivityController<FileDownloadActivity> screen = Robolectric.buildActivity(FileDownloadActivity.class,
                new Intent().putExtra("notification_action", 1)).setup();
        // Pausing and resuming the screen checks that it can still reach the service after it
        // returns.
        screen.pause();
        shadowOf(Looper.getMainLooper()).idle();
        screen.resume();
        shadowOf(Looper.getMainLooper()).idle();

        // the next progress shows the dialog again; its Cancel stops the service
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("hami.instavideodownloader.service.FileDownloadService")
                .putExtra("broadcast_result", 1).putExtra("broadcast_percent", 40).putExtra("broadcast_msg", "100 (KB)"));
        shadowOf(Looper.getMainLooper()).idle();
        ((ProgressDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The Cancel makes the bound service stop itself.
        assertTrue(shadowOf(service).isStoppedBySelf());
    }
}
