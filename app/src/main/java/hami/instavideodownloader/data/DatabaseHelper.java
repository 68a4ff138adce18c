package hami.instavideodownloader.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;

import java.io.File;

import hami.util.AppConstants;

/**
 * Settings and small state of the older version, kept in the app's preferences file
 * "hami_settings".
 */
public class DatabaseHelper {

	private static final String PREFS = "hami_settings";
	private static final String KEY_VIDEO_ACTION = "video_action";
	private static final String KEY_AUTO_BOOKMARK = "auto_bookmark";
	private static final String KEY_BOOKMARK_ENABLED = "bookmark_enabled";
	private static final String KEY_QUICK_NOTIFICATION = "quick_notification";
	private static final String KEY_RUNNING_STATE = "running_state";
	private static final String KEY_GUIDE_SHOWN = "guide_shown_count";
	private static final String KEY_LAST_OPENED_URL = "last_opened_url";
	private static final String KEY_URL_QUEUE_SHOWN = "url_queue_shown_count";
	private static final String KEY_IMAGE_FOLDER = "image_folder";
	private static final String KEY_VIDEO_FOLDER = "video_folder";
	private static final String KEY_STORAGE_UPDATED = "storage_updated";
	private static final String KEY_QUEUE = "url_queue";

	private static DatabaseHelper instance;
	private final Context appContext;
	private final SharedPreferences prefs;

	private DatabaseHelper(Context appContext) {
		this.appContext = appContext;
		prefs = appContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}

	/** One helper per application. */
	public static synchronized DatabaseHelper getInstance(Context context) {
		Context appContext = context.getApplicationContext();
		if (instance == null || instance.appContext != appContext) {
			instance = new DatabaseHelper(appContext);
		}
		return instance;
	}

	private boolean toggle(String key, boolean defaultValue) {
		boolean value = !prefs.getBoolean(key, defaultValue);
		prefs.edit().putBoolean(key, value).apply();
		return value;
	}

	// --- actions after a download

	/** Notify (instead of a toast) when a video download completes. */
	public boolean isVideoActionEnabled() {
		return prefs.getBoolean(KEY_VIDEO_ACTION, false);
	}

	/** The same setting as isVideoActionEnabled, as the download screen reads it. */
	public boolean isVideoSettingEnabled() {
		return isVideoActionEnabled();
	}

	/** @return the new value */
	public boolean toggleVideoAction() {
		return toggle(KEY_VIDEO_ACTION, false);
	}

	public boolean isAutoBookmarkEnabled() {
		return prefs.getBoolean(KEY_AUTO_BOOKMARK, false);
	}

	public boolean toggleAutoBookmark() {
		return toggle(KEY_AUTO_BOOKMARK, false);
	}

	// --- general

	/** Whether the main screen has its Bookmark page. */
	public boolean isBookmarkEnabled() {
		return prefs.getBoolean(KEY_BOOKMARK_ENABLED, true);
	}

	public boolean toggleBookmarkEnabled() {
		return toggle(KEY_BOOKMARK_ENABLED, true);
	}

	/** Whether opening Instagram from the menu also opens the URL queue. */
	public boolean isQuickNotificationEnabled() {
		return prefs.getBoolean(KEY_QUICK_NOTIFICATION, false);
	}

	public boolean toggleQuickNotification() {
		return toggle(KEY_QUICK_NOTIFICATION, false);
	}

	public void markUrlQueueShown() {
		prefs.edit().putInt(KEY_URL_QUEUE_SHOWN, prefs.getInt(KEY_URL_QUEUE_SHOWN, 0) + 1).apply();
	}

	public void setRunningState(int state) {
		prefs.edit().putInt(KEY_RUNNING_STATE, state).apply();
	}

	/** How often the tutorial was shown; 0 on the first run. */
	public int getGuideShownCount() {
		return prefs.getInt(KEY_GUIDE_SHOWN, 0);
	}

	public void markGuideShown() {
		prefs.edit().putInt(KEY_GUIDE_SHOWN, getGuideShownCount() + 1).apply();
	}

	public String getLastOpenedUrl() {
		return prefs.getString(KEY_LAST_OPENED_URL, "");
	}

	public void setLastOpenedUrl(String url) {
		prefs.edit().putString(KEY_LAST_OPENED_URL, url).apply();
	}

	// --- folders; "" means the default folder

	public String getImageFolder() {
		return prefs.getString(KEY_IMAGE_FOLDER, "");
	}

	public void setImageFolder(String folder) {
		prefs.edit().putString(KEY_IMAGE_FOLDER, folder).apply();
	}

	public String getVideoFolder() {
		return prefs.getString(KEY_VIDEO_FOLDER, "");
	}

	public void setVideoFolder(String folder) {
		prefs.edit().putString(KEY_VIDEO_FOLDER, folder).apply();
	}

	/**
	 * The download history file: a JSON array in the app folder's ".data/download.txt", the file
	 * the current app reads when it syncs old data.
	 */
	public String getHistoryFilePath() {
		return new File(Environment.getExternalStorageDirectory(),
				AppConstants.APP_FOLDERS[0] + "/.data/download.txt").getAbsolutePath();
	}

	/** Set when the history was rebuilt from the storage, so the Storage page reloads. */
	public void setStorageUpdated(boolean updated) {
		prefs.edit().putBoolean(KEY_STORAGE_UPDATED, updated).apply();
	}

	// --- URL queue (see BookmarkQueue)

	public String getSavedQueue() {
		return prefs.getString(KEY_QUEUE, "");
	}

	public void saveQueue(String queue) {
		prefs.edit().putString(KEY_QUEUE, queue).apply();
	}
}
