/*
 * ArrayAdapter that draws File rows with a name and an icon. The first row shows an arrow when it
 * is the "/..." head and otherwise a folder icon. Other directories show a folder icon, and files
 * get a thumbnail from ThumbnailsLoader cached under ".data/thumbs", or a video or image icon
 * chosen by MIME type if that load throws. Row views are recycled through a ViewHolder stored as
 * the view's tag.
 */
package lab.yahami.libfilemanager.list;

import android.app.Activity;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;

import lab.yahami.libfilemanager.R;
import lab.yahami.libfilemanager.thumbnail.ThumbnailsLoader;
import lab.yahami.libfilemanager.utils.LibLog;

public class MyFileArrayAdapter extends ArrayAdapter<File> {
	private static final String FILE_CACHE_PATH = ".data/thumbs";
	private static final String TAG = "MyFileArrayAdapter";
	private final Activity context;
	private final File[] mFiles;
	/**
	 * Incremented for each newly inflated row and stored as that row's holder id.
	 */
	int counter;

	public MyFileArrayAdapter(Activity context, File[] files, int counter) {
		super(context, R.layout.view_filemanager_row, files);
		this.context = context;
		this.mFiles = files;
		this.counter = counter;

	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		ViewHolder holder;
		// reuse views
		if (view == null) {
			LayoutInflater inflater = context.getLayoutInflater();
			view = inflater.inflate(R.layout.view_filemanager_row, null);
			// configure view holder
			holder = new ViewHolder();
			holder.text = (TextView) view.findViewById(R.id.tvLabel);
			holder.image = (ImageView) view.findViewById(R.id.ivIcon);

			holder.id = ++counter;

			view.setTag(holder);
		} else {
			holder = (ViewHolder) view.getTag();
			// A recycled row is reset to the generic image icon so the previous file's picture is
			// not left showing before the new one is set.
			holder.image.setImageResource(R.drawable.ic_image_file);
		}

		// fill data
		holder.text.setText(mFiles[position].getName());

		// set the picture
		if (position == 0) {
			// is first item the head or root

			if (mFiles[position].getAbsolutePath().equals("/..."))
				holder.image.setImageResource(R.drawable.filemanager_arrow_up);
			else
				holder.image.setImageResource(R.drawable.filemanager_folder);

		} else if (mFiles[position].isDirectory()) {
			// set a folder
			holder.image.setImageResource(R.drawable.filemanager_folder);

		} else {
			// set the file thumbnail
			try {
				LibLog.i(TAG, "get file thumbnail");
				ThumbnailsLoader.getInstance(context, FILE_CACHE_PATH).displayImage(mFiles[position].getAbsolutePath(), holder.image, position);

			} catch (Exception e) {
				// MayBe can't read or write
				LibLog.e(TAG, "unable to write on folder " + FILE_CACHE_PATH);
				Uri selectedUri = Uri.fromFile(mFiles[position]);
				String fileExtension = MimeTypeMap.getFileExtensionFromUrl(selectedUri.toString());
				String mimeType;
				try {
					mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileExtension);
				} catch (Exception e1) {
					e1.printStackTrace();
					mimeType = "image/*";
				}

				// Only types containing "video" get the video icon; null, unknown and image types
				// all get the image icon.
				if (null != mimeType && mimeType.contains("video")) {
					holder.image.setImageResource(R.drawable.ic_video_file);
				} else {
					holder.image.setImageResource(R.drawable.ic_image_file);
				}
			}
		}

		return view;
	}

	/**
	 * Kept as the row's tag so recycled rows reuse these view references instead of calling
	 * findViewById again.
	 */
	static class ViewHolder {
		public TextView text;
		public ImageView image;
		public int id;
	}

}
