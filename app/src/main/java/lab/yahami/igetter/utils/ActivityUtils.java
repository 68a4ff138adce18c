package lab.yahami.igetter.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import hami.instavideodownloader.StandAlonePlayerActivity;
import lab.yahami.igetter.features.imageviewer.ZoomableImageActivity;
import lab.yahami.utils.FileProviderUriUtils;

/**
 * Starts screens of this app and of other apps. Callers may pass the application context; an
 * intent started from a context that is no activity carries FLAG_ACTIVITY_NEW_TASK.
 */
public class ActivityUtils {
    private static final String TAG = ActivityUtils.class.getSimpleName();
    private static final String INSTAGRAM_PACKAGE = "com.instagram.android";
    private static final String INSTAGRAM_WEB = "https://www.instagram.com/";

    private static boolean start(Context context, Intent intent) {
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            AppLog.e(TAG, e.toString());
            return false;
        }
    }

    private static void startOrToast(Context context, Intent intent) {
        if (!start(context, intent)) {
            Toast.makeText(context, "No app can open this", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Opens the url in the Instagram app, or in any app that views it when Instagram is missing.
     */
    private static void viewInInstagram(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        intent.setPackage(INSTAGRAM_PACKAGE);
        if (!start(context, intent)) {
            startOrToast(context, new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        }
    }

    public static void openInstaApp(Context context) {
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(INSTAGRAM_PACKAGE);
        if (intent == null || !start(context, intent)) {
            startOrToast(context, new Intent(Intent.ACTION_VIEW, Uri.parse(INSTAGRAM_WEB)));
        }
    }

    public static void openInstagramUrl(Context context, String url) {
        viewInInstagram(context, url);
    }

    public static void openInstagramProfile(Context context, String username) {
        viewInInstagram(context, INSTAGRAM_WEB + username);
    }

    /**
     * The app's page in the Play Store app, or on the Play Store web site.
     */
    public static void openIgetterToRate(Context context) {
        String packageName = context.getPackageName();
        if (!start(context, new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)))) {
            startOrToast(context, new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
        }
    }

    public static void openWebView(Context context, String url) {
        startOrToast(context, new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    public static void shareTextWithChooser(Context context, String text) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, text);
        startOrToast(context, Intent.createChooser(intent, null));
    }

    /**
     * A mail with subject and body; the user picks the mail app and the address.
     */
    public static void sendMail(Activity activity, String subject, String body) {
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, body);
        startOrToast(activity, Intent.createChooser(intent, null));
    }

    private static String mimeTypeOf(String filePath) {
        String type = null;
        try {
            type = FileUtils.getMimeType(Uri.fromFile(new File(filePath)).toString());
        } catch (Exception e) {
            AppLog.e(TAG, e.toString());
        }
        return type == null ? "*/*" : type;
    }

    /**
     * An ACTION_SEND intent for the file, handed out through the app's FileProvider.
     */
    private static Intent buildSendFileIntent(Context context, String filePath, String caption) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        Uri uri = FileProviderUriUtils.updateIntentWithUriForFile(intent, context,
                new File(filePath), mimeTypeOf(filePath));
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        intent.putExtra(Intent.EXTRA_TEXT, caption);
        return intent;
    }

    public static void shareFileWithChooser(Context context, String filePath, String caption) {
        startOrToast(context, Intent.createChooser(buildSendFileIntent(context, filePath, caption), null));
    }

    /**
     * Sends the file to Instagram. Instagram drops the text, so the caption also goes to the
     * clipboard for pasting. Without Instagram the chooser opens.
     */
    public static void repostToInstagram(Context context, String filePath, String caption) {
        Utils.copyToClipboard(context, caption, "caption");
        Intent intent = buildSendFileIntent(context, filePath, caption);
        intent.setPackage(INSTAGRAM_PACKAGE);
        if (!start(context, intent)) {
            intent.setPackage(null);
            startOrToast(context, Intent.createChooser(intent, null));
        }
    }

    /**
     * "Open with": the apps that can view the file.
     */
    public static void openFileSelectChooser(Context context, String filePath) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        FileProviderUriUtils.updateIntentWithUriForFile(intent, context,
                new File(filePath), mimeTypeOf(filePath));
        startOrToast(context, Intent.createChooser(intent, null));
    }

    /**
     * Plays the local video in the app's player, which URL-decodes the "video_url" extra.
     */
    public static void openExoPlayer(Activity activity, String filePath) {
        if (activity == null || filePath == null) {
            return;
        }
        Intent intent = new Intent(activity, StandAlonePlayerActivity.class);
        try {
            intent.putExtra("video_url", URLEncoder.encode(filePath, "utf-8"));
        } catch (UnsupportedEncodingException e) {
            AppLog.e(TAG, e.toString());
            return;
        }
        start(activity, intent);
    }

    public static void openZoomableImage(Activity activity, String filePath) {
        if (activity == null) {
            return;
        }
        Intent intent = new Intent(activity, ZoomableImageActivity.class);
        intent.putExtra("image_uri", filePath);
        start(activity, intent);
    }
}
