/*
 * Passes error, debug and info messages to android.util.Log only when Configs.DEBUG is true; while
 * it is false, every call does nothing.
 */
package lab.yahami.libfilemanager.utils;

import android.util.Log;

public class LibLog {
    // Use this boolean to don't show all logs
    private static final boolean LOG = Configs.DEBUG;

    public static void e(String tag, String message) {
        if (LOG)
            Log.e(tag, message);
    }

    public static void d(String tag, String message) {
        if (LOG)
            Log.d(tag, message);
    }

    public static void i(String tag, String message) {
        if (LOG)
            Log.i(tag, message);
    }
}
