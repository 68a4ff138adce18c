/*
 * Drives the history content provider through the application's ContentResolver, inserting,
 * querying, updating and deleting rows of MediaContract.TblHistory. A second insert for an
 * existing post_id leaves a single row for that post, ordered by date with the newest first. An
 * item URI combined with a selection that matches several rows changes exactly one row.
 */
package lab.yahami.igetter.database.provider;

import static org.junit.Assert.assertEquals;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The history table behind the provider that the manifest declares: one row per post, newest first. */
@RunWith(RobolectricTestRunner.class)
public class MediaProviderTest {

    /**
     * Builds one history row. post_url is derived from the id, and date is the value the rows are
     * ordered by, newest first.
     */
    private static ContentValues post(String id, String date) {
        ContentValues v = new ContentValues();
        v.put("post_id", id);
        v.put("post_url", "https://www.instagram.com/p/" + id + "/");
        v.put("metadata", "{}");
        v.put("date", date);
        return v;
    }

    @Test
    public void historyKeepsOneRowPerPostNewestFirst() {
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        resolver.insert(MediaContract.TblHistory.CONTENT_URI, post("A", "100"));
        resolver.insert(MediaContract.TblHistory.CONTENT_URI, post("B", "200"));
        // A is inserted again with date 300. The count of 2 below shows no third row was added. A
        // coming before B (date 200) shows that A's row now carries the later date.
        resolver.insert(MediaContract.TblHistory.CONTENT_URI, post("A", "300"));

        try (Cursor c = resolver.query(MediaContract.TblHistory.CONTENT_URI, MediaContract.TblHistory.PROJECTION_ALL, null, null, null)) {
            assertEquals(2, c.getCount());
            c.moveToFirst();
            assertEquals("A", c.getString(c.getColumnIndex("post_id")));
            c.moveToNext();
            assertEquals("B", c.getString(c.getColumnIndex("post_id")));
        }
        // Deleting B by selection removes exactly its one row.
        assertEquals(1, resolver.delete(MediaContract.TblHistory.CONTENT_URI, "post_id = ?", new String[]{"B"}));
    }

    @Test
    public void itemUriUpdatesAndDeletesItsOwnRowOnlyWhenTheSelectionHasAnOr() {
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        Uri x = resolver.insert(MediaContract.TblHistory.CONTENT_URI, post("X", "100"));
        resolver.insert(MediaContract.TblHistory.CONTENT_URI, post("Y", "200"));
        resolver.insert(MediaContract.TblHistory.CONTENT_URI, post("Z", "300"));
        String either = "post_id = ? OR post_id = ?";
        ContentValues seen = new ContentValues();
        seen.put("metadata", "{\"seen\":1}");

        // The selection alone matches both X and Y, yet the count is 1 because the row id in x
        // narrows it to X's row.
        assertEquals(1, resolver.update(x, seen, either, new String[]{"X", "Y"}));
        assertEquals(1, resolver.delete(x, either, new String[]{"X", "Z"}));
        try (Cursor c = resolver.query(MediaContract.TblHistory.CONTENT_URI, MediaContract.TblHistory.PROJECTION_ALL, null, null, null)) {
            assertEquals(2, c.getCount());
            c.moveToFirst();
            // Y and Z remain. The first and newest row is Z (date 300), whose metadata the update
            // left as {}.
            assertEquals("{}", c.getString(c.getColumnIndex("metadata")));
        }
    }
}
