package com.widget.settingpage;

/**
 * A row of a MenuGroupLayout was tapped.
 */
public interface OnMenuItemClickListener {
	void onMenuItemClick(int itemID);
}
