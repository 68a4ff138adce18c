package hami.util;

/**
 * Constants shared by the older version's screens and services.
 */
public class AppConstants {

	/** Appended to log tags (and to the key of FileDownloadIntentService's Messenger extra). */
	public static final String[] TAG_SUFFIXES = { "_pro" };

	/** The store a build is published on. */
	public enum Store {
		GOOGLE_PLAY, AMAZON_APPSTORE
	}

	/** This build's store: Google Play (flavor "pro", BuildConfig.FLAVOR). */
	public static final Store STORE = Store.GOOGLE_PLAY;

	/** Folders under external storage; [0] is the app's default folder (as the current app's). */
	public static final String[] APP_FOLDERS = { "InstaDownloader" };

	/** "More apps" page per store that has no store app to open: [0] Amazon. */
	public static final String[] MORE_APPS_URLS = {
			"https://www.amazon.com/gp/mas/dl/android?p=com.instadownloader.instagetter&showAll=1" };

	/** Name and column under which the URL queue keeps its URLs (see BookmarkQueue). */
	public static final String[] QUEUE_TABLES = { "url_queue" };
	public static final String[] QUEUE_COLUMNS = { "url" };
}
