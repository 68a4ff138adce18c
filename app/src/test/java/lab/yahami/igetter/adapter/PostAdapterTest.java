package lab.yahami.igetter.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import lab.yahami.igetter.R;
import lab.yahami.igetter.adapter.post_viewholder.PostViewHolder;
import lab.yahami.igetter.adapter.post_viewholder.UrlViewHolder;
import lab.yahami.igetter.database.model.history.HistoryData;
import lab.yahami.igetter.database.model.igmodel.IG_4_ShortcodeMedia;
import lab.yahami.igetter.database.model.igmodel.IG_5_Owner;

/** The Download tab's list: URL header first, then post rows whose download state follows the percent payload. */
@RunWith(RobolectricTestRunner.class)
public class PostAdapterTest {

    @Test
    public void percentPayloadShowsProgressAndErrorBringsBackTheSaveButton() {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        List<HistoryData> items = new ArrayList<>();
        items.add(new HistoryData());
        items.add(new HistoryData("https://www.instagram.com/p/abc/",
                new IG_4_ShortcodeMedia("1", true, "file:///none.mp4", new IG_5_Owner("alice"))));
        RecyclerView list = new RecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        PostAdapter adapter = new PostAdapter(items);
        list.setAdapter(adapter);
        activity.setContentView(list);
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(list.findViewHolderForAdapterPosition(0) instanceof UrlViewHolder);
        RecyclerView.ViewHolder row = list.findViewHolderForAdapterPosition(1);
        assertTrue(row instanceof PostViewHolder);
        View item = row.itemView;
        assertEquals("alice", ((TextView) item.findViewById(R.id.text_user_name)).getText().toString());
        assertEquals(View.VISIBLE, item.findViewById(R.id.image_action_play).getVisibility());

        items.get(1).setDownloadProgress(42);
        adapter.notifyItemChanged(1, 42);
        shadowOf(Looper.getMainLooper()).idle();
        item = list.findViewHolderForAdapterPosition(1).itemView;
        assertEquals("42%", ((TextView) item.findViewById(R.id.download_percent_speed)).getText().toString());
        assertEquals(42, ((ProgressBar) item.findViewById(R.id.download_progress_bar_horizontal)).getProgress());
        assertEquals(View.GONE, item.findViewById(R.id.image_action_download).getVisibility());

        adapter.notifyItemChanged(1, -1);
        shadowOf(Looper.getMainLooper()).idle();
        item = list.findViewHolderForAdapterPosition(1).itemView;
        assertEquals(View.GONE, item.findViewById(R.id.download_percent_speed).getVisibility());
        assertEquals(View.VISIBLE, item.findViewById(R.id.image_action_download).getVisibility());
    }
}
