/*
 * Tests StandAlonePlayerActivity with Robolectric's ShadowMediaPlayer in place of real decoding,
 * so playback follows the media info and exceptions the test registers. The first test follows a
 * path from ActivityUtils.openExoPlayer to the started intent, then to a playing player with its
 * controller shown. The second makes the shadow throw for a file path and for a stream URL, and
 * checks that the activity and the view each report the failure.
 */
package hami.instavideodownloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;

import com.google.saplayer.widget.StandAloneVideoView;
import com.google.saplayer.widget.VideoController;
import com.instadownloader.instagetter.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import lab.yahami.igetter.utils.ActivityUtils;

/** The Storage tab's "play video": ActivityUtils.openExoPlayer starts this player with the path. */
@RunWith(RobolectricTestRunner.class)
public class StandAlonePlayerActivityTest {

    @Test
    public void playsTheFileNamedByTheEncodedExtra() throws Exception {
        // The name holds a space, a plus and a percent sign, which all change under URL encoding,
        // so the file is found only if the path survives the extra as written.
        File video = new File(Environment.getExternalStorageDirectory(), "InstaDownloader/my clip+1%.mp4");
        assertTrue(video.getParentFile().mkdirs());
        try (FileOutputStream out = new FileOutputStream(video)) {
            // A few bytes are enough: the content is never decoded, and the shadow's media info
            // decides the duration.
            out.write(new byte[]{0, 0, 0, 24});
        }
        // Every data source gets a 4000 ms duration and no preparation delay, so prepare completes
        // at once.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(4000, 0));
        final List<MediaPlayer> players = new ArrayList<>();
        // The create listener records each MediaPlayer that is built; the last one recorded is the
        // one the player uses.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));

        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        ActivityUtils.openExoPlayer(host, video.getAbsolutePath());
        // The intent that openExoPlayer started is read back and must name
        // StandAlonePlayerActivity, and it is then used as is to build the player.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(StandAlonePlayerActivity.class.getName(), started.getComponent().getClassName());

        StandAlonePlayerActivity player = Robolectric.buildActivity(StandAlonePlayerActivity.class, started)
                .setup().get();
        // Idling runs the posted prepare and start callbacks, so playback has begun before the
        // checks.
        shadowOf(Looper.getMainLooper()).idle();

        MediaPlayer mediaPlayer = players.get(players.size() - 1);
        assertTrue(mediaPlayer.isPlaying());
        // The progress bar is gone once playback has started.
        assertEquals(View.GONE, player.findViewById(R.id.progressBar1).getVisibility());
        FrameLayout container = player.findViewById(R.id.videoSurfaceContainer);
        // The controller is the last child of the surface container, after the surface.
        View controller = container.getChildAt(container.getChildCount() - 1);
        assertTrue(controller instanceof VideoController);
        assertEquals(View.VISIBLE, controller.getVisibility());
        assertNotNull(player.findViewById(R.id.videoSurface));
    }

    @Test
    public void aPathThePlayerCannotOpenIsReported() throws Exception {
        File video = new File(Environment.getExternalStorageDirectory(), "unreadable.mp4");
        assertTrue(video.createNewFile());
        ShadowMediaPlayer.addException(DataSource.toDataSource(RuntimeEnvironment.getApplication(),
                Uri.parse("file://" + video.getAbsolutePath())), new IOException("unreadable"));
        StandAlonePlayerActivity player = Robolectric.buildActivity(StandAlonePlayerActivity.class,
                new Intent().putExtra("video_url", video.getAbsolutePath())).setup().get();
        // On the failure the activity shows this toast text and finishes itself.
        assertEquals("Player cannot play intput video", ShadowToast.getTextOfLatestToast());
        assertTrue(player.isFinishing());

        // a stream the same: the view's owner hears of it
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        Uri stream = Uri.parse("http://127.0.0.1:9/clip.mp4");
        // The exception is registered for this stream URI, so setDataSource throws before any
        // connection to the address is made.
        ShadowMediaPlayer.addException(DataSource.toDataSource(host, stream), new IOException("unreachable"));
        StandAloneVideoView view = new StandAloneVideoView(host);
        view.initView(host, false);
        final boolean[] stopped = {false};
        view.setCallbackAction(new StandAloneVideoView.PlaybackCallback() {
            @Override public void onStop() { stopped[0] = true; }
            @Override public void onStopWithMessage(String message) { }
        });
        // The callback has not fired before a path is set.
        assertFalse(stopped[0]);
        view.setVideoStreamPath(stream.toString());
        // The failure reaches onStop within setVideoStreamPath itself, with no looper idle in
        // between.
        assertTrue(stopped[0]);
    }
}
