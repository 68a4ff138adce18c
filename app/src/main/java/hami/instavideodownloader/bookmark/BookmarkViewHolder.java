/*
 * A collapsible bookmark group: a header (title, toggle CheckBox and header row) sits above a
 * content layout that holds BookmarkView children. The CheckBox is the collapse marker: checked
 * means the content is GONE, and unchecked means it is VISIBLE. The three header click handlers
 * and setExpanded all keep the two in step. Once a listener is set through
 * setOnBookmarkTitleClickListener, every header click goes to it instead and nothing collapses.
 */
package hami.instavideodownloader.bookmark;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.instadownloader.instagetter.R;

import hami.util.AppConstants;
import hami.util.AppLog;
import hami.util.LayoutHelper;

public class BookmarkViewHolder extends LinearLayout {

	private static final String logTag = BookmarkViewHolder.class.getSimpleName() + AppConstants.TAG_SUFFIXES[0];
	
	// Holder view
	private View rootView;
	
	
	private LinearLayout contentLayout;

	// QueueHolder layout
	private RelativeLayout headerRow;
	private LinearLayout headerLayout;
	// QueueHolder header
	private TextView titleView;
	private CheckBox toggleCheckBox;

	private Context context;
	private OnClickListener titleClickListener;
	private int itemCount;
	

	// Use in XML file
	public BookmarkViewHolder(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		init(context);
	}

	// Use in other layouts
	public BookmarkViewHolder(Context context) {
		super(context);
		
		init(context);
	}
	
	private void init(Context context) {
		
		// copy context
		this.context = context;
		
		/*
		 * Inflater root layout
		 * Setup all UI references
		 */
		
		String infService = Context.LAYOUT_INFLATER_SERVICE;
		LayoutInflater li;
		li = (LayoutInflater) context.getSystemService(infService);
		// Inflating with this as root attaches the layout to the holder. So rootView is the holder
		// itself, and findViewById searches its new children.
		rootView = li.inflate(R.layout.view_bookmark_holder, this);

		contentLayout = (LinearLayout) rootView.findViewById(R.id.layoutHolder);

		// Header LinearLayout
		headerLayout = (LinearLayout) rootView.findViewById(R.id.bookmarkHeader);
		
		// Header CheckBox
		toggleCheckBox = (CheckBox) rootView.findViewById(R.id.bookmarkToggle);
		toggleCheckBox.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				AppLog.d(logTag, "button click");
				// A CheckBox flips its own checked state before onClick runs, so this handler sees
				// the new state. With an external listener set, the box is forced back to
				// unchecked.
				if (titleClickListener != null) {
					titleClickListener.onClick(v);
					toggleCheckBox.setChecked(false);
				} else {
					if (toggleCheckBox.isChecked()) {
						// close
						AppLog.d(logTag, "close");
						contentLayout.setVisibility(View.GONE);
						toggleCheckBox.setChecked(true);
					} else {
						// open
						AppLog.d(logTag, "open");
						contentLayout.setVisibility(View.VISIBLE);
						toggleCheckBox.setChecked(false);
					}
				}
			}
		});

		// Header RelativeLayout
		headerRow = (RelativeLayout) rootView.findViewById(R.id.bookmarkLayout);
		headerRow.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				AppLog.d(logTag, "layout click "
						+ toggleCheckBox.isChecked());

				if (titleClickListener != null)
					titleClickListener.onClick(v);
				else {
					// A row click does not touch the CheckBox, so its state here is the one from
					// before the click: unchecked (expanded) leads to a collapse.
					if (!toggleCheckBox.isChecked()) {
						// close
						AppLog.d(logTag, "close");
						contentLayout.setVisibility(View.GONE);
						toggleCheckBox.setChecked(true);
					} else {
						// open
						AppLog.d(logTag, "open");
						contentLayout.setVisibility(View.VISIBLE);
						toggleCheckBox.setChecked(false);
					}
				}
			}
		});

		// Header TextView
		titleView = (TextView) rootView.findViewById(R.id.queueTitle);
		titleView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				AppLog.d(logTag, "title click");
				if (titleClickListener != null)
					titleClickListener.onClick(v);
				else {
					// This handler decides from the content visibility rather than from the
					// CheckBox, then sets the CheckBox to match.
					if (contentLayout != null) {
						if (contentLayout.getVisibility()
								== View.VISIBLE) {
							contentLayout
									.setVisibility(View.GONE);
							toggleCheckBox.setChecked(true);
						} else {
							contentLayout
									.setVisibility(View.VISIBLE);
							toggleCheckBox.setChecked(false);
						}
					}
				}
			}
		});
		
		itemCount = 0;
	}
	
	/**
	 * Returns GONE when the content layout was not found, so callers read that case as collapsed.
	 */
	public int getBookmarkVisibility() {
		return contentLayout == null ? View.GONE : contentLayout.getVisibility();
	}
	
	/**
	 * false collapses the content and checks the toggle; true expands it and unchecks the toggle.
	 * Does nothing if the content layout was not found.
	 */
	public void setExpanded(boolean status) {
		if (contentLayout != null) {
			if (!status) {
				contentLayout.setVisibility(View.GONE);
				toggleCheckBox.setChecked(true);
			}
			else {
				contentLayout.setVisibility(View.VISIBLE);
				toggleCheckBox.setChecked(false);
			}
		}
	}
	
	public void addBookmarkView(BookmarkView bookmarkView) {
		LayoutParams param = 
				new LinearLayout.LayoutParams(
						LayoutParams.MATCH_PARENT, 
						LayoutParams.WRAP_CONTENT);
		
		param.setMargins(0, 0, 0, 0);
		bookmarkView.setVisibility(View.INVISIBLE);
		contentLayout.addView(bookmarkView, param);

		LayoutHelper.animateIn(context, bookmarkView);
		
		itemCount++;
	}
	
	public void setOnBookmarkTitleClickListener(OnClickListener listener) {
		titleClickListener = listener;
	}
	
	public void clearBookmarks() {
		if (contentLayout != null)
			contentLayout.removeAllViews();
	}
	
	/**
	 * Counts the children of the content layout, so the result drops to 0 after clearBookmarks,
	 * while itemCount only grows.
	 */
	public int getBookmarViewItemCount() {
		return contentLayout == null ? 0 : contentLayout.getChildCount();
	}
}
