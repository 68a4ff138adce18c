/*
 * Runs FetchUrlInteractor and GetProfileApiImpl against a local MockWebServer and turns each
 * asynchronous callback into a string for the assertions to compare. One interactor instance
 * fetches three pages in a row, so a result that leaked from one fetch into the next would show in
 * the later strings. The profile test points the API at a server that is already shut down, to
 * reach its error path.
 */
package lab.yahami.igetter.features.fetcher;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import lab.yahami.igetter.AppHost;
import lab.yahami.igetter.database.model.igmodel.IG_3_Graphql;
import lab.yahami.igetter.database.model.profile_model.IGProfileJsonObj;
import lab.yahami.igetter.features.profile_api.GetProfileApi;
import lab.yahami.igetter.features.profile_api.GetProfileApiImpl;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

/** The page fetchers over HTTP: one interactor fetching several pages in turn, and the profile API. */
@RunWith(RobolectricTestRunner.class)
public class FetchUrlInteractorTest {

    /** "image url | owner" of the result, or "error ..." */
    private static String fetch(FetchUrlInteractor interactor, MockWebServer server, String page) throws Exception {
        // Queues one response. The server hands out queued responses in order, so each call
        // consumes exactly the page it enqueued.
        server.enqueue(new MockResponse().setBody(page));
        // A one-element array lets the anonymous listener store a result that this method can read
        // after the callback.
        final String[] got = {null};
        interactor.fetchUrl(server.url("/p/x/").toString(), new IFetchUrlInteractor.OnFetchListener() {
            @Override public void onGetResult(IG_3_Graphql g) {
                got[0] = g.getMedia().getImageUrl() + " | " + (g.getMedia().getOwner() == null ? null : g.getMedia().getOwner().getUsername());
            }
            @Override public void onGetError(String msg) { got[0] = "error " + msg; }
        });
        // Waits until a callback has run or the limit has passed. On timeout got[0] is still null,
        // and null is returned.
        waitFor(got);
        return got[0];
    }

    private static void waitFor(Object[] got) throws InterruptedException {
        // Polls at most 500 times with a 10 ms sleep, about 5 s in all, idling the main looper
        // each time so callbacks posted to it are delivered.
        for (int i = 0; i < 500 && got[0] == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Wraps the given entry_data JSON in a window._sharedData assignment inside a script tag.
     */
    private static String sharedData(String entryData) {
        return "<html><script type=\"text/javascript\">window._sharedData = {\"entry_data\":" + entryData + "};</script></html>";
    }

    @Test
    public void eachPageIsParsedAfreshWhateverTheFetchBefore() throws Exception {
        AppHost.startProviders(); // Firebase, for the crash reports of the parse failures
        MockWebServer server = new MockWebServer();
        server.start();
        // The same interactor serves all three fetches below.
        FetchUrlInteractor interactor = new FetchUrlInteractor();

        // no shared data: the raw HTML search takes the first image link of the line
        assertEquals("http://h/a.jpg | null", fetch(interactor, server,
                "<html>\"display_src\": \"http://h/a.jpg\", \"thumbnail_src\": \"http://h/b.jpg\"</html>"));
        // a post page after it gives its own media and owner
        assertEquals("http://h/p.jpg | ann", fetch(interactor, server, sharedData("{\"PostPage\":[{\"graphql\":"
                + "{\"shortcode_media\":{\"id\":\"1\",\"display_url\":\"http://h/p.jpg\",\"owner\":{\"username\":\"ann\"}}}}]}")));
        // a profile page is no post: nothing is found
        assertEquals("error " + FetcherError.ERR_103_RESOURCE_NOT_FOUND, fetch(interactor, server,
                sharedData("{\"ProfilePage\":[{\"graphql\":{\"user\":{\"username\":\"ann\"}}}]}")));
        server.shutdown();
    }

    @Test
    public void profileThatCannotBeReachedIsReportedAsAnError() throws Exception {
        MockWebServer server = new MockWebServer();
        server.start();
        // The URL is taken before the shutdown, so the request goes to a port with no server and
        // the HTTP call fails.
        String url = server.url("/ann/").toString();
        server.shutdown();
        final String[] got = {null};
        new GetProfileApiImpl().getProfile(url, new GetProfileApi.OnIgProfileListener() {
            @Override public void onGetResult(IGProfileJsonObj profile) { got[0] = "result"; }
            @Override public void onGetError(String err) { got[0] = err; }
        });
        waitFor(got);
        // The failure arrives through onGetError as the string form of ERR_100_HTTP_FAIL.
        assertEquals(FetcherError.ERR_100_HTTP_FAIL.toString(), got[0]);
    }
}
