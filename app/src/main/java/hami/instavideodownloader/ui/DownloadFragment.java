/*
 * Lists the media files found directly in the configured video and image folders, newest first,
 * and rebuilds the list on every resume. The files field and the adapter are filled in the same
 * order, so a tapped position indexes the matching File; .mp4 files open in the app's player and
 * images in ZoomImageViewActivity. The empty-state button calls goHome on the host only when the
 * host implements Callback.
 */
package hami.instavideodownloader.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.instadownloader.instagetter.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import hami.instavideodownloader.ZoomImageViewActivity;
import hami.instavideodownloader.data.DatabaseHelper;
import hami.util.AppConstants;
import hami.util.NotificationHelper;

/**
 * The Storage page: the downloaded videos and photos of the video and image folders, newest first;
 * a tap plays or shows one. With nothing downloaded, a button leads back to Home through the
 * host's Callback.
 */
public class DownloadFragment extends Fragment {

	/** Implemented by the host activity. */
	public interface Callback {
		void goHome();
	}

	/**
	 * Null when the host does not implement Callback; the empty-state button then does nothing.
	 */
	private Callback callback;
	private ArrayAdapter<String> adapter;
	/**
	 * Runs parallel to the adapter's names: entry i is the file shown at row i.
	 */
	private final List<File> files = new ArrayList<File>();
	private View emptyView;

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		if (context instanceof Callback) {
			callback = (Callback) context;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_hami_list, container, false);
		ListView list = (ListView) view.findViewById(R.id.listHami);
		emptyView = view.findViewById(R.id.layoutHamiEmpty);
		adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1);
		list.setAdapter(adapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				open(files.get(position));
			}
		});
		view.findViewById(R.id.buttonHamiEmpty).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (callback != null) {
					callback.goHome();
				}
			}
		});
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Reloading on every resume picks up files downloaded, or folder settings changed, while
		// the page was away.
		reload();
	}

	private void reload() {
		DatabaseHelper settings = DatabaseHelper.getInstance(getActivity());
		String defaultFolder = new File(Environment.getExternalStorageDirectory(),
				AppConstants.APP_FOLDERS[0]).getAbsolutePath();
		// A set, so when both settings are empty (both mean the default folder) or name the same
		// folder, that folder is listed once and no file appears twice.
		Set<String> folders = new LinkedHashSet<String>();
		folders.add(settings.getVideoFolder().isEmpty() ? defaultFolder : settings.getVideoFolder());
		folders.add(settings.getImageFolder().isEmpty() ? defaultFolder : settings.getImageFolder());

		files.clear();
		for (String folder : folders) {
			// Only files directly in the folder count; sub-folders are not walked, and a folder
			// that cannot be listed returns null and is skipped.
			File[] found = new File(folder).listFiles();
			if (found != null) {
				for (File file : found) {
					if (file.isFile() && (isVideo(file) || isImage(file))) {
						files.add(file);
					}
				}
			}
		}
		File[] sorted = files.toArray(new File[0]);
		Arrays.sort(sorted, new Comparator<File>() {
			@Override
			public int compare(File a, File b) {
				// The arguments are swapped for descending order: a file modified at 2000 ms sorts
				// before one modified at 1000 ms.
				return Long.compare(b.lastModified(), a.lastModified());
			}
		});
		files.clear();
		files.addAll(Arrays.asList(sorted));

		adapter.clear();
		for (File file : files) {
			adapter.add(file.getName());
		}
		// Shows the empty layout with its Home button only when no media file was found.
		emptyView.setVisibility(files.isEmpty() ? View.VISIBLE : View.GONE);
	}

	private void open(File file) {
		Activity activity = getActivity();
		if (isVideo(file)) {
			NotificationHelper.openNotificationUrl(activity, file.getAbsolutePath());
		} else {
			Intent intent = new Intent(activity, ZoomImageViewActivity.class);
			// The extra named image_uri carries a plain absolute path, not a URI.
			intent.putExtra("image_uri", file.getAbsolutePath());
			startActivity(intent);
		}
	}

	private static boolean isVideo(File file) {
		return file.getName().toLowerCase(Locale.US).endsWith(".mp4");
	}

	private static boolean isImage(File file) {
		String name = file.getName().toLowerCase(Locale.US);
		return name.endsWith(".jpg") || name.endsWith(".jpeg") || name.endsWith(".png");
	}
}
