/*
 * Lays a control bar over a video surface and drives playback only through a PlaybackControl.
 * setAnchorView places the bar in its container, and setMediaPlayer binds the player; show() does
 * nothing until setAnchorView has run. Each show() posts two tasks on a main-thread handler: one
 * that refreshes the seek bar and time, and one that hides the bar after three seconds. The seek
 * bar works on a 0 to 1000 scale of the duration. A dragging flag keeps the periodic refresh from
 * moving the thumb while the user holds it.
 */
package com.google.saplayer.widget;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.Locale;

/**
 * Control bar laid over the player's surface: play/pause, seek bar with time, loop on/off, save and
 * exit. It drives the player only through {@link PlaybackControl}; it is shown for a few seconds on
 * each {@link #show()} and hides itself afterwards.
 */
public class VideoController extends FrameLayout {

	/** What the bar needs from the player it controls. */
	public interface PlaybackControl {
		boolean canPause();

		boolean canSeekBackward();

		boolean canSeekForward();

		int getBufferPercentage();

		int getCurrentPosition();

		int getDuration();

		boolean isPlaying();

		void pause();

		void seekTo(int position);

		void start();

		/** Stops and closes the player. */
		void stop();

		/** Stops the player and hands the host a message; the position is where it stopped. */
		void stopWithMessage(int position);

		void setLooping(boolean looping);
	}

	/**
	 * Delay before hideTask runs; each show() cancels the pending one and starts this delay again.
	 */
	private static final int SHOW_TIMEOUT_MS = 3000;
	private static final int PROGRESS_INTERVAL_MS = 500;

	private PlaybackControl control;
	private FrameLayout anchor;
	private final ImageButton playButton;
	private final ImageButton loopButton;
	private final ImageButton saveButton;
	private final ImageButton exitButton;
	private final SeekBar seekBar;
	private final TextView timeText;
	/** The player starts looping (StandAloneVideoView.setVideoPath). */
	private boolean looping = true;
	/**
	 * True between the start and end of a seek-bar touch, so that updateProgress leaves the thumb
	 * where the finger put it.
	 */
	private boolean dragging = false;
	/**
	 * Bound to the main looper, so every posted task touches the views on the UI thread.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());

	private final Runnable hideTask = new Runnable() {
		@Override
		public void run() {
			hide();
		}
	};

	/**
	 * Reposts itself only while the bar is visible and the player is playing. When paused, it runs
	 * once and stops until the next show().
	 */
	private final Runnable progressTask = new Runnable() {
		@Override
		public void run() {
			updateProgress();
			if (isShowing() && control != null && control.isPlaying()) {
				handler.postDelayed(this, PROGRESS_INTERVAL_MS);
			}
		}
	};

	public VideoController(Context context) {
		super(context);
		LinearLayout bar = new LinearLayout(context);
		bar.setOrientation(LinearLayout.HORIZONTAL);
		bar.setGravity(Gravity.CENTER_VERTICAL);
		bar.setBackgroundColor(Color.argb(0xB0, 0, 0, 0));

		playButton = button(context, android.R.drawable.ic_media_pause);
		playButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				togglePlay();
			}
		});
		bar.addView(playButton);

		seekBar = new SeekBar(context);
		// Progress is in thousandths of the duration, the same scale that updateProgress and
		// onProgressChanged convert to and from.
		seekBar.setMax(1000);
		seekBar.setOnSeekBarChangeListener(seekListener);
		bar.addView(seekBar, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));

		timeText = new TextView(context);
		timeText.setTextColor(Color.WHITE);
		timeText.setPadding(8, 0, 8, 0);
		bar.addView(timeText);

		loopButton = button(context, android.R.drawable.ic_menu_rotate);
		loopButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				looping = !looping;
				if (control != null) {
					control.setLooping(looping);
				}
				updateLoopButton();
				show();
			}
		});
		bar.addView(loopButton);

		saveButton = button(context, android.R.drawable.ic_menu_save);
		saveButton.setVisibility(View.GONE);
		saveButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (control != null) {
					control.stopWithMessage(control.getCurrentPosition());
				}
			}
		});
		bar.addView(saveButton);

		exitButton = button(context, android.R.drawable.ic_menu_close_clear_cancel);
		exitButton.setVisibility(View.GONE);
		exitButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (control != null) {
					control.stop();
				}
			}
		});
		bar.addView(exitButton);

		addView(bar, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		updateLoopButton();
		// Starts hidden, so isShowing() is false until the first show().
		setVisibility(View.GONE);
	}

	private static ImageButton button(Context context, int icon) {
		ImageButton button = new ImageButton(context);
		button.setImageResource(icon);
		button.setBackgroundColor(Color.TRANSPARENT);
		return button;
	}

	public void setMediaPlayer(PlaybackControl playbackControl) {
		control = playbackControl;
		updatePlayButton();
	}

	/**
	 * Puts the bar at the bottom of the given container. With square true the bar is as wide as
	 * the square surface (the container's first child), else as wide as the container.
	 */
	public void setAnchorView(FrameLayout anchorView, boolean square) {
		// A view that already has a parent cannot be added to another one (addView throws), so the
		// bar is detached first. This makes repeated calls safe.
		if (getParent() instanceof ViewGroup) {
			((ViewGroup) getParent()).removeView(this);
		}
		anchor = anchorView;
		int width = ViewGroup.LayoutParams.MATCH_PARENT;
		// With square set and a first child 600 px wide, the bar is 600 px wide. MATCH_PARENT and
		// WRAP_CONTENT are negative, so they fail the check and the bar keeps MATCH_PARENT.
		if (square && anchorView.getChildCount() > 0
				&& anchorView.getChildAt(0).getLayoutParams() != null
				&& anchorView.getChildAt(0).getLayoutParams().width > 0) {
			width = anchorView.getChildAt(0).getLayoutParams().width;
		}
		anchorView.addView(this, new FrameLayout.LayoutParams(width,
				ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));
	}

	public void setExitButtonEnable(boolean enabled) {
		exitButton.setVisibility(enabled ? View.VISIBLE : View.GONE);
	}

	public void setSaveButtonEnable(boolean enabled) {
		saveButton.setVisibility(enabled ? View.VISIBLE : View.GONE);
	}

	/** Shows the bar (once it has a container) and hides it again after a few seconds. */
	public void show() {
		// Without a container the bar would have nowhere to appear, so nothing is made visible or
		// posted.
		if (anchor == null) {
			return;
		}
		setVisibility(View.VISIBLE);
		updatePlayButton();
		// Removing before posting keeps at most one progressTask queued, so repeated show() calls
		// do not stack refresh loops.
		handler.removeCallbacks(progressTask);
		handler.post(progressTask);
		handler.removeCallbacks(hideTask);
		handler.postDelayed(hideTask, SHOW_TIMEOUT_MS);
	}

	public void hide() {
		handler.removeCallbacks(hideTask);
		handler.removeCallbacks(progressTask);
		setVisibility(View.GONE);
	}

	public boolean isShowing() {
		return getVisibility() == View.VISIBLE;
	}

	/** The host was paused (and paused the player): stop updating and show the paused state. */
	public void onPause() {
		// Cancels both tasks but leaves the bar visible, so it stays on screen showing the paused
		// state until hide() is called.
		handler.removeCallbacks(progressTask);
		handler.removeCallbacks(hideTask);
		updatePlayButton();
	}

	private void togglePlay() {
		if (control == null) {
			return;
		}
		// If the player plays but cannot pause, nothing changes, though the bar is still shown
		// again.
		if (control.isPlaying()) {
			if (control.canPause()) {
				control.pause();
			}
		} else {
			control.start();
		}
		show();
	}

	private void updatePlayButton() {
		boolean playing = control != null && control.isPlaying();
		playButton.setImageResource(playing ? android.R.drawable.ic_media_pause
				: android.R.drawable.ic_media_play);
	}

	private void updateLoopButton() {
		loopButton.setAlpha(looping ? 1f : 0.4f);
	}

	private void updateProgress() {
		if (control == null || dragging) {
			return;
		}
		int position = control.getCurrentPosition();
		int duration = control.getDuration();
		if (duration > 0) {
			// The multiplication is done in long because 1000 times a position over about 35
			// minutes would overflow an int. For example, 45000 of 90000 ms gives 500.
			seekBar.setProgress((int) (1000L * position / duration));
		}
		// The buffer percentage (0 to 100) times 10 matches the 0 to 1000 scale, so 40% gives 400.
		seekBar.setSecondaryProgress(control.getBufferPercentage() * 10);
		// A negative (unknown) duration is shown as 0:00 rather than a negative time.
		timeText.setText(formatTime(position) + " / " + formatTime(Math.max(duration, 0)));
	}

	private static String formatTime(int millis) {
		// The value is truncated to whole seconds, and minutes are not wrapped into hours: 125000
		// ms gives "2:05", and 3725 s gives "62:05".
		int seconds = millis / 1000;
		return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
	}

	private final SeekBar.OnSeekBarChangeListener seekListener = new SeekBar.OnSeekBarChangeListener() {
		@Override
		public void onStartTrackingTouch(SeekBar bar) {
			dragging = true;
			handler.removeCallbacks(hideTask);
		}

		@Override
		public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
			// setProgress from updateProgress arrives with fromUser false, so only user moves
			// seek. This avoids a seek-refresh loop.
			if (!fromUser || control == null) {
				return;
			}
			int duration = control.getDuration();
			if (duration <= 0) {
				return;
			}
			// This is the inverse of updateProgress: progress 250 with a duration of 200000 ms
			// gives target 50000.
			int target = (int) ((long) duration * progress / 1000L);
			int position = control.getCurrentPosition();
			// A target equal to the current position never seeks, and each direction is allowed
			// only if the player permits it. The time text updates only when a seek is made.
			if ((target < position && control.canSeekBackward())
					|| (target > position && control.canSeekForward())) {
				control.seekTo(target);
				timeText.setText(formatTime(target) + " / " + formatTime(duration));
			}
		}

		@Override
		public void onStopTrackingTouch(SeekBar bar) {
			// show() restarts the hide timer that onStartTrackingTouch cancelled, and resumes the
			// progress refresh.
			dragging = false;
			show();
		}
	};
}
