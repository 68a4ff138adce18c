package lab.yahami.downloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;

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
import java.util.List;
import java.util.concurrent.TimeUnit;

import lab.yahami.downloader.database.sharepref.DownloadDoneDataInteractor;
import lab.yahami.downloader.database.sqlite.DatabaseExecutor;
import lab.yahami.downloader.model.DownloadFile;
import lab.yahami.downloader.service.threads.DownloadFileService;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

/** DownloadFileService against a local server that answers with an error. */
@RunWith(RobolectricTestRunner.class)
public class DownloadFileServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final MockWebServer server = new MockWebServer();
    private File folder;

    @Before
    public void setUp() throws Exception {
        server.start();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 100000, 100000);
        folder = new File(Environment.getExternalStorageDirectory(), "Download");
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
        return new MockResponse().setHeadersDelay(300, TimeUnit.MILLISECONDS);
    }

    /** The download thread writes the record last; wait for it to leave "queued/running". */
    private DownloadFile awaitRecord(String url) throws InterruptedException {
        DatabaseExecutor db = new DatabaseExecutor(app);
        for (int i = 0; i < 200; i++) {
            DownloadFile f = db.queryAFile(url);
            if (f != null && f.getDownloadStatus() != 0 && f.getDownloadStatus() != 2) return f;
            Thread.sleep(50);
        }
        throw new AssertionError("download of " + url + " did not end");
    }

    private String notificationTitle() {
        List<Notification> posted = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications();
        assertEquals(1, posted.size());
        assertNotNull(posted.get(0).getChannelId());
        return posted.get(0).extras.getString(Notification.EXTRA_TITLE);
    }

    @Test
    public void anErrorReplyIsNotSavedAndTheRecordFails() throws Exception {
        server.enqueue(reply().setResponseCode(404).setBody("<html>gone</html>"));
        String url = server.url("/v/expired.mp4").toString();
        File target = new File(folder, "expired.mp4");
        new DatabaseExecutor(app).insertNewProcessingFile(new DownloadFile(url, target.getPath(), "expired.mp4", url, "", 0, "1"));

        ServiceController<DownloadFileService> service = Robolectric.buildService(DownloadFileService.class,
                new Intent(app, DownloadFileService.class).putExtra(DownloadFileService.VIDEO_URL, url)).create().startCommand(0, 1);

        assertEquals(-1, awaitRecord(url).getDownloadStatus());
        assertFalse(target.exists());
        assertEquals(null, DownloadDoneDataInteractor.getDownloadDoneFiles(app));
        assertEquals("Download failed\n", notificationTitle());
        service.destroy();
    }
}
