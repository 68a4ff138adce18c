package lab.yahami.igetter.features.javascriptfetching;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import lab.yahami.igetter.database.model.igmodel.IG_3_Graphql;
import lab.yahami.igetter.database.model.igmodel.IG_4_ShortcodeMedia;
import lab.yahami.igetter.database.model.igmodel.sidecar_multiple.IG_7_Node;
import lab.yahami.igetter.support.firebase.remoteconfig.model.FilterPattern;

/** A post page's JSON, cut out by each kind of filter pattern, becomes the media shown as rows. */
@RunWith(RobolectricTestRunner.class)
public class MediaFetchersTest {

    private static final String OWNER =
            "\"owner\":{\"id\":\"42\",\"username\":\"alice\",\"full_name\":\"Alice A\",\"profile_pic_url\":\"http://h/pic.jpg\"}";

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
    public void sharedDataGivesTheVideoPostWithOwnerAndSize() {
        String html = page("window._sharedData = {\"entry_data\":{\"PostPage\":[{\"graphql\":{\"shortcode_media\":{"
                + "\"id\":\"111\",\"is_video\":true,\"video_url\":\"http://h/v.mp4\",\"display_url\":\"http://h/v.jpg\","
                + "\"dimensions\":{\"width\":640,\"height\":800}," + OWNER + "}}}]}};");

        IG_3_Graphql graphql = MediaFetchers.parseSharedDataForGraphql(html,
                pattern("window\\._sharedData = (.*?);</script>", FilterPattern.SHARED_DATA));

        IG_4_ShortcodeMedia media = graphql.getMedia();
        assertEquals("111", media.getId());
        assertTrue(media.isVideo());
        assertEquals("http://h/v.mp4", media.getVideoUrl());
        assertEquals("http://h/v.jpg", media.getImageUrl());
        assertEquals("alice", media.getOwner().getUsername());
        assertEquals("Alice A", media.getOwner().getFullName());
        assertEquals("http://h/pic.jpg", media.getOwner().getProfilePicUrl());
        assertEquals(640, media.getDimensions().getWidth());
        assertEquals(800, media.getDimensions().getHeight());
    }

    @Test
    public void additionalDataGivesTheSidecarChildren() {
        String html = page("window.__additionalDataLoaded('/p/abc/',{\"graphql\":{\"shortcode_media\":{"
                + "\"id\":\"200\",\"is_video\":false,\"display_url\":\"http://h/0.jpg\"," + OWNER + ","
                + "\"edge_sidecar_to_children\":{\"edges\":["
                + "{\"node\":{\"id\":\"201\",\"is_video\":false,\"display_url\":\"http://h/1.jpg\"}},"
                + "{\"node\":{\"id\":\"202\",\"is_video\":true,\"display_url\":\"http://h/2.jpg\",\"video_url\":\"http://h/2.mp4\"}}]}}}});");

        IG_3_Graphql graphql = MediaFetchers.parseAdditionalDataForGraphql(html,
                pattern("window\\.__additionalDataLoaded\\('[^']*',(.*?)\\);</script>", FilterPattern.ADDITIONAL_DATA));

        List<?> edges = graphql.getMedia().getEdgeSidecarToChildren().getEdges();
        assertEquals(2, edges.size());
        IG_7_Node first = graphql.getMedia().getEdgeSidecarToChildren().getEdges().get(0).getNode();
        IG_7_Node second = graphql.getMedia().getEdgeSidecarToChildren().getEdges().get(1).getNode();
        assertEquals("201", first.getId());
        assertFalse(first.isVideo());
        assertEquals("http://h/1.jpg", first.getImageUrl());
        assertEquals("202", second.getId());
        assertTrue(second.isVideo());
        assertEquals("http://h/2.mp4", second.getVideoUrl());
        assertEquals("alice", graphql.getMedia().getOwner().getUsername());
    }

    @Test
    public void sharedDataV2CarouselGivesOneMediaPerChildEachWithItsOwnId() {
        String candidates = "\"image_versions2\":{\"candidates\":[{\"url\":\"http://h/%s.jpg\",\"width\":1080,\"height\":1080}]}";
        String html = page("window._sharedData = {\"entry_data\":{\"PostPage\":[{\"items\":[{\"id\":\"300_9\","
                + "\"user\":{\"pk\":42,\"username\":\"alice\",\"full_name\":\"Alice A\",\"profile_pic_url\":\"http://h/pic.jpg\"},"
                + "\"carousel_media\":["
                + "{\"id\":\"301_9\"," + String.format(candidates, "a") + "},"
                + "{\"id\":\"302_9\"," + String.format(candidates, "b") + "},"
                + "{\"id\":\"303_9\",\"video_versions\":[{\"id\":\"v303\",\"url\":\"http://h/c.mp4\"}]," + String.format(candidates, "c") + "}"
                + "]}]}]}};");

        List<IG_4_ShortcodeMedia> list = MediaFetchers.parseSharedDataV2(html,
                pattern("window\\._sharedData = (.*?);</script>", FilterPattern.SHARED_DATA_V2));

        assertEquals(3, list.size());
        assertEquals("301_9", list.get(0).getId());
        assertEquals("302_9", list.get(1).getId());
        assertFalse(list.get(0).isVideo());
        assertEquals("http://h/a.jpg", list.get(0).getImageUrl());
        assertEquals("http://h/b.jpg", list.get(1).getImageUrl());
        assertTrue(list.get(2).isVideo());
        assertEquals("http://h/c.mp4", list.get(2).getVideoUrl());
        assertEquals("http://h/c.jpg", list.get(2).getImageUrl());
        assertEquals("alice", list.get(1).getOwner().getUsername());
        assertEquals("http://h/pic.jpg", list.get(1).getOwner().getProfilePicUrl());
    }
}
