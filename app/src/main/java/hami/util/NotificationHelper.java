package hami.util;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.instadownloader.instagetter.R;

import java.io.File;

import hami.instavideodownloader.MainActivity;
import lab.yahami.igetter.utils.ActivityUtils;

/**
 * Opens pages, stores and files for the older version's screens, and posts its "download
 * completed" notification.
 */
public class NotificationHelper {

	/** The id of the download notifications (FileDownloadService, FileDownloadActivity). */
	private static final int DOWNLOAD_NOTIFICATION_ID = 2014;
	private static final String CHANNEL_ID = "downloads";
	private static final String INSTAGRAM_PACKAGE = "com.instagram.android";

	/** Plays the downloaded video named by a notification (its file path) in the app's player. */
	public static void openNotificationUrl(Activity activity, String filePath) {
		ActivityUtils.openExoPlayer(activity, filePath);
	}

	/** Opens the web page (or whatever app views the URL). */
	public static void openUrl(Context context, String url) {
		ActivityUtils.openWebView(context, url);
	}

	/** Starts the Instagram app; false when it is not installed or did not start. */
	public static boolean openInstagramApp(Context context) {
		Intent intent = context.getPackageManager().getLaunchIntentForPackage(INSTAGRAM_PACKAGE);
		if (intent == null) {
			return false;
		}
		try {
			if (!(context instanceof Activity)) {
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			}
			context.startActivity(intent);
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/** The store's list around this app. Throws when no store app can open it. */
	public static void openMoreApps(Context context) {
		context.startActivity(new Intent(Intent.ACTION_VIEW,
				Uri.parse("market://search?q=" + context.getPackageName())));
	}

	/** The app's page in the Amazon Appstore app. Throws when it cannot be opened. */
	public static void rateOnAmazon(Context context, String packageName) {
		context.startActivity(new Intent(Intent.ACTION_VIEW,
				Uri.parse("amzn://apps/android?p=" + packageName)));
	}

	/** The app's page in the Play Store app. Throws when it cannot be opened. */
	public static void rateOnGooglePlay(Context context, String packageName) {
		context.startActivity(new Intent(Intent.ACTION_VIEW,
				Uri.parse("market://details?id=" + packageName)));
	}

	/** A mail with this subject; the user picks the mail app (chooser titled chooserTitle). */
	public static void sendFeedback(Context context, String chooserTitle, String subject) {
		Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
		intent.putExtra(Intent.EXTRA_SUBJECT, subject);
		Intent chooser = Intent.createChooser(intent, chooserTitle);
		if (!(context instanceof Activity)) {
			chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		context.startActivity(chooser);
	}

	/** Creates the "downloads" channel on Android O and later (again is a no-op) and returns its id. */
	public static String createChannel(Context context) {
		if (Build.VERSION.SDK_INT >= 26) {
			((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(
					new NotificationChannel(CHANNEL_ID, context.getString(R.string.download_completed),
							NotificationManager.IMPORTANCE_DEFAULT));
		}
		return CHANNEL_ID;
	}

	/**
	 * Posts "video downloaded" for the file at filePath; a tap opens the main screen, which plays
	 * it (notification_action 0, notification_url).
	 */
	public static void show(Context context, String filePath) {
		NotificationManager manager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		if (manager == null) {
			return;
		}
		Intent intent = new Intent(context, MainActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		intent.putExtra("notification_action", 0);
		intent.putExtra("notification_id", DOWNLOAD_NOTIFICATION_ID);
		intent.putExtra("notification_url", filePath == null ? "" : filePath);
		PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent,
				PendingIntent.FLAG_UPDATE_CURRENT);
		String name = filePath == null ? "" : new File(filePath).getName();
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context, createChannel(context))
				.setSmallIcon(R.drawable.ic_instagetter)
				.setContentTitle(context.getString(R.string.download_video_completed))
				.setContentText(name)
				.setTicker(context.getString(R.string.download_completed))
				.setAutoCancel(true)
				.setContentIntent(pendingIntent);
		manager.notify(DOWNLOAD_NOTIFICATION_ID, builder.build());
	}
}
