/*
 * Runs a callback only when the receiver Context is an Activity that is not finishing; the second
 * overload also passes the receiver to it.
 */
package lab.yahami.igetter.utils.extention

import android.app.Activity
import android.content.Context

fun <T : Context> T?.isActivityNotFinished(execution: () -> Unit) {
    val activity = this
    if (activity != null && activity is Activity && !activity.isFinishing) {
        execution.invoke()
    }
}

fun <T : Context> T?.isActivityNotFinished(execution: (T) -> Unit) {
    val activity = this
    if (activity != null && activity is Activity && !activity.isFinishing) {
        execution.invoke(activity)
    }
}
