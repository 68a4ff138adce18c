/*
 * Calls MediaFetchers.parseSharedDataV2 directly on an HTML page built in the test. It uses a
 * FilterPattern whose regex captures the JSON assigned to window._sharedData. The page holds one
 * PostPage item with three carousel children, two images and a video. Each child must become its
 * own media in page order, with its own id and URLs and the parent item's user as owner.
 */
package lab.yahami.igetter.features.javascriptfetching;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.google.gson.Gson;

import java.util.List;

import lab.yahami.igetter.database.model.igmodel.IG_4_ShortcodeMedia;
import lab.yahami.igetter.support.firebase.remoteconfig.model.FilterPattern;

/** A v2 post page's carousel JSON, cut out by its filter pattern, becomes one media per child. */
@RunWith(RobolectricTestRunner.class)
public class MediaFetchersTest {

    /**
     * Builds a filter pattern from the regex, the parser class name and match id 1. The regex used
     * below has exactly one capturing group, around the JSON.
     */
    private static FilterPattern pattern(String regex, String className) {
        FilterPattern p = new FilterPattern();
        p.setPattern(regex);
        p.setClassName(className);
        p.setMatchId(1);
        return p;
    }

    private static String page(String script) {
        return "<html><head><script type=\"text/javascript\">" + script + "</script></head><body></body></html>";
    }

    @Test
    public void sharedDataV2CarouselGivesOneMediaPerChildEachWithItsOwnId() {
        String candidates = "\"image_versions2\":{\"candidates\":[{\"url\":\"http://h/%s.jpg\",\"width\":1080,\"height\":1080}]}";
        String html = page("window._sharedData = {\"entry_data\":{\"PostPage\":[{\"items\":[{\"id\":\"300_9\","
                + "\"user\":{\"pk\":1234567890,\"username\":\"alice\",\"full_name\":\"Alice A\",\"profile_pic_url\":\"http://h/pic.jpg\"},"
                + "\"carousel_media\":["
                + "{\"id\":\"301_9\"," + String.format(candidates, "a") + "},"
                + "{\"id\":\"302_9\"," + String.format(candidates, "b") + "},"
                + "{\"id\":\"303_9\",\"video_versions\":[{\"id\":\"v303\",\"url\":\"http://h/c.mp4\"}]," + String.format(candidates, "c") + "}"
                + "]}]}]}};");

        // The lazy (.*?) stops at the first ;</script>, so the capture ends with the closing
        // braces of the _sharedData object and leaves out the semicolon.
        List<IG_4_ShortcodeMedia> list = MediaFetchers.parseSharedDataV2(html,
                pattern("window\\._sharedData = (.*?);</script>", FilterPattern.SHARED_DATA_V2));

        assertEquals(3, list.size());
        assertEquals("301_9", list.get(0).getId());
        assertEquals("302_9", list.get(1).getId());
        assertFalse(list.get(0).isVideo());
        assertEquals("http://h/a.jpg", list.get(0).getImageUrl());
        assertEquals("http://h/b.jpg", list.get(1).getImageUrl());
        // Only the third child has video_versions. It gets the video URL and also an image URL
        // from its candidates.
        assertTrue(list.get(2).isVideo());
        assertEquals("http://h/c.mp4", list.get(2).getVideoUrl());
        assertEquals("http://h/c.jpg", list.get(2).getImageUrl());
        // The children carry no user of their own, so the owner data comes from the parent item's
        // user object.
        assertEquals("alice", list.get(1).getOwner().getUsername());
        // the owner's id is kept whole, as it is stored with the media
        assertTrue(new Gson().toJson(list.get(1).getOwner()).contains("\"id\":\"1234567890\""));
        assertEquals("http://h/pic.jpg", list.get(1).getOwner().getProfilePicUrl());
    }
}
