/*
 * Stacks settings rows vertically under a header that stays hidden until text is set. Each add
 * method builds a row, hands it to add(), and returns it so that the caller can update it later.
 * add() gives every row a click handler that reports the row id to the group's click listener.
 * Checkbox rows also report checkbox taps to their own OnMenuItemListener, separately from row
 * taps.
 */
package com.widget.settingpage;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A group of settings rows under a header. A tap on a row goes to the OnMenuItemClickListener
 * with the row's id; a tap on a row's checkbox goes to that row's OnMenuItemListener.
 */
public class MenuGroupLayout extends LinearLayout {

	/** A checkbox row was changed by the user. */
	public interface OnMenuItemListener {
		void onItemChanged(int itemID, boolean checked);
	}

	private final TextView headerView;
	private OnMenuItemClickListener clickListener;

	public MenuGroupLayout(Context context) {
		this(context, null);
	}

	public MenuGroupLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		headerView = new TextView(context);
		headerView.setTypeface(Typeface.DEFAULT_BOLD);
		headerView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
		headerView.setTextColor(Color.rgb(0xE6, 0x51, 0x00));
		int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12,
				getResources().getDisplayMetrics());
		headerView.setPadding(padding, padding, padding, padding / 2);
		// The header takes no space until settHeaderText makes it visible.
		headerView.setVisibility(GONE);
		addView(headerView);
	}

	public void settHeaderText(String text) {
		headerView.setText(text);
		headerView.setVisibility(VISIBLE);
	}

	public void setOnMenuItemClick(OnMenuItemClickListener listener) {
		this.clickListener = listener;
	}

	public MenuItem addCheckBoxItem(int id, String title, String description, boolean checked,
			boolean divider, OnMenuItemListener listener) {
		// The listener receives checkbox changes, while taps elsewhere on the row go to the
		// group's click listener set by setOnMenuItemClick.
		return add(new CheckBoxMenuItem(getContext(), id, title, description, checked, divider, listener));
	}

	public MenuItem addLabelItem(int id, String title, String description, String value, boolean divider) {
		return add(new LabelMenuItem(getContext(), id, title, description, value, divider));
	}

	public MenuItem addIconItem(int id, String title, int icon, boolean divider) {
		// The empty description makes MenuItem hide the description line, so only the title shows
		// next to the icon.
		return add(new MenuItem(getContext(), id, title, "", icon, divider));
	}

	private MenuItem add(final MenuItem item) {
		item.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The listener is read at tap time, so it may be set before or after rows are
				// added. With none set, taps are ignored.
				if (clickListener != null) {
					clickListener.onMenuItemClick(item.getItemId());
				}
			}
		});
		addView(item, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		return item;
	}
}
