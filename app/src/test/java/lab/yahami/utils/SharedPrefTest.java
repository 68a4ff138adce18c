/*
 * Exercises SharedPref's URL queue through QueuePresenterImpl, the way its caller reads it, with
 * the presenter's View callbacks captured in two fields. Adding a URL twice keeps a single entry,
 * and a URL marked checked shows its flag in the loaded rows. Once every URL is checked, loading
 * reports no data and the stored list is empty.
 */
package lab.yahami.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.List;

import lab.yahami.igetter.mvp.queue.QueueContract;
import lab.yahami.igetter.mvp.queue.QueuePresenterImpl;

/** The URL queue kept in SharedPref, read as its caller reads it. */
@RunWith(RobolectricTestRunner.class)
public class SharedPrefTest {
    private static final String URL_1 = "https://www.instagram.com/p/ONE/";
    private static final String URL_2 = "https://www.instagram.com/p/TWO/";

    private List<HashMap<String, Object>> loaded;
    private boolean noData;

    /**
     * Both fields are reset first, so after each call they hold only what that load reported.
     */
    private void load(SharedPref pref) {
        loaded = null;
        noData = false;
        new QueuePresenterImpl(new QueueContract.View() {
            @Override public void onQueueLoaded(List<HashMap<String, Object>> data) { loaded = data; }
            @Override public void onQueueNoData() { noData = true; }
        }).loadQueueUrlList(pref);
    }

    @Test
    public void queueIsClearedOnceEveryUrlIsChecked() {
        Application app = RuntimeEnvironment.getApplication();
        SharedPref pref = SharedPref.getInstance(app);
        pref.addUrlToList(URL_1);
        pref.addUrlToList(URL_2);
        // URL_1 is already queued, so adding it again leaves the list at two entries.
        assertEquals(2, pref.addUrlToList(URL_1).size());

        // the fragment checks an item when it is fetched from the spinner
        pref.updateUrlInList(URL_1, true);
        // The instance is fetched through getInstance again, so the load reads the queue as it is
        // stored.
        load(SharedPref.getInstance(app));
        assertEquals(2, loaded.size());
        // The rows keep the order the URLs were added in, under the keys "Url" and "Checked".
        assertEquals(URL_1, loaded.get(0).get("Url"));
        assertEquals(Boolean.TRUE, loaded.get(0).get("Checked"));
        assertEquals(Boolean.FALSE, loaded.get(1).get("Checked"));

        pref.updateUrlInList(URL_2, true);
        load(pref);
        assertTrue(noData);
        assertTrue(pref.getListQueueUrl().isEmpty());
    }
}
