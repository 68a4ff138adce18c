/*
 * Plays a local video full screen; its URL-encoded path arrives in the video_url extra. onCreate
 * only checks the extra and leaves with an error toast when it is missing or empty. The first
 * onResume decodes the path, checks that the file exists and starts playback, while later resumes
 * continue a video that onPause paused.
 */
package hami.instavideodownloader;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.google.saplayer.widget.StandAloneVideoView;
import com.instadownloader.instagetter.R;

import hami.util.FileUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

public class StandAlonePlayerActivity extends Activity {

	private boolean wasPaused = false;
	private StandAloneVideoView videoView;
	private String videoUrl;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_stand_alone_player);

		Intent intent = getIntent();
		if (intent != null) {
			videoUrl = intent.getStringExtra("video_url");
			// A usable path returns early; playback waits for onResume, where the layout's video
			// view is set up.
			if (videoUrl != null && !"".equals(videoUrl)) {
				return;
			}
		} 

		Toast.makeText(this, "Error 500, not able to start player",
				Toast.LENGTH_LONG).show();
		onBackPressed();
		
	}
	
	private void startPlayback(String url) {
		videoView = (StandAloneVideoView) findViewById(R.id.customVideoView1);
		videoView.initView(this, true);
		videoView.setExitButtonEnable(true);
		videoView.setCallbackAction(new StandAloneVideoView.PlaybackCallback() {

			@Override
			public void onStopWithMessage(String message) {

			}

			@Override
			public void onStop() {
				// is called when closed
				StandAlonePlayerActivity.this.onBackPressed();
			}
		});
		videoView.setVideoPath(url);
	}
	
	@Override
	protected void onPause() {
		if (videoView != null) {
			videoView.pause();
			wasPaused = true;
		}
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// wasPaused is set only when onPause found a video view, so this branch never calls play
		// on an unset view.
		if (wasPaused) {
			videoView.play();
			wasPaused = false;
		} else {
			if (videoUrl != null && !"".equals(videoUrl)) {
				try {
					// Decoded once here, overwriting videoUrl; later resumes take the wasPaused
					// branch instead.
					videoUrl = URLDecoder.decode(videoUrl, "utf-8");
					if (FileUtils.exists(videoUrl)) {
						startPlayback(videoUrl);
					} else {
						Toast.makeText(this, "File not found",
								Toast.LENGTH_SHORT).show();
						finish();
					}
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
					Toast.makeText(this, "Error decode file path",
							Toast.LENGTH_LONG).show();
					finish();
				}
			}

		}
	}
}
