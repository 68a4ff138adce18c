/*
 * Turns touches on an ImageView into single-tap and double-tap callbacks. Every constructor runs
 * init, which installs a touch listener. That listener feeds each event to a GestureDetector,
 * whose TapGestureListener forwards the taps to the registered OnTapImageViewListener.
 */
package com.zaldetia.imageview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

public class TapImageView extends ImageView {

	private Context context;
	private GestureDetector gestureDetector;
	private TapGestureListener gestureListener;
	private OnTapImageViewListener tapListener;

	public TapImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	public TapImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public TapImageView(Context context) {
		super(context);
		init(context);
	}

	@SuppressLint({ "ClickableViewAccessibility", "NewApi" })
	private void init(Context context) {
		super.setClickable(true);
		this.context = context;
		gestureListener = new TapGestureListener();
		// A null handler makes the detector run its tap timers on the calling thread's looper.
		gestureDetector = new GestureDetector(this.context, gestureListener,null, true);
		
		this.setOnTouchListener(new OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				gestureDetector.onTouchEvent(event);
				invalidate();
				// Returning true consumes every touch event, so the detector sees the whole
				// gesture.
				return true;
			}
		});
	}

	public void setOnTapImageViewListener(
			OnTapImageViewListener tapListener) {
		this.tapListener	= tapListener;
	}

	public class TapGestureListener extends
			GestureDetector.SimpleOnGestureListener {

		@Override
		public boolean onDoubleTap(MotionEvent e) {
			if(tapListener!=null){
				tapListener.onDoubleTap2();
			}
			return true;
		}

		/**
		 * Fires only after the double-tap timeout passes with no second tap, so a double tap never
		 * also reports a single tap.
		 */
		@Override
		public boolean onSingleTapConfirmed(MotionEvent e) {
			if(tapListener!=null){
				tapListener.onSingleTap();
			}
			return true;
		}
		
		@Override
		public void onLongPress(MotionEvent e) {
			super.onLongPress(e);

		}

	}

	public static interface OnTapImageViewListener {
		
		void onSingleTap();
		void onDoubleTap2();
	
	}
}
