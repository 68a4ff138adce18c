package lab.yahami.igetter.utils;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

public class Utils {
    private static final String TAG = Utils.class.getSimpleName();

    /**
     * How long fetched media stays reusable from history.
     */
    private static final long CACHE_TIME_IN_SECONDS = 60 * 60;

    public static String getAppVersionName(Context context) {
        try {
            return context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            AppLog.e(TAG, e.toString());
            return "";
        }
    }

    /**
     * Now, in seconds since the epoch (the unit of the "date" columns).
     */
    public static long getCurrentTimeInSeconds() {
        return System.currentTimeMillis() / 1000;
    }

    /**
     * The oldest saved date (epoch seconds) whose cached media is still fresh: one hour ago.
     * A history entry saved after this moment can be shown without fetching it again.
     */
    public static long get1HourCacheTimeInSeconds() {
        return getCurrentTimeInSeconds() - CACHE_TIME_IN_SECONDS;
    }

    /**
     * A time stamp for file names, "_yyMMdd_HHmmss" (AccountFetcher reads the account name back
     * from "name_yyMMdd_HHmmss").
     */
    public static String getCurrentReadableTime() {
        return new SimpleDateFormat("_yyMMdd_HHmmss", Locale.US).format(new Date());
    }

    /**
     * Puts the text on the clipboard. Returns the clip, or null when the clipboard is unavailable.
     */
    public static Object copyToClipboard(Context context, String text, String label) {
        if (context == null) {
            return null;
        }
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        if (clipboard == null) {
            return null;
        }
        ClipData clip = ClipData.newPlainText(label, text);
        clipboard.setPrimaryClip(clip);
        return clip;
    }

    /**
     * The clipboard's text, or "" when it holds none.
     */
    public static String pasteClipboard(Context context) {
        if (context == null) {
            return "";
        }
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        if (clipboard == null || !clipboard.hasPrimaryClip()) {
            return "";
        }
        ClipData clip = clipboard.getPrimaryClip();
        if (clip == null || clip.getItemCount() == 0) {
            return "";
        }
        CharSequence text = clip.getItemAt(0).coerceToText(context);
        return text == null ? "" : text.toString();
    }

    public static boolean isNetworkAvailable(Context context) {
        if (context == null) {
            return false;
        }
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager == null) {
            return false;
        }
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * The text without leading and trailing white space; "" for null.
     */
    public static String trim(String text) {
        return text == null ? "" : text.trim();
    }

    public static void printMapKeys(Map<String, ?> map) {
        if (map == null) {
            AppLog.d(TAG, "map is null");
            return;
        }
        for (String key : map.keySet()) {
            AppLog.d(TAG, "key: " + key);
        }
    }
}
