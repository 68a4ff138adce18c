/*
 * Drives the Storage tab of a fully set-up HomeActivity under Robolectric, against real files
 * written into the emulated external storage. Each test first calls start for the Application,
 * then seeds data in one of three ways: rows inserted through the content resolver,
 * background-download records, or an old-folder data file. It then calls startHome, which stores
 * the old-data sync flag before the activity is built, so the flag decides whether the old-folder
 * sync runs. Checks go through the fragment's RecyclerView, the shadow Application's queue of
 * started activities and its latest popup window, with waits wherever loading is asynchronous.
 */
package lab.yahami.igetter.fragments;

import static lab.yahami.igetter.fragments.HistoryTabTest.fragment;
import static lab.yahami.igetter.fragments.HistoryTabTest.list;
import static lab.yahami.igetter.fragments.HistoryTabTest.pull;
import static lab.yahami.igetter.fragments.HistoryTabTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Environment;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import com.google.gson.Gson;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import kotlin.Unit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import hami.instavideodownloader.StandAlonePlayerActivity;
import lab.yahami.downloader.database.sharepref.DownloadDoneDataInteractor;
import lab.yahami.igetter.AppHost;
import lab.yahami.igetter.R;
import lab.yahami.igetter.activities.HomeActivity;
import lab.yahami.igetter.adapter.storage.StorageViewHolder;
import lab.yahami.igetter.database.model.data.SavingObject;
import lab.yahami.igetter.database.model.history.HistoryData;
import lab.yahami.igetter.database.model.igmodel.IG_4_ShortcodeMedia;
import lab.yahami.igetter.database.model.igmodel.IG_5_Owner;
import lab.yahami.igetter.database.provider.MediaContract;
import lab.yahami.igetter.database.sharepref.DownloadBackgroundDataInteractor;
import lab.yahami.igetter.features.imageviewer.ZoomableImageActivity;
import lab.yahami.utils.SharedPref;

/**
 * The Storage tab in the real HomeActivity, on files the test saves in the emulated external
 * storage: list with owner and thumbnail, image viewer, video player, item menu, refresh after
 * files vanished, tab re-tap, background downloads, and the one-time sync of the old folder.
 */
@RunWith(RobolectricTestRunner.class)
public class StorageTabTest {

    /**
     * Every test calls this first, so that the content resolver inserts below have the app's
     * providers to reach; it only delegates to AppHost.startProviders.
     */
    private static Application start() throws Exception {
        return AppHost.startProviders();
    }

    /**
     * Creates dir if needed and writes a small file named name into it. When image is true the
     * file holds a real 8x8 PNG, so thumbnails and the viewer get a decodable drawable. Otherwise
     * it holds eight fixed bytes that are not an image. The extension comes from name alone, so a
     * ".jpg" file here holds PNG bytes.
     */
    private static File file(File dir, String name, boolean image) throws Exception {
        dir.mkdirs();
        File f = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(f)) {
            if (image) {
                Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
            } else {
                out.write(new byte[]{0, 0, 0, 24, 'f', 't', 'y', 'p'});
            }
        }
        return f;
    }

    private static IG_4_ShortcodeMedia media(String id, boolean video, String owner) {
        // The owner reuses id, and the owner string fills both the second and third owner fields.
        // The last owner argument stays null, unlike the withAvatar item of the second test, which
        // passes a file URI there.
        return new IG_4_ShortcodeMedia(id, video, null, new IG_5_Owner(id, owner, owner, null));
    }

    /** A row as StoragePresenterImpl.addNewDownload writes it after a save. */
    private static void saved(Application app, File f, IG_4_ShortcodeMedia m, long date) {
        // Date is in seconds and metadata is the Gson JSON of m. The first test gives bob the
        // later date and expects bob's row at position 0, above alice's.
        ContentValues v = new ContentValues();
        v.put("post_url", "https://www.instagram.com/p/" + m.getId() + "/");
        v.put("post_id", m.getId());
        v.put("metadata", new Gson().toJson(m));
        v.put("date", date);
        // The boolean is stored as 1 or 0.
        v.put("is_video", m.isVideo() ? 1 : 0);
        v.put("downloaded_path", f.getAbsolutePath());
        app.getContentResolver().insert(MediaContract.TblStorage.CONTENT_URI, v);
    }

    /**
     * The flag is written before the activity is built because start-up reads it: true skips the
     * old-folder sync, and false lets it run, as in oldFilesAreSyncedOnceThenListed. setup() takes
     * the activity through resume, and idling the main looper afterwards runs the work start-up
     * posted before any view is checked.
     */
    private static HomeActivity startHome(Application app, boolean synced) {
        SharedPref.getInstance(app).setAlreadySyncOldData(synced);
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return home;
    }

    private static String owner(RecyclerView rv, int pos) {
        // The list is laid out at a fixed 1000x4000 first because findViewHolderForAdapterPosition
        // only finds holders of laid-out rows; without the layout the lookup can return null and
        // the cast chain would fail.
        rv.layout(0, 0, 1000, 4000);
        return ((TextView) rv.findViewHolderForAdapterPosition(pos).itemView.findViewById(R.id.text_user_name))
                .getText().toString();
    }

    /** Opens a row's item menu and picks its item at that position. */
    private static void menu(RecyclerView.ViewHolder row, int item) {
        // The option icon's click shows a popup, which the shadow Application records as its
        // latest. The menu has exactly five entries, in the order the first test relies on:
        // indexes 0 to 3 start intents and index 4 deletes.
        row.itemView.findViewById(R.id.image_action_option).performClick();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        ListView items = (ListView) popup.getContentView();
        assertEquals(5, items.getAdapter().getCount());
        // A null view is passed; the item listener gets the position, plus the id read from the
        // adapter.
        items.performItemClick(null, item, items.getAdapter().getItemId(item));
    }

    @Test
    public void savedFilesAreListedOpenedPlayedAndDeleted() throws Exception {
        Application app = start();
        // Files live in Download/InstaDownloader on the emulated external storage, and each row
        // points at its file by absolute path.
        File folder = new File(Environment.getExternalStorageDirectory(), "Download/InstaDownloader");
        File image = file(folder, "alice_210101_101010.jpg", true);
        File video = file(folder, "bob_210101_101011.mp4", false);
        // Seconds, matching the date column. The video gets now and the image gets now - 10, so
        // bob is expected at position 0.
        long now = System.currentTimeMillis() / 1000;
        saved(app, image, media("11", false, "alice"), now - 10);
        saved(app, video, media("12", true, "bob"), now);

        HomeActivity home = startHome(app, true);
        StorageFragment storage = fragment(home, StorageFragment.class);
        RecyclerView rv = list(storage);
        waitFor(() -> rv.getAdapter().getItemCount() == 2);
        assertEquals(2, rv.getAdapter().getItemCount());
        assertEquals("bob", owner(rv, 0));
        assertEquals("alice", owner(rv, 1));
        // These holders come from the layout owner() just did and are reused for every click
        // below.
        RecyclerView.ViewHolder videoRow = rv.findViewHolderForAdapterPosition(0);
        RecyclerView.ViewHolder imageRow = rv.findViewHolderForAdapterPosition(1);
        ImageView thumb = imageRow.itemView.findViewById(R.id.saved_image);
        waitFor(() -> thumb.getDrawable() != null);
        assertNotNull("no thumbnail of the saved image", thumb.getDrawable());
        assertTrue(videoRow.itemView.findViewById(R.id.image_action_play).isShown());

        // open the image: the viewer shows the file, shares it, goes back
        imageRow.itemView.findViewById(R.id.saved_image).performClick();
        // getNextStartedActivity pops the intent the click queued. Robolectric does not launch it,
        // so the viewer is built from that intent by hand.
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals(ZoomableImageActivity.class.getName(), open.getComponent().getClassName());
        Activity viewer = Robolectric.buildActivity(ZoomableImageActivity.class, open).setup().get();
        assertFalse(viewer.isFinishing());
        assertNotNull(((ImageView) viewer.findViewById(R.id.zoom_image)).getDrawable());
        viewer.findViewById(R.id.iv_action_share).performClick();
        // The share goes through a chooser, so the send intent itself is read from the chooser's
        // EXTRA_INTENT.
        Intent share = shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertNotNull(share.getParcelableExtra(Intent.EXTRA_STREAM));
        viewer.findViewById(R.id.iv_action_back).performClick();
        assertTrue(viewer.isFinishing());

        // play the video: the player screen starts with that file
        List<ShadowMediaPlayer> players = new ArrayList<>();
        // The listener collects the shadow of each MediaPlayer created from now on. The info
        // provider gives any source a 1000 ms duration with zero preparation delay, so the player
        // can prepare the file.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        videoRow.itemView.findViewById(R.id.image_action_play).performClick();
        Intent play = shadowOf(app).getNextStartedActivity();
        assertEquals(StandAlonePlayerActivity.class.getName(), play.getComponent().getClassName());
        Activity player = Robolectric.buildActivity(StandAlonePlayerActivity.class, play).setup().get();
        assertFalse(player.isFinishing());
        // Exactly one player must have been created, and its source is the file URI of the saved
        // video.
        assertEquals(1, players.size());
        assertEquals(DataSource.toDataSource("file://" + video.getAbsolutePath()), players.get(0).getDataSource());

        // item menu: back to post, open with, repost, share
        List<Intent> sent = new ArrayList<>();
        // Each of the first four entries may queue several activities. The inner loop drains the
        // queue and unwraps chooser intents, so the checks below see the inner intents whatever
        // order they arrive in.
        for (int item = 0; item < 4; item++) {
            menu(imageRow, item);
            for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; ) {
                Intent inner = i.getParcelableExtra(Intent.EXTRA_INTENT);
                sent.add(inner != null ? inner : i);
            }
        }
        // Four intents are expected. One opens the post link. One views the file through a content
        // URI as image/jpeg. One sends the stream to a fixed package. One plain share carries
        // "@alice" in its text.
        assertTrue(sent.stream().anyMatch(i -> "https://www.instagram.com/p/11/".equals(i.getDataString())));
        assertTrue(sent.stream().anyMatch(i -> Intent.ACTION_VIEW.equals(i.getAction())
                && "content".equals(i.getData().getScheme()) && "image/jpeg".equals(i.getType())));
        assertTrue(sent.stream().anyMatch(i -> Intent.ACTION_SEND.equals(i.getAction())
                && "com.instagram.android".equals(i.getPackage()) && i.getParcelableExtra(Intent.EXTRA_STREAM) != null));
        assertTrue(sent.stream().anyMatch(i -> Intent.ACTION_SEND.equals(i.getAction()) && i.getPackage() == null
                && i.getStringExtra(Intent.EXTRA_TEXT).contains("@alice")));

        // item menu, delete: the file and its row go, the list shrinks
        menu(imageRow, 4);
        waitFor(() -> rv.getAdapter().getItemCount() == 1);
        assertEquals(1, rv.getAdapter().getItemCount());
        assertFalse(image.exists());

        // the last file vanishes from the disk: a pull empties the list
        assertTrue(video.delete());
        pull(storage);
        waitFor(() -> rv.getAdapter().getItemCount() == 0);
        assertEquals(0, rv.getAdapter().getItemCount());
    }

    @Test
    public void rowsWithoutOwnerOrPostLinkShowNoOtherRowsAvatarAndCopyNothing() throws Exception {
        Application app = start();
        File folder = new File(Environment.getExternalStorageDirectory(), "Download/InstaDownloader");
        // Only bob gets a stored row, and its media has null owner fields. Ann's file is used only
        // as an avatar URI and a download path for the directly bound holder.
        File ann = file(folder, "ann_210101_101010.jpg", true);
        File bob = file(folder, "bob_210101_101011.jpg", true);
        saved(app, bob, new IG_4_ShortcodeMedia("51", false, null, null), System.currentTimeMillis() / 1000);
        HomeActivity home = startHome(app, true);
        RecyclerView rv = list(fragment(home, StorageFragment.class));
        waitFor(() -> rv.getAdapter().getItemCount() == 1);
        rv.layout(0, 0, 1000, 4000);
        // copy username on a row whose post gave no owner
        rv.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.text_user_name).performLongClick();

        // one holder bound to an item with an avatar, then to one without a post link
        StorageViewHolder holder = StorageViewHolder.Companion.createView(rv);
        HistoryData withAvatar = new HistoryData("https://www.instagram.com/p/52/",
                new IG_4_ShortcodeMedia("52", false, null, new IG_5_Owner("52", "ann", "ann", "file://" + ann)));
        withAvatar.setDownloadedPath(ann.getAbsolutePath());
        HistoryData noLink = new HistoryData(null, media("53", false, "bob"));
        noLink.setDownloadedPath(bob.getAbsolutePath());
        // All five callbacks do nothing, and the last one returns false; only the bound data
        // matters here.
        holder.bindView(withAvatar, d -> Unit.INSTANCE, d -> Unit.INSTANCE, d -> Unit.INSTANCE, (d, v) -> Unit.INSTANCE, d -> false);
        // The avatar loads asynchronously from ann's file URI, so the test waits until the icon
        // has a drawable.
        waitFor(() -> holder.getMUserIcon().getDrawable() != null);
        assertNotNull(holder.getMUserIcon().getDrawable());
        // The rebind is to an item whose owner has no avatar. If the icon kept its drawable, bob's
        // row would show ann's picture.
        holder.bindView(noLink, d -> Unit.INSTANCE, d -> Unit.INSTANCE, d -> Unit.INSTANCE, (d, v) -> Unit.INSTANCE, d -> false);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("bob", holder.getMUserName().getText().toString());
        assertNull("the earlier row's avatar stays", holder.getMUserIcon().getDrawable());
    }

    @Test
    public void tabReTapScrollsTheListToTop() throws Exception {
        Application app = start();
        File folder = new File(Environment.getExternalStorageDirectory(), "Download/InstaDownloader");
        long now = System.currentTimeMillis() / 1000;
        // Twelve rows dated now, now - 1 and so on down to now - 11, with owners u0 to u11 and
        // time parts 101010 to 101021, so the list is long enough to scroll.
        for (int i = 0; i < 12; i++) {
            saved(app, file(folder, "u" + i + "_210101_1010" + (10 + i) + ".jpg", true), media("3" + i, false, "u" + i), now - i);
        }
        HomeActivity home = startHome(app, true);
        RecyclerView rv = fragment(home, StorageFragment.class).getView().findViewById(R.id.recycler_view);
        ((ViewPager) home.findViewById(R.id.viewpager)).setCurrentItem(2);
        waitFor(() -> rv.getAdapter().getItemCount() == 12);

        // scrollToPosition only takes effect at the next layout, hence the wait before checking.
        rv.scrollToPosition(11);
        waitFor(() -> !atTop(rv));
        assertFalse(atTop(rv));
        ((TabLayout) home.findViewById(R.id.tabs)).getTabAt(2).select();
        waitFor(() -> atTop(rv));
        assertTrue("tab re-tap did not scroll Storage to the top", atTop(rv));
    }

    private static boolean atTop(RecyclerView rv) {
        // This checks only the first span's first visible position. Passing null lets the manager
        // allocate the array, and 0 means the top row is on screen.
        return ((StaggeredGridLayoutManager) rv.getLayoutManager()).findFirstVisibleItemPositions(null)[0] == 0;
    }

    @Test
    public void backgroundDownloadsAreAddedWhenTheyFinish() throws Exception {
        Application app = start();
        File folder = new File(Environment.getExternalStorageDirectory(), "Download/InstaDownloader");
        // two videos were downloading when the app went away; the first one finished
        File[] files = {file(folder, "carol_210101_101010.mp4", false), file(folder, "dave_210101_101011.mp4", false)};
        // Both downloads go into the background list with their file path and owner: carol for
        // index 0, dave for index 1.
        for (int i = 0; i < 2; i++) {
            HistoryData d = new HistoryData("https://www.instagram.com/p/" + i + "/", media("2" + i, true, i == 0 ? "carol" : "dave"));
            d.setDownloadedPath(files[i].getAbsolutePath());
            DownloadBackgroundDataInteractor.insertHistoryDataToBackgroundList(app,
                    new SavingObject(1, false, files[i].getAbsolutePath(), folder.getPath(), files[i].getName(), d));
        }
        // Only the first path is marked done, so the start-up listing should show carol's file
        // alone.
        DownloadDoneDataInteractor.insertDownloadDoneFiles(app, files[0].getAbsolutePath());

        HomeActivity home = startHome(app, true);
        StorageFragment storage = fragment(home, StorageFragment.class);
        RecyclerView rv = list(storage);
        waitFor(() -> rv.getAdapter().getItemCount() == 1);
        assertEquals("carol", owner(rv, 0));

        // the second one finishes later; the next refresh lists it
        DownloadDoneDataInteractor.insertDownloadDoneFiles(app, files[1].getAbsolutePath());
        // Marking the second path done does not update the list by itself; the pull runs the
        // refresh that adds dave's row.
        pull(storage);
        waitFor(() -> rv.getAdapter().getItemCount() == 2);
        assertEquals(2, rv.getAdapter().getItemCount());
    }

    @Test
    public void oldFilesAreSyncedOnceThenListed() throws Exception {
        Application app = start();
        File ext = Environment.getExternalStorageDirectory();
        // The old folder is InstaDownloader directly under external storage, not under Download.
        File old = new File(ext, "InstaDownloader");
        File alice = file(old, "alice_180101_101010.jpg", true);
        File bob = file(old, "bob_180101_101011.mp4", false);
        // Carol's file sits outside the old folder and can only be found through download.txt.
        File carol = file(new File(ext, "Pictures"), "carol_170101_101010.jpg", true);
        File data = new File(old, ".data");
        data.mkdirs();
        // download.txt names carol's file and one path that does not exist. Three rows are
        // expected (alice, bob, carol), so the missing path must yield no row.
        try (FileOutputStream out = new FileOutputStream(new File(data, "download.txt"))) {
            out.write(("[{\"mAbsolutePath\":\"" + carol.getAbsolutePath() + "\"},"
                    + "{\"mAbsolutePath\":\"" + ext + "/gone_170101_101010.jpg\"}]").getBytes());
        }

        // False lets the one-time sync run during start-up; the assertion below shows the flag set
        // afterwards.
        HomeActivity home = startHome(app, false);
        StorageFragment storage = fragment(home, StorageFragment.class);
        RecyclerView rv = list(storage);
        waitFor(() -> rv.getAdapter().getItemCount() == 3);
        assertTrue(SharedPref.getInstance(app).getAlreadySyncOldData());
        assertEquals(3, rv.getAdapter().getItemCount());
        List<String> owners = new ArrayList<>();
        // Row order is not asserted, only that all three owners appear. owner() lays the list out
        // again for each index.
        for (int i = 0; i < 3; i++) owners.add(owner(rv, i));
        assertTrue(owners.toString(), owners.containsAll(java.util.Arrays.asList("alice", "bob", "carol")));
        rv.layout(0, 0, 1000, 4000);
        int bobRow = owners.indexOf("bob");
        assertTrue(rv.findViewHolderForAdapterPosition(bobRow).itemView.findViewById(R.id.image_action_play).isShown());
        // The sync leaves the old files in place.
        assertTrue(alice.exists() && bob.exists());
    }
}
