package popup.menu;

/**
 * An item of an ActionMenu was chosen; position is its index in the list the menu was made with.
 */
public interface OnActionMenuItemClickListener {
	void onItemClick(int position);
}
