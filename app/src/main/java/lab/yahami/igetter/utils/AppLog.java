/*
 * Four level methods share one build-time flag and forward to android.util.Log only when it is
 * set; a null message is logged as the text "null" through String.valueOf.
 */
package lab.yahami.igetter.utils;

import android.util.Log;

import lab.yahami.igetter.BuildConfig;

/**
 * The app's log: android.util.Log, silent unless the build is a debug build.
 */
public class AppLog {
    /**
     * Fixed when the class loads, so logging cannot be switched on at run time.
     */
    private static final boolean LOG = BuildConfig.DEBUG;

    public static void d(String tag, String message) {
        if (LOG)
            Log.d(tag, String.valueOf(message));
    }

    public static void i(String tag, String message) {
        if (LOG)
            Log.i(tag, String.valueOf(message));
    }

    public static void e(String tag, String message) {
        if (LOG)
            Log.e(tag, String.valueOf(message));
    }

    public static void w(String tag, String message) {
        if (LOG)
            Log.w(tag, String.valueOf(message));
    }
}
