/*
 * Runs both image-save entry points of DownloadInteractorImpl against a local MockWebServer that
 * holds the same 8x8 PNG for two requests. downloadImageViaPicasso is observed through subscribe,
 * and downloadImage reports through an ICallback. Every outcome, saved path or error text, goes
 * into one list. After real time and the main looper's clock have both advanced, the list must
 * hold exactly two entries, each naming a non-empty file.
 */
package lab.yahami.igetter.mvp.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.Bitmap;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okio.Buffer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import lab.yahami.igetter.AppHost;
import lab.yahami.igetter.database.model.data.SavingObject;
import lab.yahami.igetter.mvp.ICallback;

/** The Picasso forms of the image save: each ends once, with the image the server sent. */
@RunWith(RobolectricTestRunner.class)
public class DownloadInteractorImplTest {

    @Test
    public void picassoSavesReportOnlyTheSavedImage() throws Exception {
        Application app = AppHost.startProviders();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        MockWebServer server = new MockWebServer();
        // Two responses are queued, one for each save.
        server.enqueue(new MockResponse().setBody(new Buffer().write(png.toByteArray())));
        server.enqueue(new MockResponse().setBody(new Buffer().write(png.toByteArray())));
        server.start();
        DownloadInteractorImpl interactor = new DownloadInteractorImpl(app);
        List<String> got = new ArrayList<>();

        // The error branch also adds to got, so a failure would still count toward the size; its
        // "error …" text names no file, so the length check fails.
        interactor.downloadImageViaPicasso(new SavingObject().setDownloadUrl(server.url("/a.jpg").toString())
                        .setFolderPath("Download/Saves").setFileNameWithExt("a.jpg"))
                .subscribe(item -> got.add(item.getSavedPath()), e -> got.add("error " + e.getMessage()));
        interactor.downloadImage(new SavingObject().setDownloadUrl(server.url("/b.jpg").toString())
                .setFolderPath("Download/Saves").setFileNameWithExt("b.jpg"), new ICallback<SavingObject>() {
            @Override public void onSuccess(SavingObject item) { got.add(item.getSavedPath()); }
            @Override public void onError(SavingObject item, String msg) { got.add("error " + msg); }
        });
        // Picasso delivers after short delays: the clock moves too
        for (int i = 0; i < 300; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }

        // Exactly two entries, so a save that reported twice would fail here.
        assertEquals(2, got.size());
        for (String path : got) {
            assertTrue(path, new File(path).length() > 0);
        }
        server.shutdown();
    }
}
