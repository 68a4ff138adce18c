/*
 * Builds one settings row as a vertical layout: a horizontal row holding an optional icon and a
 * title/description column, followed by an optional divider line. Subclasses add their controls to
 * row after this constructor runs, so those controls sit at the end of the row. The text column's
 * weight gives it whatever width the icon and those controls leave.
 */
package com.widget.settingpage;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * One row of a MenuGroupLayout: optional icon, title and description, room for a control at the
 * end, and a divider line below.
 */
public class MenuItem extends LinearLayout {

	private final int itemId;
	protected final LinearLayout row;
	protected final TextView titleView;
	protected final TextView descriptionView;

	public MenuItem(Context context, int itemId, String title, String description, int icon, boolean divider) {
		super(context);
		this.itemId = itemId;
		setOrientation(VERTICAL);

		row = new LinearLayout(context);
		row.setOrientation(HORIZONTAL);
		row.setGravity(Gravity.CENTER_VERTICAL);
		int padding = dp(12);
		row.setPadding(padding, padding, padding, padding);

		// An icon of 0 means no icon, and no space is reserved for it.
		if (icon != 0) {
			ImageView iconView = new ImageView(context);
			iconView.setImageResource(icon);
			LayoutParams iconParams = new LayoutParams(dp(32), dp(32));
			iconParams.rightMargin = dp(12);
			row.addView(iconView, iconParams);
		}

		LinearLayout texts = new LinearLayout(context);
		texts.setOrientation(VERTICAL);
		titleView = new TextView(context);
		titleView.setText(title);
		titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
		titleView.setTextColor(Color.rgb(0x21, 0x21, 0x21));
		texts.addView(titleView);
		descriptionView = new TextView(context);
		descriptionView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
		descriptionView.setTextColor(Color.rgb(0x75, 0x75, 0x75));
		texts.addView(descriptionView);
		setDescription(description);
		// Zero width with weight 1 lets the text column fill the space left by the icon and any
		// trailing control, keeping that control at the right edge.
		row.addView(texts, new LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));

		addView(row, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		if (divider) {
			View line = new View(context);
			line.setBackgroundColor(Color.rgb(0xDD, 0xDD, 0xDD));
			// The divider is 1 raw pixel high, not 1 dp, so it stays a hairline on every density.
			addView(line, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1));
		}
	}

	public int getItemId() {
		return itemId;
	}

	protected void setDescription(String description) {
		descriptionView.setText(description);
		// A null or empty description is hidden rather than left blank, so the title sits alone
		// without an empty line under it.
		descriptionView.setVisibility(description == null || description.isEmpty() ? GONE : VISIBLE);
	}

	/**
	 * Converts dp to pixels for the screen density, truncating the result: at density 2.0, dp(12)
	 * is 24, and at 1.5, dp(13) is 19.
	 */
	protected int dp(int value) {
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
				getResources().getDisplayMetrics());
	}
}
