/*
 * Plays a video file or stream on an inflated SurfaceView, with a VideoController overlay for the
 * playback buttons. initView must run first, because it creates the surface, the player and the
 * controller and stores the context that the other methods use. setVideoPath or setVideoStreamPath
 * then starts asynchronous preparation, and onPrepared sizes the surface, hands the controller its
 * playbackControl adapter, starts looping playback and hides the progress bar. The one mediaPlayer
 * field is shared by every listener and control method; stop, error and surface destruction
 * release it and set it to null, and a later set*Path call creates a new one.
 */
package com.google.saplayer.widget;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.google.saplayer.AppResources.LayoutIds;
import com.google.saplayer.AppResources.ViewIds;

import java.io.IOException;

public class StandAloneVideoView extends LinearLayout {

	private Context context;
	private MediaPlayer mediaPlayer;
	private SurfaceView surfaceView;
	private ProgressBar progressBar;
	private SurfaceHolder surfaceHolder;
	private int width = 0;
	private int height = 0;
	private PlaybackCallback callback;
	private VideoController controller;
	private boolean square = false;
	private boolean saveEnabled = false;

	/**
	 * Attaches the player to the surface once it exists. When the surface goes away, the reference
	 * to the SurfaceView is dropped and the player is released, so playback does not outlive its
	 * surface, and the null checks in setVideoSize and onPrepared skip the layout work.
	 */
	SurfaceHolder.Callback surfaceCallback = new SurfaceHolder.Callback() {

		@Override
		public void surfaceChanged(SurfaceHolder holder, int format, int width,
				int height) {

		}

		@Override
		public void surfaceCreated(SurfaceHolder holder) {
			if (null != mediaPlayer) {
				mediaPlayer.setDisplay(holder);
			}
		}

		@Override
		public void surfaceDestroyed(SurfaceHolder holder) {
			surfaceView = null;
			releasePlayer(true);
		}
	};

	public StandAloneVideoView(Context context) {
		super(context);
	}

	public StandAloneVideoView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Inflates the layout into this view and returns the inflated root. In square mode the surface
	 * gets a size from computeWidth; because width is still 0 unless setVideoSize ran first, that
	 * size comes from the screen. Square mode casts context to Activity. The player is created
	 * here so that surfaceCreated can attach the display.
	 */
	public View initView(Context context,boolean square) {
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(LayoutIds.standalone_videoview, this);
		
		surfaceView = (SurfaceView) view.findViewById(ViewIds.videoSurface);
		if(square){
			this.square = square;
			int squaresize = computeWidth(context);
			FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(squaresize, squaresize);
			surfaceView.setLayoutParams(params);
		}
		surfaceHolder = surfaceView.getHolder();

		surfaceHolder.addCallback(surfaceCallback);
		surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		mediaPlayer = new MediaPlayer();
		controller = new VideoController(context);

		this.context = context;
		progressBar = (ProgressBar) view.findViewById(ViewIds.progressBar1);
		
		Log.e("standaloneplayer", ""+view);

		return view;
	}

	/**
	 * Reset and release free the native player. Setting the field to null is what the null checks
	 * elsewhere rely on, and it lets setVideoPath or setVideoStreamPath build a fresh player. A
	 * second call does nothing.
	 */
	private void releasePlayer(boolean canRelease) {
		if (null != mediaPlayer) {
			mediaPlayer.reset();
			mediaPlayer.release();
			mediaPlayer = null;
		}
	}

	/**
	 * Returns the stored width when it is positive. Otherwise it returns the shorter screen side,
	 * less 48 px in landscape: a 1080x1920 portrait screen gives 1080, and a 1920x1080 landscape
	 * screen gives 1032.
	 */
	private int computeWidth(Context context){
		int squaresize = width;
		if(width > 0){
			squaresize = width;
		}else{
			DisplayMetrics dm = new DisplayMetrics();
			((Activity) context).getWindowManager().getDefaultDisplay()
					.getMetrics(dm);

			int screenHeight = dm.heightPixels;
			int screenWidth = dm.widthPixels;
			Log.e("standaloneplayer", ""+screenWidth+":"+screenHeight );

			if(screenWidth < screenHeight){
				squaresize = screenWidth;
			}else{
				squaresize = screenHeight-48;
			}
		}
		return squaresize;
	}
	
	
	/**
	 * Makes each dimension at least the screen size and stores it in the width and height fields,
	 * which computeWidth reads later. On a 1080x1920 screen, a width of 0 becomes 1080, while 2000
	 * stays 2000.
	 */
	private void setVideoSize(Context context,int width, int height) {
		DisplayMetrics dm = new DisplayMetrics();

		((Activity) context).getWindowManager().getDefaultDisplay()
				.getMetrics(dm);

		int screenHeight = dm.heightPixels;
		int screenWidth = dm.widthPixels;
		
		this.width = width < screenWidth ? screenWidth : width;
		this.height = height < screenHeight ? screenHeight : height;

		if (surfaceView != null) {

			FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
					this.width, this.height);
			surfaceView.setLayoutParams(params);
		}
	}

	@Deprecated
	private void setFullScreenSize(Context context) {
		// With 0 for both sizes, each dimension takes the full screen size.
		setVideoSize(context,0, 0);
	}

	/**
	 * Pauses the controller as well as the player, so the overlay can reflect the paused state.
	 */
	public void pause() {

		if (null != mediaPlayer) {
			mediaPlayer.pause();
		}

		if (null != controller) {
			controller.onPause();
		}

	}

	public void play() {

		if (null != mediaPlayer) {
			mediaPlayer.start();
		}

	}

	public void setExitButtonEnable(boolean enableExit){
		if(controller!=null){
			controller.setExitButtonEnable(enableExit);
		}
	}
	
	public void setVideoPath(final String videoPath) {
		try {
			if (mediaPlayer == null)
				mediaPlayer = new MediaPlayer();

			mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			mediaPlayer.setDataSource(context,
					Uri.parse("file://" + videoPath));
			mediaPlayer.setOnPreparedListener(preparedListener);
			mediaPlayer.setOnCompletionListener(completionListener);
			mediaPlayer.setOnErrorListener(errorListener);
			mediaPlayer.setLooping(true);
			mediaPlayer.prepareAsync();

		} catch (IllegalArgumentException e) {
			e.printStackTrace();
			errorListener.onError(mediaPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
		} catch (SecurityException e) {
			e.printStackTrace();
			errorListener.onError(mediaPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
		} catch (IllegalStateException e) {
			e.printStackTrace();
			errorListener.onError(mediaPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
		} catch (IOException e) {
			e.printStackTrace();
			errorListener.onError(mediaPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
		}
	}

	/**
	 * Passes the string to Uri.parse unchanged, so the string must already be a complete URI. The
	 * rest of the setup and error handling matches setVideoPath.
	 */
	public void setVideoStreamPath(final String videoPath) {
		try {
			if (mediaPlayer == null)
				mediaPlayer = new MediaPlayer();

			mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			mediaPlayer.setDataSource(context, Uri.parse(videoPath));
			mediaPlayer.setOnPreparedListener(preparedListener);
			mediaPlayer.setOnCompletionListener(completionListener);
			mediaPlayer.setOnErrorListener(errorListener);
			mediaPlayer.setLooping(true);
			mediaPlayer.prepareAsync();

		} catch (IllegalArgumentException e) {
			e.printStackTrace();
			errorListener.onError(mediaPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
		} catch (SecurityException e) {
			e.printStackTrace();
			errorListener.onError(mediaPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
		} catch (IllegalStateException e) {
			e.printStackTrace();
			errorListener.onError(mediaPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
		} catch (IOException e) {
			e.printStackTrace();
			errorListener.onError(mediaPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
		}
	}

	/**
	 * Runs for player errors and is also called directly from the catch blocks in the set*Path
	 * methods. Returning true marks the error as handled, so MediaPlayer does not then call the
	 * completion listener.
	 */
	private MediaPlayer.OnErrorListener errorListener = new MediaPlayer.OnErrorListener() {

		@Override
		public boolean onError(MediaPlayer mp, int what, int extra) {
			mediaPlayer.stop();
			releasePlayer(true);

			Toast.makeText(context, "Player cannot play intput video",
					Toast.LENGTH_LONG).show();

			if (null != callback) {
				callback.onStop();
			}

			return true;
		}
	};

	/**
	 * Shows the controls again when playback reaches the end.
	 */
	private MediaPlayer.OnCompletionListener completionListener = new MediaPlayer.OnCompletionListener() {

		@Override
		public void onCompletion(MediaPlayer mp) {
			if (null != controller) {
				controller.show();
			}
		}
	};

	private MediaPlayer.OnPreparedListener preparedListener = new MediaPlayer.OnPreparedListener() {

		@Override
		public void onPrepared(MediaPlayer mp) {

			// Fit the surface to the screen while keeping the video's aspect ratio
			if(!square){
				if (null != surfaceView) {
					float videoWidth = mp.getVideoWidth();
					float videoHeight = mp.getVideoHeight();
					float videoProportion = videoWidth / videoHeight;
		
					int screenWidth = ((Activity) context).getWindowManager()
							.getDefaultDisplay().getWidth();
					int screenHeight = ((Activity) context).getWindowManager()
							.getDefaultDisplay().getHeight();
		
					android.view.ViewGroup.LayoutParams lp = surfaceView
							.getLayoutParams();
		
					// Compares the video aspect ratio with the screen's. With a 1920x1080 video
					// (ratio 1.778) on a 1080x1920 screen (ratio 0.5625), the video is relatively
					// wider, so the width is 1080 and the height is 1080 / 1.778 = 607. Otherwise
					// the height fills the screen and the width follows the ratio.
					if (videoProportion > (float) screenWidth / screenHeight) {
						lp.width = screenWidth;
						lp.height = (int) (screenWidth / videoProportion);
					} else {
						lp.width = (int) (videoProportion * screenHeight);
						lp.height = screenHeight;
					}
		
					surfaceView.setLayoutParams(lp);
				}
			}
			
			// The controller is given its control adapter and its anchor container before show(),
			// and only then is the progress bar hidden.
			controller.setMediaPlayer(playbackControl);
			controller
					.setAnchorView((FrameLayout) findViewById(ViewIds.videoSurfaceContainer),square);
			mediaPlayer.start();
			controller.show();
			progressBar.setVisibility(View.GONE);
			
			// saveEnabled is read only here, so setEnableSaveButton takes effect only if it is
			// called before preparation finishes.
			if(saveEnabled){
				controller.setSaveButtonEnable(true);
			}

		}
	};

	/**
	 * The adapter through which the controller drives the player. When the player is null, it
	 * reports position 0, duration -1 and not playing. Both stop paths release the player, and
	 * they notify the callback only if a player still existed.
	 */
	private VideoController.PlaybackControl playbackControl = new VideoController.PlaybackControl() {
		@Override
		public boolean canPause() {
			return true;
		}

		@Override
		public boolean canSeekBackward() {
			return true;
		}

		@Override
		public boolean canSeekForward() {
			return true;
		}

		@Override
		public int getBufferPercentage() {
			return 0;
		}

		@Override
		public int getCurrentPosition() {
			return mediaPlayer == null ? 0 : mediaPlayer.getCurrentPosition();
		}

		@Override
		public int getDuration() {
			return mediaPlayer == null ? -1 : mediaPlayer.getDuration();
		}

		@Override
		public boolean isPlaying() {
			return mediaPlayer == null ? false : mediaPlayer.isPlaying();
		}

		@Override
		public void pause() {
			if (mediaPlayer != null)
				mediaPlayer.pause();
			else
				Log.e("standaloneplayer", "pause|mMediaPlayer null");

		}

		@Override
		public void seekTo(int position) {
			if (mediaPlayer != null) {
				mediaPlayer.seekTo(position);
			}
		}

		@Override
		public void start() {
			if (mediaPlayer != null) {
				mediaPlayer.start();
			} else
				Log.e("standaloneplayer", "start|mMediaPlayer null");
		}

		@Override
		public void stop() {
			if (mediaPlayer != null) {
				mediaPlayer.stop();
				releasePlayer(true);

				if (null != callback) {
					callback.onStop();
				}
			}
		}

		@Override
		public void stopWithMessage(int position) {
			if (mediaPlayer != null) {
				mediaPlayer.stop();
				releasePlayer(true);

				if (null != callback) {
					// The callback always receives an empty message from this path.
					callback.onStopWithMessage("");
				}

			}
		}

		@Override
		public void setLooping(boolean looping) {

			if (mediaPlayer != null) {
				mediaPlayer.setLooping(looping);
			}
		}
	};

	/**
	 * Any touch shows the controls. Returning false leaves the gesture unconsumed, so this view
	 * gets no further events from that gesture.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent motionEvent) {
		controller.show();
		return false;
	}

	public void setEnableSaveButton(boolean enabled){
		this.saveEnabled = enabled;
	}
	
	
	public void setCallbackAction(PlaybackCallback callback) {
		this.callback = callback;
	}

	/**
	 * onStop is called after a stop or a playback error, and onStopWithMessage is called from
	 * stopWithMessage.
	 */
	public static interface PlaybackCallback {
		void onStop();

		void onStopWithMessage(String message);
	}

}
