/*
 * Runs UrlQueueService against the shadow clipboard and reads the outcome from its toast and from
 * the queue saved in DatabaseHelper. The toast comes after work the test cannot see, so start
 * polls for it. The tests check that a repeated link is not queued twice and that one service
 * instance handles a second start command.
 */
package hami.instavideodownloader;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

import hami.instavideodownloader.bookmark.BookmarkItem;
import hami.instavideodownloader.bookmark.BookmarkQueue;
import hami.instavideodownloader.data.DatabaseHelper;

/** The older version's queue service: the link in the copied text goes into the saved queue once. */
@RunWith(RobolectricTestRunner.class)
public class UrlQueueServiceTest {
    /**
     * Used twice in the first test; the second test adds a different link after it.
     */
    private static final String URL = "https://www.instagram.com/p/OLDQUEUE1/";

    private static void runService(Application app) throws InterruptedException {
        // A fresh service is built and created on each run, so only the saved state carries over
        // between runs.
        start(Robolectric.buildService(UrlQueueService.class, new Intent(app, UrlQueueService.class)).create(), 1);
    }

    private static void start(ServiceController<UrlQueueService> service, int startId) throws InterruptedException {
        // Clearing toasts first means the wait below ends only on a toast from this start.
        ShadowToast.reset();
        service.startCommand(0, startId);
        // Up to 200 rounds of 25 ms, about 5 s; each round idles the main looper so a posted toast
        // is shown. If no toast appears the loop just ends and the caller's assertion fails.
        for (int i = 0; i < 200 && ShadowToast.getTextOfLatestToast() == null; i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void addsTheCopiedLinkToTheQueueOnce() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE))
                .setPrimaryClip(ClipData.newPlainText("text", "Look at this " + URL + " !"));

        runService(app);
        assertEquals("Copied URL in queue: 1", ShadowToast.getTextOfLatestToast());
        runService(app);
        // The count stays at 1: the second run finds the link already queued.
        assertEquals("Copied URL in queue: 1", ShadowToast.getTextOfLatestToast());

        // parseQueue reads the stored queue back: one item with exactly the copied URL.
        BookmarkItem[] queue = new BookmarkQueue().parseQueue(DatabaseHelper.getInstance(app).getSavedQueue());
        assertEquals(1, queue.length);
        assertEquals(URL, queue[0].getUrl());
    }

    @Test
    public void theSameServiceHandlesASecondStart() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        ServiceController<UrlQueueService> service = Robolectric.buildService(UrlQueueService.class,
                new Intent(app, UrlQueueService.class)).create();

        clipboard.setPrimaryClip(ClipData.newPlainText("text", URL));
        start(service, 1);
        assertEquals("Copied URL in queue: 1", ShadowToast.getTextOfLatestToast());
        clipboard.setPrimaryClip(ClipData.newPlainText("text", "https://www.instagram.com/p/OLDQUEUE2/"));
        // startId 2 on the same instance; the new link raises the count to 2.
        start(service, 2);
        assertEquals("Copied URL in queue: 2", ShadowToast.getTextOfLatestToast());
    }
}
