/*
 * Holds the data of one settings row, fixed when the object is built. One constructor fills a text
 * row; the other fills an icon row with an empty description and value.
 */
package com.widget.settingpage;

/**
 * The data of one settings row: a checkbox/label row (title, description, value, divider) or an
 * icon row (title, icon).
 */
public class MenuOption {

	private final int id;
	private final String title;
	private final String description;
	private final String value;
	private final boolean divider;
	private final int icon;

	public MenuOption(int id, String title, String description, String value, boolean divider) {
		this.id = id;
		this.title = title;
		this.description = description;
		this.value = value;
		this.divider = divider;
		// 0 means no icon, the same value MenuItem uses to skip the icon.
		this.icon = 0;
	}

	public MenuOption(int id, String title, int icon) {
		this.id = id;
		this.title = title;
		this.description = "";
		this.value = "";
		// Icon rows always get a divider.
		this.divider = true;
		this.icon = icon;
	}

	public int getId() {
		return id;
	}

	public String getTitle() {
		return title;
	}

	public String getDescription() {
		return description;
	}

	public String getValue() {
		return value;
	}

	public boolean hasDivider() {
		return divider;
	}

	public int getIcon() {
		return icon;
	}
}
