/*
 * Shows an image file full screen in a zoomable GestureImageView. A tap on the image shows or
 * hides a top bar that holds a back button. The file path comes from the "image_uri" extra and is
 * decoded by ZoomableImageActivity.getFileBitmap.
 */
package hami.instavideodownloader;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.instadownloader.instagetter.R;
import com.alexvasilkov.gestures.views.GestureImageView;

import lab.yahami.igetter.features.imageviewer.ZoomableImageActivity;

@SuppressLint("ClickableViewAccessibility")
public class ZoomImageViewActivity extends Activity {
	
	private boolean exitOnResume;
	private GestureImageView zoomImageView;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_zoom_imageview);
		
		// A missing bundle, a blank path or an undecodable file sets this flag and returns before
		// any views are wired. onResume, which follows onCreate, then calls onBackPressed to
		// leave.
		exitOnResume = false;
		
		Bundle bundle = getIntent().getExtras();
		if (bundle == null) {
			// Ignore invalid intent
			exitOnResume = true;
			return;
		}
		String uri = bundle.getString("image_uri");
		if (uri == null || uri.equals("")) {
			// Ignore invalid intent
			exitOnResume = true;
			return;
		}
		
		Bitmap bitmap = ZoomableImageActivity.getFileBitmap(uri);
		if (bitmap == null) {
			// Ignore invalid bitmap
			exitOnResume = true;
			return;
		}
		
		final RelativeLayout layoutBar = (RelativeLayout) findViewById(R.id.layoutBar);
		layoutBar.setVisibility(View.VISIBLE);
		
		zoomImageView = (GestureImageView) findViewById(R.id.zoom_image);
		zoomImageView.setImageBitmap(bitmap);
		zoomImageView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// INVISIBLE rather than GONE keeps the bar's space in the layout, so the image
				// does not shift.
				if (layoutBar.getVisibility() == View.VISIBLE)
					layoutBar.setVisibility(View.INVISIBLE);
				else
					layoutBar.setVisibility(View.VISIBLE);
			}
		});
		LinearLayout backButton = (LinearLayout) findViewById(R.id.imageView3);
		backButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				onBackPressed();
			}
		});
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		if (exitOnResume)
			onBackPressed();
	}
}
