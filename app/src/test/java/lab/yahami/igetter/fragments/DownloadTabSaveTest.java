/*
 * Drives the real HomeActivity under Robolectric against a MockWebServer. The server serves a
 * generated PNG for the post, a second PNG for the owner's picture and a 40000-byte video, and
 * answers every other path with 404. setUp starts the server, mounts fake external storage, starts
 * the app and finds its DownloadFragment. Each test hands a post to that fragment through post(),
 * clicks a button on the row from row(), and polls with waitFor until a snackbar shows. It then
 * checks the saved file, the storage table, the scan broadcasts and the activity the snackbar
 * action starts. Every controller built through started() is destroyed in tearDown, which also
 * clears the downloader manager's singleton by reflection so each test gets a fresh manager.
 */
package lab.yahami.igetter.fragments;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import hami.instavideodownloader.StandAlonePlayerActivity;
import lab.yahami.downloader.database.sharepref.DownloadDoneDataInteractor;
import lab.yahami.downloader.database.sqlite.DatabaseExecutor;
import lab.yahami.downloader.manager.DownloadFileManager;
import lab.yahami.downloader.service.threads.DownloadFileService;
import lab.yahami.downloader.ui.activity.download_dialog.DownloadDialogActivity;
import lab.yahami.igetter.AppHost;
import lab.yahami.igetter.R;
import lab.yahami.igetter.activities.HomeActivity;
import lab.yahami.igetter.database.model.igmodel.IG_4_ShortcodeMedia;
import lab.yahami.igetter.database.model.igmodel.IG_5_Owner;
import lab.yahami.igetter.database.model.profile_model.User;
import lab.yahami.igetter.database.provider.MediaContract;
import lab.yahami.igetter.features.imageviewer.ZoomableImageActivity;
import lab.yahami.igetter.utils.FileUtils;
import lab.yahami.utils.SharedPref;

/**
 * Saving from a fetched post's row in the Download tab of the real HomeActivity: the image through
 * DownloadPresenterImpl, the owner's HD picture, the video through the downloader library, opening
 * and sharing what was saved. The rows arrive as a fetch ends (onCheckUrlSuccess), with media URLs
 * on a local server.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadTabSaveTest {
    /**
     * One server per test instance; the dispatcher set in setUp picks each reply by request path,
     * and server.url turns those paths into the absolute URLs the posts carry.
     */
    private final MockWebServer server = new MockWebServer();
    /**
     * Two solid-colour PNGs that differ in size and colour, so assertImage can tell which one
     * landed on disk: 6x4 reddish for the post, 5x5 bluish for the owner picture.
     */
    private final byte[] photo = png(6, 4, Color.rgb(200, 40, 40));
    private final byte[] ownerPicture = png(5, 5, Color.rgb(40, 40, 200));
    /**
     * Filled in setUp with byte i*7 truncated to a byte, so the saved video can be compared byte
     * for byte; index 40 gives 280, stored as 24.
     */
    private final byte[] video = new byte[40000];
    /**
     * Each activity controller wrapped by started(), kept so tearDown can pause, stop and destroy
     * it.
     */
    private final List<ActivityController<?>> screens = new ArrayList<>();
    private HomeActivity home;
    private Application app;
    private DownloadFragment fragment;

    @Before
    public void setUp() throws Exception {
        for (int i = 0; i < video.length; i++) video[i] = (byte) (i * 7);
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                // Paths not listed fall to default and get a 404 with an HTML body; the failure
                // test relies on this by requesting /p/expired.png.
                switch (request.getPath()) {
                    case "/p/photo.png":
                        return new MockResponse().setBody(new Buffer().write(photo));
                    case "/u/alice_hd.png":
                        return new MockResponse().setBody(new Buffer().write(ownerPicture));
                    case "/v/clip.mp4": // the service marks its record "running" after starting the thread
                        return new MockResponse().setHeadersDelay(300, TimeUnit.MILLISECONDS)
                                .setBody(new Buffer().write(video));
                    default:
                        return new MockResponse().setResponseCode(404).setBody("<html>gone</html>");
                }
            }
        });
        server.start();
        // Without mounted external storage and large StatFs numbers, code that checks storage
        // before saving would see none; the three numbers are total, free and available blocks.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 100000, 100000);
        new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_DOWNLOADS).mkdirs(); // as on a device

        // The returned Application is the context that every later provider query, shadow lookup
        // and broadcast check in this test uses.
        app = AppHost.startProviders();
        // The already-synced flag is set before HomeActivity is built, so startup reads it as set.
        SharedPref.getInstance(app).setAlreadySyncOldData(true);
        // setup() takes the activity through create, start and resume; wrapping it in started()
        // registers it for teardown.
        home = started(Robolectric.buildActivity(HomeActivity.class).setup()).get();
        // Drains main-looper tasks posted during startup before the attached fragments are
        // searched.
        idle();
        // If no DownloadFragment is attached, fragment stays null and every test fails on its
        // first use.
        for (androidx.fragment.app.Fragment f : home.getSupportFragmentManager().getFragments()) {
            if (f instanceof DownloadFragment) fragment = (DownloadFragment) f;
        }
        while (shadowOf(app).getNextStartedActivity() != null) ; // what the start opened
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
        for (ActivityController<?> screen : screens) screen.pause().stop().destroy(); // off EventBus
        // the downloader's manager keeps the first context it is given for the whole process
        Field singleton = DownloadFileManager.class.getDeclaredField("singleton");
        // The field is private, so access is forced before it is set to null.
        singleton.setAccessible(true);
        singleton.set(null, null);
    }

    /**
     * Returns its argument unchanged after recording it, so a builder chain can be wrapped inline.
     */
    private <T extends ActivityController<?>> T started(T screen) {
        screens.add(screen);
        return screen;
    }

    /**
     * Encodes a w by h bitmap filled with one colour as PNG bytes; PNG is lossless, so the quality
     * value of 100 has no effect.
     */
    private static byte[] png(int w, int h, int color) {
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    /**
     * Runs every main-looper task that is due now, without moving the clock forward.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Checks up to 500 times with a 10 ms sleep and a looper idle between checks, about five
     * seconds in all; on timeout it returns silently, so callers assert the condition afterwards.
     */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            idle();
        }
    }

    /** A post of alice's as the fetch hands it to the fragment. */
    private IG_4_ShortcodeMedia post(String id, boolean isVideo, String imagePath, String videoUrl) {
        IG_4_ShortcodeMedia media = new IG_4_ShortcodeMedia(id, isVideo, videoUrl, new IG_5_Owner("alice"));
        // An absolute server URL built from the given path, so the row's image download reaches
        // the dispatcher.
        media.setImageUrl(server.url(imagePath).toString());
        // Delivered through the same callback a finished fetch uses, then idled so the adapter has
        // bound the new row before row() looks it up.
        fragment.onCheckUrlSuccess(false, media);
        idle();
        return media;
    }

    /**
     * Measures and lays out the posts list at 1000x6000 so a holder exists for the position, since
     * findViewHolderForAdapterPosition returns null for rows not laid out; the tests read position
     * 1 after delivering one post.
     */
    private View row(int position) {
        RecyclerView posts = fragment.getView().findViewById(R.id.posts_recycler_view);
        posts.measure(0, 0);
        posts.layout(0, 0, 1000, 6000);
        return posts.findViewHolderForAdapterPosition(position).itemView;
    }

    /** The shown snackbar whose text starts with the given text, or null. */
    private View snackbar(String text) {
        return findSnackbar(home.getWindow().getDecorView(), text);
    }

    /**
     * Depth-first search of the view tree: a TextView with the snackbar text id whose text starts
     * with the prefix returns its parent, the layout that also holds the action button tapAction
     * clicks.
     */
    private static View findSnackbar(View view, String text) {
        if (view.getId() == com.google.android.material.R.id.snackbar_text
                && ((TextView) view).getText().toString().startsWith(text)) {
            return (View) view.getParent();
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findSnackbar(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * Looks up the snackbar again after the wait and asserts on it, so a timeout fails with the
     * expected text in the message.
     */
    private View awaitSnackbar(String text) throws InterruptedException {
        waitFor(() -> snackbar(text) != null);
        View bar = snackbar(text);
        assertNotNull("no snackbar \"" + text + "\"", bar);
        return bar;
    }

    private static void tapAction(View snackbar) {
        snackbar.findViewById(com.google.android.material.R.id.snackbar_action).performClick();
    }

    /**
     * Exactly one entry must be in the app folder, so a second file written by the same save also
     * fails the test.
     */
    private File onlyFileInAppFolder() {
        File[] files = new File(FileUtils.getDefaultAppFolderPath()).listFiles();
        assertNotNull("no app folder", files);
        assertEquals(1, files.length);
        return files[0];
    }

    /**
     * Counts storage-table rows whose downloaded_path equals the path exactly; a duplicate insert
     * gives 2 and returns false.
     */
    private boolean inStorageTable(String path) {
        try (Cursor c = app.getContentResolver().query(MediaContract.TblStorage.CONTENT_URI, null,
                "downloaded_path = ?", new String[]{path}, null)) {
            return c.getCount() == 1;
        }
    }

    /**
     * Reads the Storage tab's adapter count, showing that the saved item reached that list and not
     * only the table.
     */
    private int storageListSize() {
        for (androidx.fragment.app.Fragment f : home.getSupportFragmentManager().getFragments()) {
            if (f instanceof StorageFragment) {
                return ((RecyclerView) f.getView().findViewById(R.id.recycler_view)).getAdapter().getItemCount();
            }
        }
        throw new AssertionError("no Storage tab");
    }

    private boolean scanned(File file) {
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            if (Intent.ACTION_MEDIA_SCANNER_SCAN_FILE.equals(i.getAction()) && Uri.fromFile(file).equals(i.getData())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Compares decoded images rather than bytes because the saved file has a .jpg name: sizes must
     * match, and the pixel at (1,1) may differ by less than 8 per channel.
     */
    private static void assertImage(byte[] served, File saved) {
        Bitmap expected = BitmapFactory.decodeByteArray(served, 0, served.length);
        Bitmap actual = BitmapFactory.decodeFile(saved.getPath());
        assertNotNull("not an image: " + saved, actual);
        assertEquals(expected.getWidth(), actual.getWidth());
        assertEquals(expected.getHeight(), actual.getHeight());
        // For the post photo the expected channels are 200, 40, 40; a saved pixel of 195, 44, 38
        // passes, while 190 in red would fail.
        int e = expected.getPixel(1, 1), a = actual.getPixel(1, 1);
        assertTrue(Integer.toHexString(a), Math.abs(Color.red(e) - Color.red(a)) < 8
                && Math.abs(Color.green(e) - Color.green(a)) < 8 && Math.abs(Color.blue(e) - Color.blue(a)) < 8);
    }

    @Test
    public void imageIsSavedMarkedListedAndOpensFromSnackbarAndRow() throws Exception {
        post("1001", false, "/p/photo.png", null);
        // Position 1 is the row of the post just delivered; its download button starts the image
        // save.
        row(1).findViewById(R.id.image_action_download).performClick();
        View saved = awaitSnackbar("Image saved");

        File file = onlyFileInAppFolder();
        assertImage(photo, file);
        assertTrue(file.getName(), file.getName().startsWith("alice") && file.getName().endsWith(".jpg"));
        // After the save the row swaps its download icon for the done icon.
        assertEquals(View.VISIBLE, row(1).findViewById(R.id.image_action_done).getVisibility());
        assertEquals(View.GONE, row(1).findViewById(R.id.image_action_download).getVisibility());
        assertTrue(inStorageTable(file.getPath()));
        // The Storage list fills asynchronously, so its count is polled before it is asserted.
        waitFor(() -> storageListSize() == 1);
        assertEquals(1, storageListSize());
        assertTrue(scanned(file));

        // The snackbar action opens the saved file in the zoomable viewer, with the path in the
        // image_uri extra.
        tapAction(saved);
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals(ZoomableImageActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(file.getPath(), open.getStringExtra("image_uri"));

        // the row's "done" icon opens the saved file; it does not download it again
        row(1).findViewById(R.id.image_action_done).performClick();
        idle();
        open = shadowOf(app).getNextStartedActivity();
        assertNotNull("the saved image did not open", open);
        assertEquals(ZoomableImageActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(file.getPath(), open.getStringExtra("image_uri"));
    }

    @Test
    public void sharingAnUnsavedPostSavesItThenSharesTheFile() throws Exception {
        post("1002", false, "/p/photo.png", null);
        // Sharing an unsaved post only shows a snackbar; its action saves first and then shares.
        row(1).findViewById(R.id.image_action_share).performClick();
        tapAction(awaitSnackbar("Save the post first"));
        // Peeking leaves the share intent queued, so getNextStartedActivity below still returns
        // it.
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);

        File file = onlyFileInAppFolder();
        Intent started = shadowOf(app).getNextStartedActivity();
        assertNotNull("nothing shared", started);
        // The share may arrive wrapped in a chooser, in which case the SEND intent is read from
        // its EXTRA_INTENT.
        Intent send = Intent.ACTION_CHOOSER.equals(started.getAction())
                ? started.getParcelableExtra(Intent.EXTRA_INTENT) : started;
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The shared stream URI must resolve through the content resolver to the same bytes as the
        // saved file.
        assertArrayEquals(Files.readAllBytes(file.toPath()),
                app.getContentResolver().openInputStream(stream).readAllBytes());
    }

    @Test
    public void ownersProfilePictureIsSavedToItsOwnFileNotTheRow() throws Exception {
        post("1003", false, "/p/photo.png", null);
        // the owner panel filled as GetProfileApiImpl's answer fills it
        fragment.onCheckUrlSuccess(1, new Gson().fromJson("{\"username\":\"alice\",\"profile_pic_url_hd\":\""
                + server.url("/u/alice_hd.png") + "\"}", User.class));
        idle();
        // The profile download button saves from the profile_pic_url_hd of the User parsed just
        // above.
        row(1).findViewById(R.id.image_action_download_profile).performClick();
        View saved = awaitSnackbar("Image saved");

        File file = onlyFileInAppFolder();
        assertImage(ownerPicture, file);
        assertTrue(inStorageTable(file.getPath()));
        // the post itself is still unsaved
        assertEquals(View.VISIBLE, row(1).findViewById(R.id.image_action_download).getVisibility());
        assertEquals(View.GONE, row(1).findViewById(R.id.image_action_done).getVisibility());
        tapAction(saved);
        // The action opens the profile picture's own file, not a post image.
        assertEquals(file.getPath(), shadowOf(app).getNextStartedActivity().getStringExtra("image_uri"));
    }

    @Test
    public void aFailedImageReplyShowsTheErrorAndLeavesTheRowUnsaved() throws Exception {
        // No dispatcher case matches /p/expired.png, so the image request gets a 404.
        post("1004", false, "/p/expired.png", null);
        row(1).findViewById(R.id.image_action_download).performClick();
        View error = awaitSnackbar("Download failed: ");

        // The error text carries the HTTP status code.
        assertTrue(((TextView) error.findViewById(com.google.android.material.R.id.snackbar_text)).getText().toString().contains("404"));
        assertEquals(View.VISIBLE, row(1).findViewById(R.id.image_action_download).getVisibility());
        File[] files = new File(FileUtils.getDefaultAppFolderPath()).listFiles();
        // listFiles returns null when the folder does not exist, so both a missing and an empty
        // folder pass.
        assertTrue(files == null || files.length == 0);
    }

    /** The dialog the manager opened hands the url to the service, which the test runs as the host would. */
    private void runDownloader(ServiceController<DownloadFileService> service) {
        // Consumes the next started activity, which must be the downloader's dialog; setUp drained
        // the startup intents.
        Intent dialogIntent = shadowOf(app).getNextStartedActivity();
        assertEquals(DownloadDialogActivity.class.getName(), dialogIntent.getComponent().getClassName());
        started(Robolectric.buildActivity(DownloadDialogActivity.class, dialogIntent).setup());
        // Skips started-service intents without the VIDEO_URL extra until the download request is
        // found or the queue runs out.
        Intent serviceIntent = shadowOf(app).getNextStartedService();
        while (serviceIntent != null && !serviceIntent.hasExtra(DownloadFileService.VIDEO_URL)) { // the dialog's bind
            serviceIntent = shadowOf(app).getNextStartedService();
        }
        assertNotNull("the dialog started no download", serviceIntent);
        // Robolectric records started services without running them, so the intent is delivered by
        // hand to this controller with flags 0 and start id 1.
        service.withIntent(serviceIntent).startCommand(0, 1);
    }

    @Test
    public void videoIsSavedThroughTheDownloaderOnAFreshInstall() throws Exception {
        // Instagram's media URLs are https; the fragment hands the downloader the http form
        // (served here) and finds its row back by the https form.
        String videoUrl = server.url("/v/clip.mp4").toString().replace("http:", "https:");
        // The downloader's database is looked up by this http form at the end of the test.
        String downloaderUrl = server.url("/v/clip.mp4").toString();
        post("2001", true, "/p/photo.png", videoUrl);
        // The service is created by hand and its binder registered, so the dialog's bindService
        // connects to this same instance.
        ServiceController<DownloadFileService> service = Robolectric.buildService(DownloadFileService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, DownloadFileService.class), service.get().onBind(null));

        assertFalse(new File(FileUtils.getDefaultAppFolderPath()).exists()); // no app folder yet
        row(1).findViewById(R.id.image_action_download).performClick();
        idle();
        // Right after the click, before the service runs, the row already shows 1% in its progress
        // text.
        assertEquals("1%", ((TextView) row(1).findViewById(R.id.download_percent_speed)).getText().toString());
        runDownloader(service);
        View saved = awaitSnackbar("Video saved");

        File file = onlyFileInAppFolder();
        assertArrayEquals(video, Files.readAllBytes(file.toPath()));
        // The downloader's record, found by the http URL, must hold status 1 once the transfer
        // ends.
        assertEquals(1, new DatabaseExecutor(app).queryAFile(downloaderUrl).getDownloadStatus());
        List<String> done = DownloadDoneDataInteractor.getDownloadDoneFiles(app);
        // The list is printed in the failure message and null-checked before contains.
        assertTrue(String.valueOf(done), done != null && done.contains(file.getPath()));
        assertEquals(View.VISIBLE, row(1).findViewById(R.id.image_action_done).getVisibility());
        assertTrue(inStorageTable(file.getPath()));
        assertTrue(scanned(file));
        // The first posted notification must carry this exact title and a channel id, which
        // notifications need on API 26 and above.
        Notification notice = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications().get(0);
        assertEquals("Download succesfully\n", notice.extras.getString(Notification.EXTRA_TITLE));
        assertNotNull(notice.getChannelId());

        tapAction(saved);
        Intent play = shadowOf(app).getNextStartedActivity();
        assertEquals(StandAlonePlayerActivity.class.getName(), play.getComponent().getClassName());
        // The player gets the path URL-encoded, so it is decoded before comparing.
        assertEquals(file.getPath(), URLDecoder.decode(play.getStringExtra("video_url"), "utf-8"));
        // The done icon also opens the player instead of downloading again.
        row(1).findViewById(R.id.image_action_done).performClick();
        play = shadowOf(app).getNextStartedActivity();
        assertEquals(StandAlonePlayerActivity.class.getName(), play.getComponent().getClassName());
        // This service controller is not in screens, so the test destroys it itself.
        service.destroy();
    }
}
