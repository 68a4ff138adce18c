package hami.instavideodownloader.bookmark;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import hami.util.AppConstants;

/**
 * The queue of links kept for later, saved as one string: a JSON object whose array under the
 * table name holds one object per URL ({column: url}), oldest first.
 */
public class BookmarkQueue {

	private final String table;
	private final String column;

	/** The app's queue (AppConstants.QUEUE_TABLES[0] / QUEUE_COLUMNS[0]). */
	public BookmarkQueue() {
		this(AppConstants.QUEUE_TABLES[0], AppConstants.QUEUE_COLUMNS[0]);
	}

	public BookmarkQueue(String table, String column) {
		this.table = table;
		this.column = column;
	}

	/** The items of a saved queue; an empty array for an empty or unreadable one. */
	public BookmarkItem[] parseQueue(String queue) {
		List<BookmarkItem> items = new ArrayList<BookmarkItem>();
		try {
			JSONArray array = readArray(queue);
			for (int i = 0; i < array.length(); i++) {
				JSONObject entry = array.getJSONObject(i);
				items.add(new BookmarkItem(entry.getString(column)));
			}
		} catch (JSONException e) {
			items.clear();
		}
		return items.toArray(new BookmarkItem[0]);
	}

	/**
	 * The queue with url added at its end, or "" when url is queued already. Throws when the
	 * saved queue cannot be read.
	 */
	public String addUrl(String queue, String url) throws IOException {
		try {
			JSONArray array = readArray(queue);
			for (int i = 0; i < array.length(); i++) {
				if (url.equals(array.getJSONObject(i).optString(column))) {
					return "";
				}
			}
			JSONObject entry = new JSONObject();
			entry.put(column, url);
			array.put(entry);
			JSONObject root = new JSONObject();
			root.put(table, array);
			return root.toString();
		} catch (JSONException e) {
			throw new IOException("Unreadable queue: " + e.getMessage());
		}
	}

	private JSONArray readArray(String queue) throws JSONException {
		if (queue == null || queue.trim().isEmpty()) {
			return new JSONArray();
		}
		JSONArray array = new JSONObject(queue).optJSONArray(table);
		return array == null ? new JSONArray() : array;
	}
}
