/*
 * A pair of OK and cancel text buttons inflated into this layout; the getters hand them to the
 * owning screen, which attaches the click handlers.
 */
package com.widget.filemanager.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.widget.library.R;

public class CustomOkCancelButtons extends LinearLayout {

	private View view;
	private Context context;
	private TextView buttonOk, buttonCancel;

	public CustomOkCancelButtons(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);

	}

	public CustomOkCancelButtons(Context context) {
		super(context);
		init(context);

	}

	public void init(Context context) {
		this.context = context;
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflating with this as root attaches the buttons to this layout, so the lookups below
		// search it.
		view = inflater.inflate(R.layout.view_filemanager_custom_buttons, this);
		buttonOk = (TextView) findViewById(R.id.buttonOK);
		buttonCancel = (TextView) findViewById(R.id.buttonCancel);
	}

	public TextView getButtonOk() {
		return buttonOk;
	}

	public TextView getButtonCancel() {
		return buttonCancel;
	}
}
