package lab.yahami.igetter.mvp.history;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import lab.yahami.igetter.database.model.history.HistoryData;
import lab.yahami.igetter.database.model.igmodel.IG_4_ShortcodeMedia;
import lab.yahami.igetter.database.model.igmodel.IG_5_Owner;

/** A post added to history comes back from the table with the media it was fetched with. */
@RunWith(RobolectricTestRunner.class)
public class HistoryPresenterImplTest {

    @Test
    @SuppressWarnings("unchecked")
    public void addedPostIsReadBackWithItsMedia() {
        List<List<HistoryData>> loaded = new ArrayList<>();
        HistoryContract.View view = (HistoryContract.View) Proxy.newProxyInstance(
                HistoryContract.View.class.getClassLoader(), new Class<?>[]{HistoryContract.View.class},
                (proxy, method, args) -> {
                    if (method.getName().equals("onLoadListSuccess")) {
                        loaded.add((List<HistoryData>) args[0]);
                    }
                    return null;
                });
        Context context = RuntimeEnvironment.getApplication();
        HistoryPresenterImpl presenter = new HistoryPresenterImpl(view);

        IG_4_ShortcodeMedia video = new IG_4_ShortcodeMedia("555", true, "http://h/v.mp4",
                new IG_5_Owner("42", "alice", "Alice A", "http://h/pic.jpg"));
        video.setImageUrlManually("http://h/v.jpg");
        presenter.addNewPost(context, new HistoryData("https://www.instagram.com/p/abc/", video));
        IG_4_ShortcodeMedia image = new IG_4_ShortcodeMedia();
        image.setId("556");
        image.setIsVideo(false);
        image.setImageUrl("http://h/i.jpg");
        presenter.addNewPost(context, new HistoryData("https://www.instagram.com/p/def/", image));

        presenter.loadHistoryList(context);

        assertEquals(1, loaded.size());
        List<HistoryData> list = loaded.get(0);
        assertEquals(2, list.size());
        HistoryData first = list.get(0).getInstaMedia().getId().equals("555") ? list.get(0) : list.get(1);
        HistoryData second = first == list.get(0) ? list.get(1) : list.get(0);
        IG_4_ShortcodeMedia back = first.getInstaMedia();
        assertEquals("https://www.instagram.com/p/abc/", first.getPostUrl());
        assertTrue(back.isVideo());
        assertEquals("http://h/v.mp4", back.getVideoUrl());
        assertEquals("http://h/v.jpg", back.getImageUrl());
        assertNotNull(back.getOwner());
        assertEquals("alice", back.getOwner().getUsername());
        assertEquals("http://h/pic.jpg", back.getOwner().getProfilePicUrl());
        assertEquals("556", second.getInstaMedia().getId());
        assertFalse(second.getInstaMedia().isVideo());
        assertEquals("http://h/i.jpg", second.getInstaMedia().getImageUrl());
    }
}
