package lab.yahami.igetter.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import lab.yahami.igetter.features.accountfetching.AccountFetcher;

public class UtilsTest {

    /** HomeActivity reuses a history entry's media while savedDate > get1HourCacheTimeInSeconds(). */
    @Test
    public void historyMediaStaysCachedForOneHour() {
        long now = System.currentTimeMillis() / 1000;
        long savedDate = Utils.getCurrentTimeInSeconds(); // as HomeActivity.onTriggerAddingHistoryToList
        assertTrue(Math.abs(savedDate - now) <= 1);

        assertTrue(savedDate > Utils.get1HourCacheTimeInSeconds());
        assertTrue(savedDate - 50 * 60 > Utils.get1HourCacheTimeInSeconds());
        assertFalse(savedDate - 61 * 60 > Utils.get1HourCacheTimeInSeconds());
    }

    /** Saved files are named username + getCurrentReadableTime(); storage rows read the account back. */
    @Test
    public void savedFileNameGivesTheAccountBack() {
        String path = "/sdcard/Download/InstaDownloader/some.user" + Utils.getCurrentReadableTime() + ".jpg";
        assertEquals("some.user", AccountFetcher.fetch(path));
    }
}
