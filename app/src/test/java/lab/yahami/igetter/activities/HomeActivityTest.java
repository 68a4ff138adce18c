/*
 * Drives HomeActivity under Robolectric: every test first calls startHome, which starts the app's
 * content providers through AppHost, builds the activity and drains the main looper. The tests
 * then act through real views, namely the drawer menu, the toolbar menu, the FAB, the tabs, the
 * pager and the dialogs they open. Results are read from the intents queued on the shadow
 * application, the shadow NotificationManager, the FAB's drawable resource and the scroll position
 * of the History and Storage lists. Clicks post their work, so helpers idle the main looper after
 * each action, and waitFor also sleeps because list diffs finish on a background thread.
 * Preferences are written before the menu or item that reads them is rebuilt or clicked.
 */
package lab.yahami.igetter.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.view.View;
import android.webkit.CookieManager;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.tabs.TabLayout;

import java.time.Duration;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;

import lab.yahami.igetter.AppHost;
import lab.yahami.igetter.R;
import lab.yahami.igetter.database.model.history.HistoryData;
import lab.yahami.igetter.database.model.igmodel.IG_4_ShortcodeMedia;
import lab.yahami.igetter.database.model.igmodel.IG_5_Owner;
import lab.yahami.igetter.fragments.HistoryFragment;
import lab.yahami.igetter.fragments.StorageFragment;
import lab.yahami.utils.SharedPref;

/** The home screen's own jobs: pages and tabs, the FAB of each page, the drawer, the options menu. */
@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {
    /**
     * Package of the Instagram app: the profile intent must target it, and one test fakes its
     * install with a launcher activity.
     */
    private static final String INSTAGRAM = "com.instagram.android";

    /**
     * Set by startHome, which every test calls first, so the helpers may use it and home without
     * checks.
     */
    private Application app;
    private HomeActivity home;

    private void startHome() throws Exception {
        app = AppHost.startProviders();
        home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // A zero-length idle runs all work already posted, such as the first fragment setup,
        // without advancing the clock.
        idle(Duration.ZERO);
    }

    @Test
    public void drawerItemsStartTheirIntents() throws Exception {
        startHome();
        // Stored after start, so the profile item must read the account when clicked, and its URL
        // ends with this handle.
        SharedPref.getInstance(app).setIGetterAccount("the.app.account");
        String pkg = app.getPackageName();
        // Expected prefix of both feedback subjects, compared literally and joined to the subject
        // string with no separator.
        String version = "[iGetter] v4.4.47-pro-upto-4.3.98-220214-1810-026b2a3";

        Intent profile = drawerItem(R.id.nav_igetter_app);
        assertView(profile, "https://www.instagram.com/the.app.account");
        assertEquals(INSTAGRAM, profile.getPackage());
        assertTrue((profile.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        assertView(drawerItem(R.id.nav_rate), "market://details?id=" + pkg);
        assertView(drawerItem(R.id.nav_policy_url), "http://privacy-policy.example/app_policy");

        // Share and both feedback items open a chooser; chosen checks that and returns the intent
        // it wraps.
        Intent share = chosen(drawerItem(R.id.nav_share));
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT)
                .startsWith("https://play.google.com/store/apps/details?id=" + pkg + "\n"));

        Intent feedback = chosen(drawerItem(R.id.nav_feedback));
        assertEquals(Intent.ACTION_SENDTO, feedback.getAction());
        // The data is a bare mailto: scheme with no recipient in it.
        assertEquals("mailto:", feedback.getDataString());
        assertEquals(version + app.getString(R.string.feedback_subject_advices),
                feedback.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals(app.getString(R.string.feedback_content_advices), feedback.getStringExtra(Intent.EXTRA_TEXT));

        Intent bug = chosen(drawerItem(R.id.nav_bug_report));
        assertEquals(version + app.getString(R.string.feedback_subject_bug), bug.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals(app.getString(R.string.feedback_content_bug), bug.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void downloadFabAndUseQueuePostQueueNotificationAndOpenInstagram() throws Exception {
        startHome();
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        FloatingActionButton fab = home.findViewById(R.id.fab);
        // On the Download page the FAB shows the Instagram icon.
        assertFabIcon(fab, R.drawable.ic_fab_instagram);

        // Instagram not installed: its web site
        fab.performClick();
        idle(Duration.ZERO);
        // The queue notification comes before the activity is started, in both the web and the
        // installed case.
        assertQueueNotification(nm);
        assertView(shadowOf(app).getNextStartedActivity(), "https://www.instagram.com/");

        // installed: its launcher activity; the menu's "use queue" does the same
        ComponentName main = new ComponentName(INSTAGRAM, INSTAGRAM + ".Main");
        // Registers a main activity with a launcher filter, so the package now resolves as
        // installed and launchable.
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        pm.addActivityIfNotPresent(main);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        pm.addIntentFilterForActivity(main, launcher);
        // Clears the first notification, so the following check sees the one the menu item posts.
        nm.cancelAll();
        clickMenu(R.id.action_settings_use_queue);
        assertQueueNotification(nm);
        assertEquals(main, shadowOf(app).getNextStartedActivity().getComponent());
    }

    @Test
    public void menuNewReleaseFollowsSharedPref_clearHistoryAndSignOutConfirmFirst() throws Exception {
        startHome();
        Toolbar toolbar = home.findViewById(R.id.toolbar);
        // With no update alert stored the new-release item is hidden.
        assertFalse(toolbar.getMenu().findItem(R.id.action_new_release).isVisible());

        // remote config announced a newer release
        SharedPref pref = SharedPref.getInstance(app);
        pref.setUpdateAlertEnable(true);
        pref.setUpdateVersionCode(40448);
        pref.setUpdateAlertTitle("Version 5");
        pref.setUpdateAlertMessage("Faster saving");
        pref.setUpdateAlertButton("Get it");
        // The menu reads the stored values when it is rebuilt, so it is invalidated and the looper
        // drained before visibility is checked.
        home.invalidateOptionsMenu();
        idle(Duration.ZERO);
        assertTrue(toolbar.getMenu().findItem(R.id.action_new_release).isVisible());
        Dialog update = menuDialog(R.id.action_new_release, "Version 5");
        // text returns null when no view shows the message, so this also fails on a missing
        // message.
        assertEquals("Faster saving", text(update, "Faster saving"));
        assertEquals("Get it", ((TextView) update.findViewById(android.R.id.button1)).getText().toString());
        assertEquals(app.getString(R.string.action_later),
                ((TextView) update.findViewById(android.R.id.button2)).getText().toString());
        // button1 is the positive button with the stored label; it opens the store page of this
        // package.
        clickButton(update, android.R.id.button1);
        assertView(shadowOf(app).getNextStartedActivity(), "market://details?id=" + app.getPackageName());

        // clear history: asks, then empties the History list
        home.onTriggerAddingHistoryToList("https://www.instagram.com/p/one/", media(1));
        RecyclerView history = fragment(HistoryFragment.class).getView().findViewById(R.id.recycler_view);
        // The adapter count changes only after the background diff posts back, so this waits
        // instead of a single idle.
        waitFor(() -> history.getAdapter().getItemCount() == 1);
        clickButton(menuDialog(R.id.action_settings_clear_history,
                app.getString(R.string.dialog_history_clear_title)), android.R.id.button1);
        waitFor(() -> history.getAdapter().getItemCount() == 0);

        // sign out: asks, then drops the web view's cookies
        CookieManager cookies = CookieManager.getInstance();
        cookies.setCookie("https://www.instagram.com", "sessionid=abc");
        assertNotNull(cookies.getCookie("https://www.instagram.com"));
        clickButton(menuDialog(R.id.action_settings_sign_out, app.getString(R.string.dialog_signout_title)),
                android.R.id.button1);
        // The cookie must be gone right after the positive click and one looper drain; there is no
        // waiting here.
        assertNull(cookies.getCookie("https://www.instagram.com"));
    }

    @Test
    public void tabsAndSwipeSelectPages_retapAndFabScrollListsToTop() throws Exception {
        startHome();
        ViewPager pager = home.findViewById(R.id.viewpager);
        TabLayout tabs = home.findViewById(R.id.tabs);
        FloatingActionButton fab = home.findViewById(R.id.fab);
        // posts fetched and saved on the Download page go to History and Storage
        for (int i = 0; i < 20; i++) {
            HistoryData saved = new HistoryData("https://www.instagram.com/p/s" + i + "/", media(100 + i));
            home.onTriggerAddingHistoryToList("https://www.instagram.com/p/h" + i + "/", media(i));
            home.onTriggerAddingDownloadToList(saved, "/sdcard/Download/InstaDownloader/s" + i + ".jpg");
        }
        RecyclerView history = fragment(HistoryFragment.class).getView().findViewById(R.id.recycler_view);
        RecyclerView storage = fragment(StorageFragment.class).getView().findViewById(R.id.recycler_view);
        waitFor(() -> history.getAdapter().getItemCount() == 20 && storage.getAdapter().getItemCount() == 20);

        // swipe to History
        pager.setCurrentItem(0, true);
        // One second of looper time lets the smooth page scroll settle before the tab and icon
        // checks.
        idle(Duration.ofSeconds(1));
        assertEquals(0, tabs.getSelectedTabPosition());
        assertFabIcon(fab, R.drawable.ic_fab_scroll_top);
        // re-tap its tab, then the FAB: each brings the list back to the top
        scrollDown(history);
        // Reselecting the tab that is already current is what must scroll its list back up.
        tabs.getTabAt(0).select();
        assertAtTop(history);
        scrollDown(history);
        fab.performClick();
        assertAtTop(history);

        // tap the Storage tab; its FAB scrolls to top too
        tabs.getTabAt(2).select();
        idle(Duration.ofSeconds(1));
        assertEquals(2, pager.getCurrentItem());
        assertFabIcon(fab, R.drawable.ic_fab_scroll_top);
        scrollDown(storage);
        fab.performClick();
        assertAtTop(storage);

        // back to Download: the Instagram FAB
        pager.setCurrentItem(1, true);
        idle(Duration.ofSeconds(1));
        assertEquals(1, tabs.getSelectedTabPosition());
        assertFabIcon(fab, R.drawable.ic_fab_instagram);
    }

    // ---- helpers ----

    private static IG_4_ShortcodeMedia media(int id) {
        // Only the id differs between posts; every post has the same owner, and the null fields
        // are not read by these tests.
        IG_4_ShortcodeMedia media = new IG_4_ShortcodeMedia(String.valueOf(id), false, null,
                new IG_5_Owner("42", "alice", "Alice A", null));
        return media;
    }

    private Intent drawerItem(int id) {
        NavigationView nav = home.findViewById(R.id.nav_view);
        // performIdentifierAction returns false when the id is not an enabled item of the drawer
        // menu.
        assertTrue(nav.getMenu().performIdentifierAction(id, 0));
        idle(Duration.ZERO);
        // Reads the next intent from the shadow app's queue of started activities; null means the
        // item started nothing.
        Intent started = shadowOf(app).getNextStartedActivity();
        assertNotNull(started);
        return started;
    }

    private static Intent chosen(Intent chooser) {
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The target intent a chooser carries as its EXTRA_INTENT.
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    private static void assertView(Intent intent, String uri) {
        assertNotNull(intent);
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(uri, intent.getDataString());
    }

    private void assertQueueNotification(NotificationManager nm) {
        // Looks up the notification posted under id 1100 with no tag; null means the queue
        // notification was not posted.
        Notification n = shadowOf(nm).getNotification(1100);
        assertNotNull("no queue notification", n);
        assertEquals(app.getString(R.string.notif_paste_to_fetch), n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        // The first action is the one that adds the next post to the queue.
        assertEquals(app.getString(R.string.notif_muti_plus_one), n.actions[0].title.toString());
    }

    private static void assertFabIcon(FloatingActionButton fab, int drawable) {
        // Compares the resource the FAB's drawable was created from, not its pixels.
        assertEquals(drawable, shadowOf(fab.getDrawable()).getCreatedFromResId());
    }

    private void clickMenu(int id) {
        Toolbar toolbar = home.findViewById(R.id.toolbar);
        assertTrue(toolbar.getMenu().performIdentifierAction(id, 0));
        idle(Duration.ZERO);
    }

    /** The dialog a menu item opens, with its title; the framework's and AppCompat's both. */
    private Dialog menuDialog(int id, String title) {
        clickMenu(id);
        // Takes the most recently shown dialog, whichever dialog class built it.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(title, text(dialog, title));
        return dialog;
    }

    private static String text(Dialog dialog, String expected) {
        ArrayList<View> found = new ArrayList<>();
        // findViewsWithText matches case-insensitively on contained text, so the full text of the
        // first match is returned for an exact comparison.
        dialog.getWindow().getDecorView().findViewsWithText(found, expected, View.FIND_VIEWS_WITH_TEXT);
        return found.isEmpty() ? null : ((TextView) found.get(0)).getText().toString();
    }

    private void clickButton(Dialog dialog, int button) {
        // Clicks the button and then drains the looper so its posted handler runs.
        dialog.findViewById(button).performClick();
        idle(Duration.ZERO);
    }

    private <T extends Fragment> T fragment(Class<T> type) {
        // Searches the fragments the activity's support manager holds and returns the first
        // instance of the type.
        for (Fragment f : home.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                return type.cast(f);
            }
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    private static void scrollDown(RecyclerView list) {
        // Jumps to the last row, then requires that the list can scroll up, which proves it left
        // the top.
        list.scrollToPosition(list.getAdapter().getItemCount() - 1);
        idle(Duration.ZERO);
        assertTrue("list did not scroll down", list.canScrollVertically(-1));
    }

    private static void assertAtTop(RecyclerView list) {
        // Three seconds of looper time let a smooth scroll back to the top finish before the
        // check.
        idle(Duration.ofSeconds(3));
        assertFalse("list is not back at the top", list.canScrollVertically(-1));
    }

    private static void idle(Duration d) {
        // Advances the paused main looper's clock by d and runs every task due by then.
        shadowOf(Looper.getMainLooper()).idleFor(d);
    }

    /** List diffs run on a background thread and post back to the main thread. */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Up to 200 rounds of a 10 ms sleep followed by a main-looper drain, about 2 seconds,
        // before the final assert fails.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            idle(Duration.ZERO);
        }
        assertTrue(done.getAsBoolean());
    }
}
