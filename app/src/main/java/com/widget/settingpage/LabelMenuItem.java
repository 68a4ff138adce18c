package com.widget.settingpage;

import android.content.Context;
import android.widget.TextView;

/**
 * A settings row with a title, a description (e.g. the chosen folder) and an optional value at the
 * end.
 */
public class LabelMenuItem extends MenuItem {

	public LabelMenuItem(Context context, int itemId, String title, String description, String value,
			boolean divider) {
		super(context, itemId, title, description, 0, divider);
		if (value != null && !value.isEmpty()) {
			TextView valueView = new TextView(context);
			valueView.setText(value);
			row.addView(valueView);
		}
	}

	public void setLabelDescription(String description) {
		setDescription(description);
	}
}
