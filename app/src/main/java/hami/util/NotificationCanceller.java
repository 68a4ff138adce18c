/*
 * Cancels the posted notification with this id; nothing happens when the notification service is
 * unavailable.
 */
package hami.util;

import android.app.NotificationManager;
import android.content.Context;

/**
 * Removes a notification the app posted.
 */
public class NotificationCanceller {

	public static void cancel(Context context, int notificationId) {
		NotificationManager manager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		if (manager != null) {
			manager.cancel(notificationId);
		}
	}
}
