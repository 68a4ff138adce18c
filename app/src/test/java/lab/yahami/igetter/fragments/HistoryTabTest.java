/*
 * Drives the History tab of the real HomeActivity under Robolectric in one end-to-end test.
 * Entries reach the list two ways: as a row inserted straight into the history table and picked up
 * by a pull to refresh, and as a post handed to HomeActivity.onTriggerAddingHistoryToList. The
 * test then clicks row buttons and checks the intents, clipboard and WebView URL they leave
 * behind. It removes one entry and clears the rest through the menu's confirm dialog, checking
 * both the adapter count and the table's row count after each step.
 */
package lab.yahami.igetter.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ClipboardManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.webkit.WebView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import com.google.gson.Gson;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import lab.yahami.igetter.AppHost;
import lab.yahami.igetter.R;
import lab.yahami.igetter.activities.HomeActivity;
import lab.yahami.igetter.database.model.igmodel.IG_4_ShortcodeMedia;
import lab.yahami.igetter.database.model.igmodel.IG_5_Owner;
import lab.yahami.igetter.database.provider.MediaContract;
import lab.yahami.utils.SharedPref;

/**
 * The History tab in the real HomeActivity: entries arriving from a fetch, re-open in the Download
 * tab, open/copy/share, delete one, pull to refresh, clear all from the toolbar menu.
 */
@RunWith(RobolectricTestRunner.class)
public class HistoryTabTest {

    /**
     * Advances the main-looper clock by 20 ms per round for up to 400 rounds, checking the
     * condition after each; on timeout it idles once more and returns, leaving the assertion to
     * the caller.
     */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 400; i++) {
            // the clock moves too: Picasso and the list differ deliver after short delays
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (done.getAsBoolean()) return;
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Returns the first attached fragment of the given class, or throws AssertionError when none
     * is attached.
     */
    static <T extends Fragment> T fragment(HomeActivity home, Class<T> type) {
        for (Fragment f : home.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) return type.cast(f);
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    /**
     * Lays the list out at 1000x4000 so findViewHolderForAdapterPosition finds holders for the
     * rows.
     */
    static RecyclerView list(Fragment f) {
        RecyclerView rv = f.getView().findViewById(R.id.recycler_view);
        rv.measure(0, 0);
        rv.layout(0, 0, 1000, 4000);
        return rv;
    }

    /** The listener the fragment set on its SwipeRefreshLayout: what a pull calls. */
    static void pull(Fragment f) throws Exception {
        // mListener is SwipeRefreshLayout's private field holding the refresh listener, reached by
        // reflection because the layout exposes no getter for it.
        SwipeRefreshLayout swipe = f.getView().findViewById(R.id.swipe_refresh_history);
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
    }

    /**
     * The controller is not kept, so this activity is never paused or destroyed after the test.
     */
    static HomeActivity startHome() throws Exception {
        Application app = AppHost.startProviders();
        SharedPref.getInstance(app).setAlreadySyncOldData(true);
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return home;
    }

    /**
     * Counts every row in the history table, whatever the list shows.
     */
    private static int historyRows(Context c) {
        try (Cursor cursor = c.getContentResolver().query(MediaContract.TblHistory.CONTENT_URI, null, null, null, null)) {
            return cursor.getCount();
        }
    }

    /**
     * Drains and returns every started-activity intent in order, leaving the queue empty.
     */
    private static List<Intent> started(Application app) {
        List<Intent> all = new ArrayList<>();
        for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; ) all.add(i);
        return all;
    }

    @Test
    public void fetchedPostsAreListedReopenedDeletedAndCleared() throws Exception {
        HomeActivity home = startHome();
        Application app = home.getApplication();
        HistoryFragment history = fragment(home, HistoryFragment.class);
        RecyclerView rv = list(history);
        assertEquals(0, rv.getAdapter().getItemCount());

        // a post fetched two hours ago is in the table: a pull reloads the list from it
        IG_4_ShortcodeMedia a = new IG_4_ShortcodeMedia("111", false, null, new IG_5_Owner("1", "alice", "A", null));
        a.setImageUrl("http://localhost:1/a.jpg");
        ContentValues row = new ContentValues();
        row.put("post_id", "111");
        row.put("post_url", "https://www.instagram.com/p/AAA/");
        // metadata holds the whole post serialized by Gson.
        row.put("metadata", new Gson().toJson(a));
        // The date is in epoch seconds, not milliseconds: 2*3600 sets it 7200 seconds back.
        row.put("date", System.currentTimeMillis() / 1000 - 2 * 3600);
        app.getContentResolver().insert(MediaContract.TblHistory.CONTENT_URI, row);
        pull(history);
        // The reload is asynchronous, so the count is polled first.
        waitFor(() -> rv.getAdapter().getItemCount() == 1);
        assertEquals(1, rv.getAdapter().getItemCount());

        // a post fetched in the Download tab arrives on top, and in the table
        IG_4_ShortcodeMedia b = new IG_4_ShortcodeMedia("222", true, "http://localhost:1/b.mp4", new IG_5_Owner("2", "bob", "B", null));
        b.setImageUrl("http://localhost:1/b.jpg");
        home.onTriggerAddingHistoryToList("https://www.instagram.com/p/BBB/", b);
        waitFor(() -> rv.getAdapter().getItemCount() == 2);
        assertEquals(2, rv.getAdapter().getItemCount());
        // The table now holds both the inserted and the delivered post.
        assertEquals(2, historyRows(app));
        // Laid out again so the new top row has a view holder.
        rv.layout(0, 0, 1000, 4000);
        RecyclerView.ViewHolder top = rv.findViewHolderForAdapterPosition(0);
        assertNotNull(top);

        // open post, open profile, copy username, share the link
        started(app);
        // The queue was drained just above, so the intents gathered below come only from these
        // four gestures.
        top.itemView.findViewById(R.id.image_action_back_post).performClick();
        top.itemView.findViewById(R.id.text_user_name).performClick();
        top.itemView.findViewById(R.id.text_user_name).performLongClick();
        top.itemView.findViewById(R.id.image_action_share).performClick();
        List<String> data = new ArrayList<>();
        String shared = null;
        // The open actions carry their links in getData; the share is a chooser whose inner intent
        // holds the text.
        for (Intent i : started(app)) {
            if (i.getData() != null) data.add(i.getData().toString());
            Intent inner = i.getParcelableExtra(Intent.EXTRA_INTENT);
            if (inner != null) shared = inner.getStringExtra(Intent.EXTRA_TEXT);
        }
        assertTrue(data.toString(), data.contains("https://www.instagram.com/p/BBB/"));
        // The profile link is matched on its ending only.
        assertTrue(data.toString(), data.stream().anyMatch(u -> u.endsWith("/bob")));
        assertEquals("bob", ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE))
                .getPrimaryClip().getItemAt(0).getText().toString());
        assertNotNull(shared);
        assertTrue(shared, shared.contains("@bob") && shared.contains("https://www.instagram.com/p/BBB/"));

        // re-open a fresh entry: the Download tab shows the cached media, no page is loaded
        ViewPager pager = home.findViewById(R.id.viewpager);
        // Page 0 is selected first, so the later check shows that the click itself moved the pager
        // to page 1.
        pager.setCurrentItem(0);
        DownloadFragment download = fragment(home, DownloadFragment.class);
        RecyclerView posts = download.getView().findViewById(R.id.posts_recycler_view);
        // Counted before the click, so the click must add exactly one post row.
        int before = posts.getAdapter().getItemCount();
        top.itemView.findViewById(R.id.image_to_download).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(before + 1, posts.getAdapter().getItemCount());
        assertEquals(1, pager.getCurrentItem());
        WebView web = download.getView().findViewById(R.id.webview);
        // The re-open loads no URL into the WebView.
        assertEquals(null, shadowOf(web).getLastLoadedUrl());

        // the entry older than an hour is fetched again: the post page is loaded
        rv.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.image_action_search).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The older entry's stored post_url is what the WebView loads.
        assertEquals("https://www.instagram.com/p/AAA/", shadowOf(web).getLastLoadedUrl());

        // delete one: its row goes from the list and from the table
        rv.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.image_action_close).performClick();
        waitFor(() -> rv.getAdapter().getItemCount() == 1);
        assertEquals(1, rv.getAdapter().getItemCount());
        // The table loses the deleted row too, leaving one.
        assertEquals(1, historyRows(app));

        // clear all from the toolbar menu, after its confirm dialog
        shadowOf(home).clickMenuItem(R.id.action_settings_clear_history);
        // The menu click only opens the dialog; the table keeps its row until the positive button
        // is clicked.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(1, historyRows(app));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> rv.getAdapter().getItemCount() == 0);
        assertEquals(0, rv.getAdapter().getItemCount());
        assertEquals(0, historyRows(app));
    }
}
