/*
 * A custom action bar layout that inflates its own bar view and hides the optional parts (logo,
 * home background, back marker, title, progress spinner) until a setter asks for them. It also
 * hosts a row of action buttons. Callers hand in ActionItem objects, and each one is stored as the
 * tag of the view made for it. This class is the one click listener for those views: it reads the
 * tag back and forwards the click. Action positions are indexes into the actions container, so
 * they shift when an item is inserted before them.
 */
package com.widget.actionbar;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.custom.actionbar.R;

public class CustomActionBar extends RelativeLayout implements View.OnClickListener {
	private ImageButton menuButton;
	private TextView titleView;
	private LinearLayout actionsContainer;
	private LayoutInflater inflater;
	private RelativeLayout actionBarView;
	private RelativeLayout homeBackground;
	private ImageView logoView;
	private CustomLoadingBarWhite progressBar;
	private View backView;

	public CustomActionBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs);
	}

	/**
	 * Supplies the icon and click behaviour for the menu button or for one action button; the view
	 * passed to onClick is the clicked view whose tag holds this item.
	 */
	public static interface ActionItem {
		public int getIconResId();

		public void onClick(View view);
	}

	@Override
	public void onClick(View v) {
		// A view with no ActionItem tag, or a null tag, falls through and does nothing.
		Object tag = v.getTag();
		if (tag instanceof ActionItem)
			((ActionItem) tag).onClick(v);
	}

	private void init(Context context, AttributeSet attrs) {
		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// The layout is inflated with no parent, so layout_ attributes on its root are not applied
		// before it is added to this layout.
		actionBarView = (RelativeLayout) inflater.inflate(
				R.layout.actionbar, null);
		this.addView(actionBarView);

		logoView = (ImageView) actionBarView
				.findViewById(R.id.actionbar_home_logo);
		logoView.setVisibility(View.GONE);

		homeBackground = (RelativeLayout) actionBarView
				.findViewById(R.id.actionbar_home_bg);
		homeBackground.setVisibility(View.GONE);

		menuButton = (ImageButton) actionBarView
				.findViewById(R.id.actionbar_home_btn);
		menuButton.setVisibility(View.VISIBLE);

		backView = actionBarView.findViewById(R.id.actionbar_home_is_back);
		backView.setVisibility(View.GONE);

		titleView = (TextView) actionBarView
				.findViewById(R.id.actionbar_title);
		titleView.setVisibility(View.GONE);

		actionsContainer = (LinearLayout) actionBarView
				.findViewById(R.id.actionbar_actions);
		actionsContainer.setVisibility(View.VISIBLE);

		progressBar = (CustomLoadingBarWhite) actionBarView
				.findViewById(R.id.actionbar_progress);
		progressBar.setVisibility(View.GONE);
	}
	
	public void setColorBacground(int resourceColorBackground)
	{
		if(actionBarView != null)
			actionBarView
			.findViewById(R.id.actionbar_background)
			.setBackgroundColor(this.getResources().getColor(resourceColorBackground));
	}

	public void setMenuAction(ActionItem menuAction) {
		menuButton.setOnClickListener(this);
		menuButton.setTag(menuAction);
		menuButton.setImageResource(menuAction.getIconResId());

		// The home background only becomes visible once a menu action exists; nothing here hides
		// it again.
		homeBackground.setVisibility(View.VISIBLE);
	}

	public void setDisplayMenuButtonEnabled(boolean enabled) {
		menuButton.setVisibility(enabled ? View.VISIBLE : View.GONE);
	}

	public void setLogo(int drawable) {
		logoView.setImageResource(drawable);
		logoView.setVisibility(View.VISIBLE);
	}
	
	public void setDisplayHomeBackEnabled(boolean enabled) {
		backView.setVisibility(enabled ? View.VISIBLE : View.GONE);
	}

	public void setTitle(CharSequence title) {
		titleView.setText(title);
		titleView.setVisibility(View.VISIBLE);
	}

	public void setTitle(int resId) {
		titleView.setText(resId);
		titleView.setVisibility(View.VISIBLE);
	}

	public void setProgressBarVisibility(int visibility) {
		progressBar.setVisibility(visibility);
	}

	public int getProgressBarVisibility() {
		return progressBar.getVisibility();
	}

	public void setOnTitleClickListener(View.OnClickListener onClickListener) {
		titleView.setOnClickListener(onClickListener);
	}

	public void addAction(ActionItem action) {
		// Appending uses the current child count as the index; with 2 actions, the new one goes to
		// index 2.
		insertAction(action, getActionCount());
	}

	public int getActionCount() {
		return actionsContainer.getChildCount();
	}

	public void insertAction(ActionItem action, int index) {
		actionsContainer.addView(createActionView(action), index);
	}

	private View createActionView(ActionItem action) {
		// Inflating against the container with attachToRoot false gives the view the container's
		// layout params without adding it; insertAction adds it. The tag and listener go on the
		// item's root view, not on the inner button.
		View actionItem = inflater.inflate(
				R.layout.actionbar_item,
				actionsContainer, false);

		ImageButton actionButton = (ImageButton) actionItem
				.findViewById(R.id.actionbar_item);
		actionButton.setImageResource(action.getIconResId());

		actionItem.setTag(action);
		actionItem.setOnClickListener(this);

		return actionItem;
	}

	public void setActionVisibility(int position, int visibility) {
		// Out-of-range positions are ignored rather than thrown.
		if (position >= 0
				&& position < actionsContainer.getChildCount()) {
			actionsContainer.getChildAt(position).setVisibility(
					visibility);
		}
	}
	
	public void setActionIcon(int position, int iconRes) {
		if (position >= 0) {
			// The child itself is cast, so the item layout's root must be the ImageButton.
			ImageButton actionButton = (ImageButton) actionsContainer.getChildAt(position);
			actionButton.setImageResource(iconRes);
		}
	}
}
