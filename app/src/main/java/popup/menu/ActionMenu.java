/*
 * Wraps a modal ListPopupWindow around a list of ActionMenuItem rows. create builds the popup
 * once, with its adapter, width and click handling, and show anchors it to a view and opens it.
 * Each row shows the item's title with its icon on the left. A chosen row first closes the popup
 * and then reports its adapter position to the listener, if one was given.
 */
package popup.menu;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListPopupWindow;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * A drop-down list of items with icons, shown below a view; choosing an item closes it and tells
 * the listener the item's position.
 */
public class ActionMenu {

	/**
	 * Built once in the constructor; show can be called again with another anchor, since it only
	 * resets the anchor before showing.
	 */
	private final ListPopupWindow popup;

	private ActionMenu(Context context, final ArrayList<ActionMenuItem> items,
			final OnActionMenuItemClickListener listener) {
		popup = new ListPopupWindow(context);
		// 12 dp converted to pixels for the current display, e.g. 24 px at density 2.0; computed
		// once and captured by every row's getView as the gap between icon and text.
		final int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12,
				context.getResources().getDisplayMetrics());
		popup.setAdapter(new ArrayAdapter<ActionMenuItem>(context, android.R.layout.simple_list_item_1, items) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// super.getView inflates or recycles simple_list_item_1, whose root is a TextView,
				// so the cast holds; the text and icon are set again here, so a recycled row never
				// keeps another item's title or icon.
				TextView view = (TextView) super.getView(position, convertView, parent);
				ActionMenuItem item = getItem(position);
				view.setText(item.getTitle());
				// The icon goes in the left slot only; an iconRes of 0 gives a row with no icon.
				view.setCompoundDrawablesWithIntrinsicBounds(item.getIconRes(), 0, 0, 0);
				view.setCompoundDrawablePadding(padding);
				view.setGravity(Gravity.CENTER_VERTICAL);
				return view;
			}
		});
		// Fixed width of 240 dp, e.g. 480 px at density 2.0, rather than a width measured from the
		// rows.
		popup.setWidth((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 240,
				context.getResources().getDisplayMetrics()));
		// Modal: while open, the popup takes touch and key input, and a touch outside it closes
		// it.
		popup.setModal(true);
		popup.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The popup closes before the listener runs, so whatever the listener opens
				// appears with the menu already gone; with a null listener a tap only closes the
				// menu.
				popup.dismiss();
				if (listener != null) {
					listener.onItemClick(position);
				}
			}
		});
	}

	public static ActionMenu create(Context context, ArrayList<ActionMenuItem> items,
			OnActionMenuItemClickListener listener) {
		return new ActionMenu(context, items, listener);
	}

	public void show(View anchor) {
		popup.setAnchorView(anchor);
		popup.show();
	}
}
