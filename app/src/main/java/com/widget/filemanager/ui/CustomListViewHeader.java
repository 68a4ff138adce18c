/*
 * A header row that inflates its layout into itself and exposes the left Button and the right
 * ImageView. A screen uses these getters to set the text and click handlers; the class adds no
 * behaviour of its own.
 */
package com.widget.filemanager.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.widget.library.R;

public class CustomListViewHeader extends LinearLayout{
	
	private Context context;
	private  View view;
	
	private Button buttonLeft;
	private ImageView rightImage;
	
	public CustomListViewHeader(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		init(context);
	}
	
	public CustomListViewHeader(Context context) {
		super(context);
		
		init(context);
	}
	
	private void init(Context context)
	{
		this.context = context;
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		view = inflater.inflate(R.layout.view_filemanager_listview_header, this);
		
		// Both are looked up in this layout after inflation, and each is null if the layout lacks
		// that id.
		buttonLeft = (Button) findViewById(R.id.buttonHeaderLeft);
		rightImage = (ImageView) findViewById(R.id.ivHeaderRight);
		
	}
	
	public Button getButtonLeft() {
		return buttonLeft;
	}

	public ImageView getRightImage() {
		return rightImage;
	}

	
}
