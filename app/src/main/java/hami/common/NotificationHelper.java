package hami.common;

import android.content.Context;

/**
 * Notifications of the FileDownloadService revision; the same notification as
 * hami.util.NotificationHelper.
 */
public class NotificationHelper {

	/** Posts "video downloaded" for the file at filePath. */
	public static void showCompleted(Context context, String filePath) {
		hami.util.NotificationHelper.show(context, filePath);
	}
}
