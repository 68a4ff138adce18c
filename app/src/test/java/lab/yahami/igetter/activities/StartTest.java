/*
 * Follows the app's cold start as a launcher would. It resolves the package's launch intent,
 * checks that it names SplashActivity, and steps the main looper across the splash delay to catch
 * the HomeActivity intent the splash starts. That intent then builds HomeActivity, whose three
 * tabs, Download page, URL row and floating action button are checked. The clock is advanced in
 * two steps so the 500 ms delay is pinned from both sides.
 */
package lab.yahami.igetter.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.tabs.TabLayout;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import lab.yahami.igetter.AppHost;
import lab.yahami.igetter.R;

/** The start: the launcher's activity, its 500 ms, HomeActivity with its tabs, URL row and FAB. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launcherOpensHomeWithThreeTabsAfter500ms() throws Exception {
        Application app = AppHost.startProviders();
        // as the launcher starts the app: the manifest's MAIN/LAUNCHER activity
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertNotNull("no MAIN/LAUNCHER activity", launch);
        assertEquals(SplashActivity.class.getName(), launch.getComponent().getClassName());

        Activity splash = Robolectric.buildActivity(SplashActivity.class, launch).setup().get();
        // 450 ms is short of the delay, so nothing may have been started yet. The next 60 ms
        // brings the total to 510 ms, past 500.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(450));
        assertNull("HomeActivity started before 500 ms", shadowOf(app).peekNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(60));

        // Unlike the peek above, getNextStartedActivity also takes the intent off Robolectric's
        // record of started activities.
        Intent next = shadowOf(app).getNextStartedActivity();
        assertNotNull("SplashActivity did not start HomeActivity", next);
        assertEquals(HomeActivity.class.getName(), next.getComponent().getClassName());
        // The splash must have called finish on itself, so it is not left in the back stack under
        // HomeActivity.
        assertTrue("SplashActivity stays behind HomeActivity", splash.isFinishing());

        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, next).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        TabLayout tabs = home.findViewById(R.id.tabs);
        assertEquals(3, tabs.getTabCount());
        assertEquals("History", tabs.getTabAt(0).getText().toString());
        assertEquals("Download", tabs.getTabAt(1).getText().toString());
        assertEquals("Storage", tabs.getTabAt(2).getText().toString());
        // Both the tab position and the pager page start at 1, the Download tab.
        assertEquals(1, tabs.getSelectedTabPosition());
        assertEquals(1, ((ViewPager) home.findViewById(R.id.viewpager)).getCurrentItem());

        // the Download page's list starts with the URL row
        RecyclerView posts = home.findViewById(R.id.posts_recycler_view);
        assertTrue(posts.isShown());
        EditText url = posts.findViewById(R.id.edit_text_url);
        assertNotNull("Download tab has no URL row", url);
        assertTrue(url.isShown());
        // an empty field offers Paste, a filled one the search button
        boolean search = posts.findViewById(R.id.fab_fetch_url).isShown();
        boolean paste = posts.findViewById(R.id.button_paste_url).isShown();
        // Exactly one of the two buttons is shown, and which one follows the field's text: an
        // empty field gives search false and paste true.
        assertTrue("URL row offers neither search nor paste", search != paste);
        assertEquals(url.getText().length() > 0, search);

        FloatingActionButton fab = home.findViewById(R.id.fab);
        assertEquals(View.VISIBLE, fab.getVisibility());
        assertNotNull("FAB has no icon", fab.getDrawable());
    }
}
