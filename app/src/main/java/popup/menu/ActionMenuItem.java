package popup.menu;

/**
 * An item of an ActionMenu: title and icon.
 */
public class ActionMenuItem {

	private final String title;
	private final int iconRes;

	public ActionMenuItem(String title, int iconRes) {
		this.title = title;
		this.iconRes = iconRes;
	}

	public String getTitle() {
		return title;
	}

	public int getIconRes() {
		return iconRes;
	}
}
