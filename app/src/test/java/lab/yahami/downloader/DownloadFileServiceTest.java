/*
 * Runs DownloadFileService, DownloadRunnable, the download dialog and some database and URL
 * helpers under Robolectric against a MockWebServer on localhost. The tests check the stored row's
 * status, the target file on disk, the saved done-list and the posted notification. Each test gets
 * mounted external storage with registered StatFs block counts and a new Download folder.
 * FileProvider roots are reset first, so the play action can resolve to a content URI. The service
 * downloads on its own thread, so tests poll the database or the file length with bounded sleeps
 * instead of only idling the main looper.
 */
package lab.yahami.downloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Random;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import lab.yahami.downloader.database.sharepref.DownloadDoneDataInteractor;
import lab.yahami.downloader.database.sqlite.DatabaseExecutor;
import lab.yahami.downloader.model.DownloadFile;
import lab.yahami.downloader.service.HttpGetHtml;
import lab.yahami.downloader.service.download.DownloadRunnable;
import lab.yahami.downloader.service.threads.DownloadFileService;
import lab.yahami.downloader.ui.activity.download_dialog.DownloadDialogActivity;
import lab.yahami.downloader.utils.Utils;
import lab.yahami.igetter.AppHost;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;
import okio.Buffer;

/** DownloadFileService, its dialog and helpers against a local server. */
@RunWith(RobolectricTestRunner.class)
public class DownloadFileServiceTest {
    /**
     * The same application context is handed to the service, the database, the done-list reader
     * and the notification manager, so they all see one process state.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Each test instance starts this server in setUp and shuts it down in tearDown, so replies
     * queued or dispatchers set in one test never reach another.
     */
    private final MockWebServer server = new MockWebServer();
    /**
     * The Download directory under the shadow external storage; every target file of these tests
     * is created here.
     */
    private File folder;

    @Before
    public void setUp() throws Exception {
        AppHost.startProviders(); // FileProvider's roots of this test's storage
        server.start();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Gives StatFs queries on the storage root these block counts; aSizeOver2GbIsKept
        // registers larger ones before its own run.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 100000, 100000);
        folder = new File(Environment.getExternalStorageDirectory(), "Download");
        // mkdirs returns false if the folder already exists, so this assert also proves each test
        // starts with an empty Download directory.
        assertTrue(folder.mkdirs());
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    /**
     * The service marks the record "running" on its own thread right after starting the download
     * thread; a reply from localhost can beat that write, so the server answers after a moment.
     */
    private static MockResponse reply() {
        // Only the headers wait 300 ms; the body then follows at full speed unless a test
        // throttles it.
        return new MockResponse().setHeadersDelay(300, TimeUnit.MILLISECONDS);
    }

    /** The download thread writes the record last; wait for it to leave "queued/running". */
    private DownloadFile awaitRecord(String url) throws InterruptedException {
        DatabaseExecutor db = new DatabaseExecutor(app);
        // 200 polls of 50 ms give the download about 10 seconds before the test fails.
        for (int i = 0; i < 200; i++) {
            DownloadFile f = db.queryAFile(url);
            // A null row keeps the loop polling, like status 0 or 2; any other status, such as -1
            // or 1, ends the wait and is returned.
            if (f != null && f.getDownloadStatus() != 0 && f.getDownloadStatus() != 2) return f;
            Thread.sleep(50);
        }
        throw new AssertionError("download of " + url + " did not end");
    }

    private String notificationTitle() {
        List<Notification> posted = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications();
        // A second posted notification fails the test as well as a missing one.
        assertEquals(1, posted.size());
        // Android 8 and later do not show a notification that has no channel, so the channel id is
        // checked before the title.
        assertNotNull(posted.get(0).getChannelId());
        return posted.get(0).extras.getString(Notification.EXTRA_TITLE);
    }

    @Test
    public void anErrorReplyIsNotSavedAndTheRecordFails() throws Exception {
        // A 404 with an HTML body: the body must not be written to the target as if it were the
        // video.
        server.enqueue(reply().setResponseCode(404).setBody("<html>gone</html>"));
        String url = server.url("/v/expired.mp4").toString();
        File target = new File(folder, "expired.mp4");
        // The row is inserted before the service starts, so awaitRecord has a row to poll.
        new DatabaseExecutor(app).insertNewProcessingFile(new DownloadFile(url, target.getPath(), "expired.mp4", url, "", 0, "1"));

        // startCommand(0, 1) delivers the intent with flags 0 and start id 1.
        ServiceController<DownloadFileService> service = Robolectric.buildService(DownloadFileService.class,
                new Intent(app, DownloadFileService.class).putExtra(DownloadFileService.VIDEO_URL, url)).create().startCommand(0, 1);

        assertEquals(-1, awaitRecord(url).getDownloadStatus());
        assertFalse(target.exists());
        // Null means no done-list was ever saved, not merely an empty one.
        assertEquals(null, DownloadDoneDataInteractor.getDownloadDoneFiles(app));
        assertEquals("Download failed\n", notificationTitle());
        service.destroy();
    }

    /**
     * Inserts a row for url that points at target with the given status, for example 0 for a new
     * download or -1 for an earlier failure, and returns it.
     */
    private DownloadFile record(String url, File target, int status) {
        DownloadFile file = new DownloadFile(url, target.getPath(), target.getName(), url, "", 0, "1");
        file.setDownloadStatus(status);
        new DatabaseExecutor(app).insertNewProcessingFile(file);
        return file;
    }

    /**
     * 64 KiB of pseudo-random bytes from the fixed seed 7, so every call returns identical content
     * that later byte comparisons can check.
     */
    private static byte[] video() {
        byte[] video = new byte[64 * 1024];
        new Random(7).nextBytes(video);
        return video;
    }

    private static void awaitLength(File file, long atLeast) throws InterruptedException {
        // Polls up to 200 times at 20 ms, about 4 seconds, and leaves as soon as the file holds at
        // least atLeast bytes.
        for (int i = 0; i < 200 && file.length() < atLeast; i++) Thread.sleep(20);
        assertTrue(file.length() >= atLeast);
    }

    @Test
    public void anOldLongerFileIsReplacedAndThePlayActionOpensTheVideo() throws Exception {
        server.enqueue(reply().setBody("0123456789"));
        String url = server.url("/v/short.mp4").toString();
        File target = new File(folder, "short.mp4");
        // A 100-byte leftover against a 10-byte reply: if the file were only overwritten in place,
        // bytes 10 to 99 would remain and the content check would fail.
        Files.write(target.toPath(), new byte[100]); // left from an older, longer download
        record(url, target, 0);

        ServiceController<DownloadFileService> service = Robolectric.buildService(DownloadFileService.class,
                new Intent(app, DownloadFileService.class).putExtra(DownloadFileService.VIDEO_URL, url)).create().startCommand(0, 1);

        // Status 1 is the finished download.
        assertEquals(1, awaitRecord(url).getDownloadStatus());
        assertEquals("0123456789", new String(Files.readAllBytes(target.toPath())));
        assertEquals("Download succesfully\n", notificationTitle());
        Notification done = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().get(0);
        // The first action's PendingIntent; getSavedIntent returns the intent it was built from.
        Intent play = shadowOf(done.actions[0].actionIntent).getSavedIntent();
        // A content URI with a read grant lets the player app open the file; the file itself stays
        // under the app's provider roots.
        assertEquals("content", play.getData().getScheme());
        assertTrue((play.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        service.destroy();
    }

    @Test
    public void aSecondStartOfARunningDownloadStopsTheFirst() throws Exception {
        byte[] video = video();
        AtomicInteger fullReplies = new AtomicInteger();
        // Answers by request shape: no Range header gets the whole 64 KiB with status 200, a Range
        // header gets a 206 carrying the bytes from the requested offset on.
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                String range = request.getHeader("Range"); // "bytes=N-" from a resume
                if (range == null) { // the first download runs slowly; the second one's first reply comes late
                    MockResponse full = new MockResponse().setBody(new Buffer().write(video));
                    // The first full reply sends 8 KiB every 250 ms, about 2 seconds for 64 KiB,
                    // so it is still running at the second start; later full replies wait 1 second
                    // before their headers.
                    return fullReplies.getAndIncrement() == 0 ? full.throttleBody(8192, 250, TimeUnit.MILLISECONDS)
                            : full.setHeadersDelay(1, TimeUnit.SECONDS);
                }
                // Strips every non-digit, for example "bytes=16384-" becomes 16384, and the body
                // is video[16384] through video[65535].
                int from = Integer.parseInt(range.replaceAll("\\D", ""));
                // The 1.5-second header delay holds a resumed request open, so a late status write
                // from the stopped first download would land before the second one ends.
                return new MockResponse().setResponseCode(206).setHeadersDelay(1500, TimeUnit.MILLISECONDS)
                        .setBody(new Buffer().write(video, from, video.length - from));
            }
        });
        String url = server.url("/v/twice.mp4").toString();
        File target = new File(folder, "twice.mp4");
        record(url, target, 0);
        Intent start = new Intent(app, DownloadFileService.class).putExtra(DownloadFileService.VIDEO_URL, url);
        ServiceController<DownloadFileService> service = Robolectric.buildService(DownloadFileService.class, start).create().startCommand(0, 1);
        // At least one 8 KiB chunk on disk proves the first download is running when the second
        // start arrives.
        awaitLength(target, 8192);

        // The same intent again with start id 2: a second onStartCommand for a URL whose download
        // is in progress.
        service.startCommand(0, 2);

        DatabaseExecutor db = new DatabaseExecutor(app);
        // Starts at 2 and polls every 20 ms, up to 400 times (about 8 seconds), until the row
        // leaves status 2.
        int status = 2;
        for (int i = 0; i < 400 && status == 2; i++) {
            Thread.sleep(20);
            status = db.queryAFile(url).getDownloadStatus();
        }
        assertEquals(1, status); // done, and not shown paused by the first one on the way

        // The whole file must match byte for byte, so no chunk may be lost or written twice
        // between the two downloads.
        assertArrayEquals(video, Files.readAllBytes(target.toPath()));
        service.destroy();
    }

    @Test
    public void removingAResumedRowStopsItsDownload() throws Exception {
        // One throttled full reply of 64 KiB at 8 KiB per 250 ms, so the remove click lands while
        // the download is still writing.
        server.enqueue(new MockResponse().setBody(new Buffer().write(video())).throttleBody(8192, 250, TimeUnit.MILLISECONDS));
        String url = server.url("/v/resumed.mp4").toString();
        File target = new File(folder, "resumed.mp4");
        record(url, target, -1); // failed before: the row offers a retry
        // Built without an intent; the resume intent is delivered later through withIntent.
        ServiceController<DownloadFileService> service = Robolectric.buildService(DownloadFileService.class).create();
        // Routes the dialog's bindService to this service's binder, so the dialog talks to the
        // same instance the test drives.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, DownloadFileService.class), service.get().onBind(null));
        DownloadDialogActivity dialog = Robolectric.buildActivity(DownloadDialogActivity.class).setup().get();

        // Tapping the action of the failed row asks the service to download it again.
        dialog.findViewById(R.id.imageViewAction).performClick();
        // Robolectric records started services without running them; the test takes the intent off
        // the queue and delivers it itself.
        Intent resume = shadowOf(app).getNextStartedService();
        while (!resume.hasExtra(DownloadFileService.VIDEO_URL)) resume = shadowOf(app).getNextStartedService(); // past the bind
        service.withIntent(resume).startCommand(0, 1);
        // One byte on disk shows the resumed download is writing before its row is removed.
        awaitLength(target, 1);
        dialog.findViewById(R.id.imageViewRemove).performClick();
        // Runs the main-looper work that the remove click posted.
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(2500); // the whole reply takes 2 s

        // The checks come after the reply's full duration, so a download still running would have
        // had time to write its row or file back.
        assertNull(new DatabaseExecutor(app).queryAFile(url));
        assertFalse(target.exists());
        assertNull(DownloadDoneDataInteractor.getDownloadDoneFiles(app));
        service.destroy();
    }

    @Test
    public void aSizeOver2GbIsKept() throws Exception {
        // Registers ten times setUp's block counts on the storage root before this larger
        // download.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000000, 1000000, 1000000);
        // Content-Length announces 2500000000, above Integer.MAX_VALUE (2147483647), while only 3
        // bytes are sent and the socket closes, so the total size must be read from the header as
        // a long.
        server.enqueue(new MockResponse().setBody("abc").setHeader("Content-Length", "2500000000")
                .setSocketPolicy(SocketPolicy.DISCONNECT_AT_END));
        DownloadRunnable download = new DownloadRunnable(app, server.url("/v/long.mp4").toString(), folder.getPath(), "long.mp4");
        // run() executes on the test thread, so the assertion follows the whole download without
        // polling.
        download.run();
        assertEquals(2500000000L, download.getTotalSize());
    }

    @Test
    public void replacingTheListKeepsTheOldRowsWhenAnInsertFails() {
        DatabaseExecutor db = new DatabaseExecutor(app);
        record("http://host/old.mp4", new File(folder, "old.mp4"), 0);
        DownloadFile added = new DownloadFile("http://host/new.mp4", new File(folder, "new.mp4").getPath(), "new.mp4", "", "", 0, "1");
        // The null second element makes the batch fail with a return of 0; the old row must
        // survive and the new one must not be stored, so the replacement is all or nothing.
        assertEquals(0, db.insertProcessingFiles(new DownloadFile[]{added, null}));
        assertNotNull(db.queryAFile("http://host/old.mp4"));
        assertNull(db.queryAFile("http://host/new.mp4"));
    }

    @Test
    public void theFileNameIsCutBeforeTheQuery() {
        // Both the path and the query contain slashes; the name must come from the path before
        // '?', not from after the last '/' of the whole URL.
        assertEquals("clip.mp4", Utils.getFileNameFromUrl("http://host/v/clip.mp4?path=/a/b"));
    }

    @Test
    public void aPageWithNoBodyIsAskedForOnce() throws Exception {
        // Every request gets 204 No Content, so any retry would show up in the request count.
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                return new MockResponse().setResponseCode(204);
            }
        });
        String url = server.url("/p/empty/").toString();
        // loadUrl runs on its own executor thread, and the 5-second get bounds a hanging request
        // instead of blocking the test.
        Future<String> page = Executors.newSingleThreadExecutor()
                .submit(() -> new HttpGetHtml.HttpGetHtmlAsyncTask(url).loadUrl(url));
        assertNull(page.get(5, TimeUnit.SECONDS));
        // Exactly one request: an empty reply is not asked for again.
        assertEquals(1, server.getRequestCount());
    }
}
