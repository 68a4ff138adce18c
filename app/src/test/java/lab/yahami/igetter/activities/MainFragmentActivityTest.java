/*
 * Starts MainFragmentActivity under Robolectric with the app's providers running and checks that
 * its tab bar and ViewPager agree. There are three tabs and the middle one is shown first.
 * Selecting the third tab moves the pager there and resumes a StorageFragment.
 */
package lab.yahami.igetter.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import lab.yahami.igetter.AppHost;
import lab.yahami.igetter.R;
import lab.yahami.igetter.fragments.StorageFragment;

/** The earlier form of the home screen: its three tabs, opened on Download, switched by a tab. */
@RunWith(RobolectricTestRunner.class)
public class MainFragmentActivityTest {

    @Test
    public void opensWithItsTabs() throws Exception {
        AppHost.startProviders();
        MainFragmentActivity activity = Robolectric.buildActivity(MainFragmentActivity.class).setup().get();
        // Runs the main looper's queued tasks so the pager's fragments are attached before any
        // view is read.
        shadowOf(Looper.getMainLooper()).idle();

        TabLayout tabs = activity.findViewById(R.id.tabs);
        assertEquals(3, tabs.getTabCount());
        assertEquals("History", tabs.getTabAt(0).getText().toString());
        assertEquals("Download", tabs.getTabAt(1).getText().toString());
        assertEquals("Storage", tabs.getTabAt(2).getText().toString());
        ViewPager pager = activity.findViewById(R.id.viewpager);
        // Page 1 is the Download tab, so the pager opens on the middle of the three pages.
        assertEquals(1, pager.getCurrentItem());

        tabs.getTabAt(2).select();
        // Idles again so that any work the tab switch posted has run before the pager and the
        // fragments are checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, pager.getCurrentItem());
        assertNotNull(activity.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof StorageFragment && f.isResumed()).findFirst().orElse(null));
    }
}
