/*
 * Forwards each level to the app's log: verbose and debug both map to d, info maps to i, and d, i
 * and w pass straight through, so the two naming styles write identical entries.
 */
package hami.util;

/**
 * The older version's log levels, handed on to the app's log (lab.yahami.igetter.utils.AppLog).
 */
public class AppLog {

	public static void verbose(String tag, String message) {
		lab.yahami.igetter.utils.AppLog.d(tag, message);
	}

	public static void debug(String tag, String message) {
		lab.yahami.igetter.utils.AppLog.d(tag, message);
	}

	public static void info(String tag, String message) {
		lab.yahami.igetter.utils.AppLog.i(tag, message);
	}

	public static void d(String tag, String message) {
		lab.yahami.igetter.utils.AppLog.d(tag, message);
	}

	public static void i(String tag, String message) {
		lab.yahami.igetter.utils.AppLog.i(tag, message);
	}

	public static void w(String tag, String message) {
		lab.yahami.igetter.utils.AppLog.w(tag, message);
	}
}
