/*
 * Stand-in for Google Analytics v4 of play-services-analytics (the only version that resolves,
 * 8.4.0, calls play-services-basement 8 internals that the basement 18 of Firebase no longer has).
 * Only the members the older version's screens call. No server: hits are logged.
 */
package com.google.android.gms.analytics;

import android.content.Context;

public class GoogleAnalytics {

    private static GoogleAnalytics instance;

    private GoogleAnalytics() {
    }

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleAnalytics();
        }
        return instance;
    }

    /** A tracker for the given property id ("UA-..."). */
    public Tracker newTracker(String trackingId) {
        return new Tracker(trackingId);
    }
}
