package hami.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

/**
 * Starts a screen of the app from another one.
 */
public class ActivityLauncher {

	/**
	 * Starts target (built against context) from activity, expecting a result under requestCode.
	 */
	public static void launch(Context context, Activity activity, Class<?> target, int requestCode) {
		activity.startActivityForResult(new Intent(context, target), requestCode);
	}
}
