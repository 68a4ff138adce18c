package hami.instavideodownloader;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.CheckBox;
import android.widget.LinearLayout;

import com.instadownloader.instagetter.R;
import com.widget.settingpage.MenuGroupLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowChoreographer;

import hami.instavideodownloader.data.DatabaseHelper;

/** The older version's settings screen: a tap on a row toggles its setting once and stores it. */
@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    @Before
    public void pauseFrames() {
        // the action bar's spinner turns forever: frames only when the clock moves on
        ShadowChoreographer.setPaused(true);
    }

    @Test
    public void tappingTheBookmarkRowStoresTheNewValue() {
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        DatabaseHelper settings = DatabaseHelper.getInstance(activity);
        assertTrue(settings.isBookmarkEnabled());

        // group "General": header, then the rows of ids 2..6
        MenuGroupLayout general = activity.findViewById(R.id.settingGroup3);
        LinearLayout bookmarkRow = (LinearLayout) general.getChildAt(1);
        bookmarkRow.performClick();

        assertFalse(DatabaseHelper.getInstance(activity).isBookmarkEnabled());
        LinearLayout row = (LinearLayout) bookmarkRow.getChildAt(0);
        assertFalse(((CheckBox) row.getChildAt(row.getChildCount() - 1)).isChecked());
    }
}
