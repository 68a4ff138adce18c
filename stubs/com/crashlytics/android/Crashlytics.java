/*
 * Stand-in for Fabric's com.crashlytics.android.Crashlytics (not served by any registry): hands
 * each call on to Firebase Crashlytics, which took its place.
 */
package com.crashlytics.android;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

public class Crashlytics {

    /** Adds a line to the log sent with the next crash report. */
    public static void log(String message) {
        FirebaseCrashlytics.getInstance().log(message);
    }
}
