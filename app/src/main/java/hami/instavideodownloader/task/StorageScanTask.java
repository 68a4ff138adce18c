/*
 * Runs off the main thread: it reads the JSON history, collects the absolute paths it already
 * lists, walks the folder tree adding one entry per new media file, then writes the whole array
 * back and returns the count. onPostExecute shows a toast and passes the scanned folder to the
 * callback, to onFailure when doInBackground returned -1 and to onSuccess otherwise.
 */
package hami.instavideodownloader.task;

import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import hami.instavideodownloader.callback.TaskCallback;

/**
 * Scans a folder (and its sub-folders) for saved photos and videos and adds the ones missing to
 * the download history file: a JSON array of {mAbsolutePath, mContainedFolder, mFileName,
 * mShareInstagram}, the file the current app reads when it syncs old data.
 */
public class StorageScanTask extends AsyncTask<Void, Void, Integer> {

	/**
	 * isMedia matches these case-insensitively against the end of a file name.
	 */
	private static final String[] MEDIA_EXTENSIONS = { ".mp4", ".jpg", ".jpeg", ".png" };

	private final Context context;
	private final String historyFilePath;
	private final String folder;
	private final TaskCallback callback;

	public StorageScanTask(Context context, String historyFilePath, String folder, TaskCallback callback) {
		// Holds the application context, so the task keeps no reference to an activity.
		this.context = context.getApplicationContext();
		this.historyFilePath = historyFilePath;
		this.folder = folder;
		this.callback = callback;
	}

	/** @return the number of files added, or -1 on failure */
	@Override
	protected Integer doInBackground(Void... params) {
		File dir = new File(folder);
		if (!dir.isDirectory()) {
			return -1;
		}
		try {
			File historyFile = new File(historyFilePath);
			JSONArray history = readHistory(historyFile);
			// Paths already in the history; scan adds to this set, so a file seen twice is added
			// only once.
			Set<String> known = new HashSet<String>();
			for (int i = 0; i < history.length(); i++) {
				known.add(history.getJSONObject(i).optString("mAbsolutePath"));
			}
			int added = scan(dir, history, known);
			// The history is rewritten even when nothing was added; its folder is created first,
			// and a failure to create it ends with -1.
			File parent = historyFile.getParentFile();
			if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
				return -1;
			}
			OutputStream out = new FileOutputStream(historyFile);
			try {
				out.write(history.toString().getBytes(StandardCharsets.UTF_8));
			} finally {
				out.close();
			}
			return added;
		} catch (IOException e) {
			return -1;
		} catch (JSONException e) {
			return -1;
		}
	}

	private static int scan(File dir, JSONArray history, Set<String> known) throws JSONException {
		int added = 0;
		File[] files = dir.listFiles();
		if (files == null) {
			return 0;
		}
		for (File file : files) {
			if (file.isDirectory()) {
				// Folders whose names start with a dot are skipped, among them the app folder's
				// .data, which holds the history file.
				if (!file.getName().startsWith(".")) {
					added += scan(file, history, known);
				}
			} else if (isMedia(file.getName()) && known.add(file.getAbsolutePath())) {
				// Reached only for a media file not yet known: for example /x/a/clip.mp4 gets
				// mContainedFolder /x/a and mFileName clip.mp4, with an empty share link.
				JSONObject entry = new JSONObject();
				entry.put("mAbsolutePath", file.getAbsolutePath());
				entry.put("mContainedFolder", file.getParent());
				entry.put("mFileName", file.getName());
				entry.put("mShareInstagram", "");
				history.put(entry);
				added++;
			}
		}
		return added;
	}

	private static boolean isMedia(String name) {
		// Lower-casing with Locale.US makes IMG.JPG match .jpg whatever the device language.
		String lower = name.toLowerCase(Locale.US);
		for (String extension : MEDIA_EXTENSIONS) {
			if (lower.endsWith(extension)) {
				return true;
			}
		}
		return false;
	}

	private static JSONArray readHistory(File historyFile) throws IOException, JSONException {
		if (!historyFile.isFile()) {
			return new JSONArray();
		}
		InputStream in = new FileInputStream(historyFile);
		try {
			// Reads at most the length the file had when checked; a file holding only whitespace
			// yields an empty array rather than a parse error.
			byte[] bytes = new byte[(int) historyFile.length()];
			int offset = 0;
			int read;
			while (offset < bytes.length && (read = in.read(bytes, offset, bytes.length - offset)) != -1) {
				offset += read;
			}
			String text = new String(bytes, 0, offset, StandardCharsets.UTF_8).trim();
			return text.isEmpty() ? new JSONArray() : new JSONArray(text);
		} finally {
			in.close();
		}
	}

	@Override
	protected void onPostExecute(Integer added) {
		// -1 is the only negative value doInBackground returns.
		if (added < 0) {
			Toast.makeText(context, "Failed to scan " + folder, Toast.LENGTH_SHORT).show();
			callback.onFailure(folder);
		} else {
			Toast.makeText(context, "Found " + added + " new files in " + folder, Toast.LENGTH_SHORT).show();
			callback.onSuccess(folder);
		}
	}
}
