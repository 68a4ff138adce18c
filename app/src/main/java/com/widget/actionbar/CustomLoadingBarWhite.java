/*
 * A spinner view that inflates its layout into itself and at once starts the rotate_center
 * animation on the layout's image. It therefore spins from construction on, whether it is shown or
 * hidden.
 */
package com.widget.actionbar;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.custom.actionbar.R;

public class CustomLoadingBarWhite extends LinearLayout {

	private Context context;
	private View contentView;

	public CustomLoadingBarWhite(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public CustomLoadingBarWhite(Context context) {
		super(context);
		init(context);
	}

	private void init(Context context) {
		this.context = context;
		
		LayoutInflater layoutInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflating with this as root attaches the layout and returns this view, so the lookup
		// below searches this layout.
		contentView = layoutInflater.inflate(
				R.layout.view_custom_loading_bar_white, this);
		
		// false lets each added animation keep its own interpolator.
		AnimationSet animationSet = new AnimationSet(false);
		Animation rotation = AnimationUtils.loadAnimation(context, R.anim.rotate_center);
        animationSet.addAnimation(rotation);
        
        ((ImageView) contentView.findViewById(R.id.ivCustomLoadingBar)).startAnimation(animationSet);
	}
}
