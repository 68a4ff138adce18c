/*
 * Drives the Download tab of HomeActivity, reached through SplashActivity as at launch, against
 * post pages and media served by a MockWebServer. The fragment loads each post URL into its
 * WebView, and render plays the renderer's part. It fetches that URL itself, fires onPageFinished,
 * reads the javascript: URL the fragment then loads to learn the bridge name, and calls that
 * bridge's processHTML with the page. The tests then read the post list, the History table and
 * tab, the URL queue spinner, and the WebView and FAB state. Helpers reach rows by adapter
 * position and find shown text views by walking the view tree.
 */
package lab.yahami.igetter.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import lab.yahami.igetter.AppHost;
import lab.yahami.igetter.R;
import lab.yahami.igetter.activities.HomeActivity;
import lab.yahami.igetter.activities.SplashActivity;
import lab.yahami.igetter.adapter.post_viewholder.PostViewHolder;
import lab.yahami.igetter.database.model.history.HistoryData;
import lab.yahami.igetter.database.model.igmodel.IG_4_ShortcodeMedia;
import lab.yahami.igetter.database.model.igmodel.IG_5_Owner;
import lab.yahami.igetter.database.provider.MediaContract;
import lab.yahami.igetter.views.spinner.QueueSpinnerAdapter;
import lab.yahami.utils.SharedPref;

/**
 * Fetching a post in the Download tab of the real app (SplashActivity, then HomeActivity). The post
 * pages and their media are on a local server; the test plays only the WebView's renderer: it
 * reads the URL the fragment loaded, finishes the page, and hands the page's HTML to the bridge
 * the fragment registered, as the injected script does.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadFetchTest {
    /**
     * One server per test instance. setUp starts it and tearDown shuts it down.
     */
    private final MockWebServer server = new MockWebServer();
    /**
     * Post pages keyed by request path. The dispatcher reads this map when requests arrive, and
     * every entry is put in setUp before any request is made.
     */
    private final Map<String, String> pages = new HashMap<>();
    private ActivityController<HomeActivity> controller;
    private HomeActivity home;

    @Before
    public void setUp() throws Exception {
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                // Any path not in pages gets the body media, including the photos, videos and
                // profile pictures under /m/.
                String page = pages.get(request.getPath());
                return page != null ? new MockResponse().setBody(page)
                        : new MockResponse().setBody("media"); // photos and videos
            }
        });
        server.start();
        // Base URL for every media link in the pages, so those requests also reach this server.
        String m = server.url("/m/").toString();
        // Owner JSON shared by the video page and, with bob replaced by cat, by the carousel page.
        String owner = "\"owner\":{\"id\":\"2\",\"username\":\"bob\",\"profile_pic_url\":\"" + m + "bob.jpg\"}";
        // Photo post in the items form: one item with id 100_1, a user object and a single image
        // candidate.
        pages.put("/p/photo/", page("window._sharedData = {\"entry_data\":{\"PostPage\":[{\"items\":[{\"id\":\"100_1\","
                + "\"user\":{\"pk\":1,\"username\":\"ann\",\"profile_pic_url\":\"" + m + "ann.jpg\"},"
                + "\"image_versions2\":{\"candidates\":[{\"url\":\"" + m + "photo.jpg\",\"width\":1080,\"height\":1080}]}}]}]}};"));
        // Video post in the graphql shortcode_media form, with is_video set and both video_url and
        // display_url.
        pages.put("/p/video/", page("window._sharedData = {\"entry_data\":{\"PostPage\":[{\"graphql\":{\"shortcode_media\":{"
                + "\"id\":\"200\",\"is_video\":true,\"video_url\":\"" + m + "video.mp4\",\"display_url\":\"" + m + "video.jpg\","
                + owner + "}}}]}};"));
        // Carousel post delivered through window.__additionalDataLoaded rather than _sharedData.
        // It has parent 300 and two children: 301, a photo, and 302, a video.
        pages.put("/p/carousel/", page("window.__additionalDataLoaded('/p/carousel/',{\"graphql\":{\"shortcode_media\":{"
                + "\"id\":\"300\",\"is_video\":false,\"display_url\":\"" + m + "c0.jpg\"," + owner.replace("bob", "cat") + ","
                + "\"edge_sidecar_to_children\":{\"edges\":["
                + "{\"node\":{\"id\":\"301\",\"is_video\":false,\"display_url\":\"" + m + "c1.jpg\"}},"
                + "{\"node\":{\"id\":\"302\",\"is_video\":true,\"display_url\":\"" + m + "c2.jpg\",\"video_url\":\"" + m + "c2.mp4\"}}"
                + "]}}}});"));
        // A page with no script at all, as shown for a post that needs a login.
        pages.put("/p/private/", "<html><body><form>Log in to see this post</form></body></html>");

        // the app's start: the launcher's SplashActivity, its 500 ms, then HomeActivity
        Application app = AppHost.startProviders();
        SharedPref.getInstance(app).setAlreadySyncOldData(true);
        Robolectric.buildActivity(SplashActivity.class).setup();
        // 510 ms carries the looper past the splash's 500 ms delay, so the HomeActivity intent has
        // already been started.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(510));
        Intent next = shadowOf(app).getNextStartedActivity();
        controller = Robolectric.buildActivity(HomeActivity.class, next).setup();
        home = controller.get();
        idle();
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    public static String page(String script) {
        return "<html><head><script type=\"text/javascript\">" + script + "</script></head><body></body></html>";
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private RecyclerView posts() {
        return home.findViewById(R.id.posts_recycler_view);
    }

    /**
     * Scrolls first because findViewHolderForAdapterPosition returns null for a position with no
     * bound view. The assertion turns a missing row into a clear failure.
     */
    private View row(int position) {
        RecyclerView list = posts();
        list.scrollToPosition(position);
        idle();
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        assertNotNull("no row " + position, holder);
        return holder.itemView;
    }

    /** Types the URL into the Download tab's URL row and presses its search button. */
    private void search(String url) {
        View header = row(0);
        ((EditText) header.findViewById(R.id.edit_text_url)).setText(url);
        header.findViewById(R.id.fab_fetch_url).performClick();
        idle();
    }

    /** The renderer's part: load the page the WebView was given, finish it, run the injected script. */
    public static void render(HomeActivity home, String expectedUrl) throws Exception {
        WebView web = home.findViewById(R.id.webview);
        String url = shadowOf(web).getLastLoadedUrl();
        assertEquals(expectedUrl, url);
        // Robolectric's WebView does not fetch pages, so the HTML is requested here with a
        // separate OkHttpClient.
        String html = new OkHttpClient().newCall(new Request.Builder().url(url).build()).execute().body().string();
        // On page finish the fragment's WebViewClient is expected to load a javascript: URL, which
        // the next line reads back.
        shadowOf(web).getWebViewClient().onPageFinished(web, url);
        String script = shadowOf(web).getLastLoadedUrl();
        // Captures the name in window.<name>.processHTML( so that the bridge can be looked up
        // under it. A script without that call fails the assertion.
        Matcher call = Pattern.compile("^javascript:.*window\\.(\\w+)\\.processHTML\\(").matcher(script);
        assertTrue("injected: " + script, call.find());
        Object bridge = shadowOf(web).getJavascriptInterface(call.group(1));
        assertNotNull("no bridge named " + call.group(1), bridge);
        Method processHtml = bridge.getClass().getMethod("processHTML", String.class);
        // The method must carry @JavascriptInterface, because a real WebView exposes only
        // annotated methods to page scripts.
        assertTrue(processHtml.isAnnotationPresent(JavascriptInterface.class));
        // Lets the reflective call through even when the bridge class itself is not public.
        processHtml.setAccessible(true);
        processHtml.invoke(bridge, html);
        idle();
    }

    /** The shown text view (a snackbar's message or action too) with this text, or null. */
    private static View shown(View view, String text) {
        // Matches only visible TextViews with exactly this text. The search is depth-first, so the
        // first match in child order wins.
        if (view.isShown() && view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = shown(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    private boolean shows(String text) {
        // Searches from the decor view, so snackbars and views outside the fragment are found as
        // well.
        return shown(home.getWindow().getDecorView(), text) != null;
    }

    private void assertRow(int position, String username, String videoUrl) {
        View row = row(position);
        assertEquals(username, ((TextView) row.findViewById(R.id.text_user_name)).getText().toString());
        // The play icon is shown only on video rows, and the row's VideoView then holds that
        // video's URI.
        assertEquals(videoUrl != null ? View.VISIBLE : View.GONE, row.findViewById(R.id.image_action_play).getVisibility());
        if (videoUrl != null) {
            assertEquals(videoUrl, shadowOf((VideoView) row.findViewById(R.id.video_to_download)).getVideoURIString());
        }
    }

    @Test
    public void photoVideoAndCarouselPostsBecomeRowsAndHistoryEntries() throws Exception {
        String photo = server.url("/p/photo/").toString();
        String video = server.url("/p/video/").toString();
        String carousel = server.url("/p/carousel/").toString();
        String m = server.url("/m/").toString();

        // Each search loads the post URL into the WebView, and render then completes the page.
        search(photo);
        render(home, photo);
        search(video);
        render(home, video);
        // the carousel link is copied in another app: the tab fetches it on return (allowed domain)
        SharedPref.getInstance(home).setCopiedPastAllowanceDomains(server.getHostName());
        ClipboardManager clipboard = (ClipboardManager) home.getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(ClipData.newPlainText("", carousel));
        // Pause followed by resume acts as the return from another app. On resume the tab reads
        // the clipboard and loads the allowed link.
        controller.pause().resume();
        idle();
        render(home, carousel);

        // newest first: the carousel's two children, the video, the photo
        assertEquals(5, posts().getAdapter().getItemCount());
        // Five items in all: the URL row at 0 plus four media rows, because the carousel adds its
        // two children and not its parent.
        assertRow(1, "cat", null);
        assertRow(2, "cat", m + "c2.mp4");
        assertRow(3, "bob", m + "video.mp4");
        assertRow(4, "ann", null);
        // Fetching the copied link leaves the clipboard unchanged.
        assertEquals(carousel, clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        // the same link again only scrolls to its rows
        search(carousel);
        // Searching a link already in the list adds no rows.
        assertEquals(5, posts().getAdapter().getItemCount());

        // pull to refresh empties the list down to the URL row; Undo brings the rows back
        SwipeRefreshLayout swipe = (SwipeRefreshLayout) posts().getParent();
        // SwipeRefreshLayout does not expose its refresh listener, so the listener is read by
        // reflection and called as a pull would call it.
        Field pull = SwipeRefreshLayout.class.getDeclaredField("mListener");
        pull.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) pull.get(swipe)).onRefresh();
        idle();
        // After the refresh only the URL row is left. Undo is found by its label anywhere in the
        // window and restores the four media rows in their earlier order.
        assertEquals(1, posts().getAdapter().getItemCount());
        shown(home.getWindow().getDecorView(), home.getString(R.string.action_undo)).performClick();
        idle();
        assertEquals(5, posts().getAdapter().getItemCount());
        assertRow(3, "bob", m + "video.mp4");

        // history: one stored entry per media, one History tab entry per post
        Map<String, String> stored = new HashMap<>();
        try (Cursor c = home.getContentResolver().query(MediaContract.TblHistory.CONTENT_URI, null, null, null, null)) {
            while (c.moveToNext()) {
                stored.put(c.getString(c.getColumnIndex("post_id")),
                        c.getString(c.getColumnIndex("post_url")) + " " + c.getString(c.getColumnIndex("metadata")));
            }
        }
        // Four stored rows keyed by post_id: 100_1, 200, 301 and 302, with no row for the carousel
        // parent 300. Each value is post_url, a space and then the metadata, so startsWith checks
        // the post URL and contains checks the media URL.
        assertEquals(stored.keySet().toString(), 4, stored.size());
        assertTrue(stored.get("100_1"), stored.get("100_1").startsWith(photo) && stored.get("100_1").contains(m + "photo.jpg"));
        assertTrue(stored.get("200"), stored.get("200").startsWith(video) && stored.get("200").contains(m + "video.mp4"));
        assertTrue(stored.get("301"), stored.get("301").startsWith(carousel) && stored.get("301").contains(m + "c1.jpg"));
        assertTrue(stored.get("302"), stored.get("302").startsWith(carousel) && stored.get("302").contains(m + "c2.mp4"));
        RecyclerView history = home.findViewById(R.id.recycler_view);
        // The History tab fills asynchronously. Polls up to 400 times at 10 ms until it shows
        // three entries, one per fetched post.
        for (int i = 0; i < 400 && history.getAdapter().getItemCount() != 3; i++) {
            Thread.sleep(10);
            idle();
        }
        assertEquals(3, history.getAdapter().getItemCount());
    }

    @Test
    public void rowWhoseVideoWasPlayedShowsThePreviewOfThePostBoundToItNext() {
        RecyclerView list = posts();
        // Creates a holder of the type the adapter gives position 1, the first post row below the
        // URL row, without any RecyclerView binding it.
        PostViewHolder holder = (PostViewHolder) list.getAdapter().createViewHolder(list, list.getAdapter().getItemViewType(1));
        String m = server.url("/m/").toString();
        holder.bindView(new HistoryData(m, new IG_4_ShortcodeMedia("1", true, m + "v.mp4", new IG_5_Owner("ann"))));
        // Starts playback on the bound video post, then rebinds the same holder to a photo post as
        // recycling would. The photo's preview image must be visible again.
        holder.itemView.findViewById(R.id.image_action_play).performClick();
        holder.bindView(new HistoryData(m, new IG_4_ShortcodeMedia("2", false, null, new IG_5_Owner("bob"))));
        assertEquals(View.VISIBLE, holder.itemView.findViewById(R.id.image_to_download).getVisibility());
    }

    @Test
    public void queuedLinksArePickedRemovedAndCleared() {
        String a = server.url("/p/photo/").toString();
        String b = server.url("/p/video/").toString();
        String c = server.url("/p/carousel/").toString();
        SharedPref pref = SharedPref.getInstance(home);
        pref.setCopiedPastAllowanceDomains(server.getHostName());
        pref.addUrlToList(a);
        pref.addUrlToList(b);
        pref.addUrlToList(c);
        controller.pause().resume();
        idle();
        assertEquals(View.VISIBLE, row(0).findViewById(R.id.layoutUrlQueue).getVisibility());
        // The spinner's first entry is the Clear All item, followed by the three links in the
        // order they were added.
        assertEquals(4, queue().getCount()); // "< Clear All >" and the three links

        // remove the second link (row options), then pick the first: its post is loaded
        queueRow(2).performLongClick();
        // Drop-down row 2 is link b, and its long click opens the options dialog. The negative
        // button there is the one that removes the link.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        // Row 1 is link a, and picking it loads a into the WebView.
        queueRow(1).performClick();
        idle();
        assertEquals(a, shadowOf((WebView) home.findViewById(R.id.webview)).getLastLoadedUrl());

        // back in the app the queue is read again: the removed link stays away, the picked one is ticked
        controller.pause().resume();
        idle();
        // On resume the queue is read again and holds Clear All, a and c, so c now sits at index
        // 2.
        assertEquals(3, queue().getCount());
        assertEquals(c, ((Map<?, ?>) queue().getItem(2)).get("Url"));
        // Index 0 of the stored list is a, marked Checked when it was picked.
        assertEquals(Boolean.TRUE, pref.getListQueueUrl().get(0).get("Checked"));

        // "< Clear All >", confirmed
        queueRow(0).performClick();
        // The positive button confirms Clear All. With no link left, the queue layout is hidden.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(View.GONE, row(0).findViewById(R.id.layoutUrlQueue).getVisibility());
        assertTrue(pref.getListQueueUrl().isEmpty());
    }

    private QueueSpinnerAdapter queue() {
        return (QueueSpinnerAdapter) ((Spinner) row(0).findViewById(R.id.spinnerUrlQueue)).getAdapter();
    }

    /** A row of the queue's drop-down list, as the open spinner shows it. */
    private View queueRow(int position) {
        Spinner spinner = row(0).findViewById(R.id.spinnerUrlQueue);
        // Builds the drop-down view straight from the adapter, because the spinner's popup is
        // never opened here.
        return ((QueueSpinnerAdapter) spinner.getAdapter()).getDropDownView(position, null, spinner);
    }

    @Test
    public void pageThatDoesNotParseShowsTheLoginWebViewWhichTheFabCloses() throws Exception {
        String url = server.url("/p/private/").toString();
        search(url);
        render(home, url);

        WebView web = home.findViewById(R.id.webview);
        FloatingActionButton fab = home.findViewById(R.id.fab);
        // A page that yields no post shows the WebView for logging in, the login message and the
        // close icon on the FAB, and adds no row.
        assertEquals(View.VISIBLE, web.getVisibility());
        assertTrue(shows(home.getString(R.string.login_toast_1_times)));
        assertEquals(R.drawable.ic_fab_close, shadowOf(fab.getDrawable()).getCreatedFromResId());
        assertEquals(1, posts().getAdapter().getItemCount());

        // The FAB hides the WebView again and switches back to the ic_fab_instagram icon.
        fab.performClick();
        idle();
        assertEquals(View.GONE, web.getVisibility());
        assertEquals(R.drawable.ic_fab_instagram, shadowOf(fab.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void emptyFieldWithOtherTextCopiedShowsTheHintAndOffersToFetchIt() {
        ClipboardManager clipboard = (ClipboardManager) home.getSystemService(Context.CLIPBOARD_SERVICE);
        // Copied text that is not a link. The field is empty, so the URL row offers Paste.
        clipboard.setPrimaryClip(ClipData.newPlainText("", "see you at five"));
        View header = row(0);
        EditText field = header.findViewById(R.id.edit_text_url);
        assertEquals("", field.getText().toString());
        header.findViewById(R.id.button_paste_url).performClick();
        idle();

        // Paste neither fills the field nor loads anything. The field shows the hint as its error,
        // and a message offers the copied text with a fetch-anyway action, while the WebView has
        // loaded no URL.
        assertEquals(home.getString(R.string.hint_paste_to_fetch), String.valueOf(field.getError()));
        assertTrue(shows("see you at five"));
        assertTrue(shows(home.getString(R.string.action_fetch_anyway)));
        assertNull(shadowOf((WebView) home.findViewById(R.id.webview)).getLastLoadedUrl());
    }
}
