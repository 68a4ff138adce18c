/*
 * Sends non-fatal reports and log lines to Firebase Crashlytics.
 */
package lab.yahami.igetter.support.firebase.crash

import android.util.Log
import com.google.firebase.crashlytics.FirebaseCrashlytics

object CrashlyticsHelper {
    private const val TAG = "CrashlyticsHelper"

    @JvmStatic
    fun report(TAG: String, function: String, error: String?) {
        // Wraps the text in an exception so Crashlytics can record it; a null error prints as
        // "null".
        val e = RuntimeException("$TAG released | $function | $error")
        FirebaseCrashlytics.getInstance().recordException(e)
        Log.d(TAG, "report: $e")
    }

    @JvmStatic
    fun log(logString: String) {
        FirebaseCrashlytics.getInstance().log(logString)
    }
}
