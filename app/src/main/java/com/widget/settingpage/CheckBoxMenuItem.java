package com.widget.settingpage;

import android.content.Context;
import android.view.View;
import android.widget.CheckBox;

/**
 * A settings row with a checkbox. A tap on the checkbox reports the new state to the listener;
 * setCheckBox changes it without reporting.
 */
public class CheckBoxMenuItem extends MenuItem {

	private final CheckBox checkBox;

	public CheckBoxMenuItem(Context context, final int itemId, String title, String description,
			boolean checked, boolean divider, final MenuGroupLayout.OnMenuItemListener listener) {
		super(context, itemId, title, description, 0, divider);
		checkBox = new CheckBox(context);
		checkBox.setChecked(checked);
		checkBox.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listener != null) {
					listener.onItemChanged(itemId, checkBox.isChecked());
				}
			}
		});
		row.addView(checkBox);
	}

	public void setCheckBox(boolean checked) {
		checkBox.setChecked(checked);
	}
}
