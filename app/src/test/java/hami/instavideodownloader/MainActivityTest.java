/*
 * Checks MainActivity's three pager pages and how its action bar and start intent move between
 * them. Frames are paused for each test, so the looper is advanced in 100 ms clock steps rather
 * than idled until empty. The first test taps the bar's second action and then the Storage page's
 * empty button. The second starts with a notification_action extra, then hides an action through
 * CustomActionBar.
 */
package hami.instavideodownloader;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;

import androidx.viewpager.widget.ViewPager;

import com.instadownloader.instagetter.R;
import com.widget.actionbar.CustomActionBar;

import org.junit.Before;

import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;

import hami.instavideodownloader.data.DatabaseHelper;

/** The older version's main screen: its pages, and the action bar buttons switching them. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Runs before each test, so both tests build the activity with frames already paused.
     */
    @Before
    public void pauseFrames() {
        // the action bar's spinner turns forever: frames only when the clock moves on
        ShadowChoreographer.setPaused(true);
    }

    @Test
    public void opensWithItsPagesAndTheBarSwitchesThem() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // idleFor moves the paused clock on by 100 ms and runs the posted work due in that time,
        // frames included, without waiting on the endless spinner.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));

        ViewPager pager = activity.findViewById(R.id.pager);
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals("Home", pager.getAdapter().getPageTitle(0));
        assertEquals("Storage", pager.getAdapter().getPageTitle(1));
        assertEquals("Bookmark", pager.getAdapter().getPageTitle(2));
        assertEquals(0, pager.getCurrentItem());
        // first run: the tutorial was shown
        assertEquals(1, DatabaseHelper.getInstance(activity).getGuideShownCount());

        LinearLayout actions = activity.findViewById(R.id.actionbar_actions);
        // Four children in actionbar_actions; the tap is judged only by its effect, the pager
        // moving from page 0 to page 1.
        assertEquals(4, actions.getChildCount());
        actions.getChildAt(1).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(1, pager.getCurrentItem());
        // the Storage page has nothing yet; its button leads back Home
        activity.findViewById(R.id.buttonHamiEmpty).performClick();
        // Another clock step lets the pager switch that the empty button posted take place.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(0, pager.getCurrentItem());
    }

    @Test
    public void aNotificationIntentSwitchesTheTabOnceAndTheLastActionCanHide() {
        // notification_action 0 makes the activity open on page 1, as checked below.
        Intent intent = new Intent().putExtra("notification_action", 0);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        ViewPager pager = controller.get().findViewById(R.id.pager);
        assertEquals(1, pager.getCurrentItem());
        pager.setCurrentItem(0);
        // Pause then resume runs onResume again; the pager staying on 0 shows that the extra is
        // not applied a second time.
        controller.pause().resume();
        assertEquals(0, pager.getCurrentItem());

        CustomActionBar bar = controller.get().findViewById(R.id.customActionBarMain);
        LinearLayout actions = controller.get().findViewById(R.id.actionbar_actions);
        // setActionVisibility takes an index into actionbar_actions; index 3 is the last of the
        // four children counted in the first test.
        bar.setActionVisibility(3, View.GONE);
        assertEquals(View.GONE, actions.getChildAt(3).getVisibility());
    }
}
