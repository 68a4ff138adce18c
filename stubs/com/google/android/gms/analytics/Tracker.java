/*
 * Stand-in for com.google.android.gms.analytics.Tracker (see GoogleAnalytics.java): keeps the
 * screen name and logs each hit with it; no server is called.
 */
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class Tracker {

    private static final String TAG = "GAv4";
    private final String trackingId;
    private String screenName;

    Tracker(String trackingId) {
        this.trackingId = trackingId;
    }

    public void setScreenName(String screenName) {
        this.screenName = screenName;
    }

    /** Sends one hit (built with HitBuilders); the current screen name goes with it. */
    public void send(Map<String, String> params) {
        Map<String, String> hit = new HashMap<>(params);
        if (screenName != null) {
            hit.put("&cd", screenName);
        }
        hit.put("&tid", trackingId);
        Log.i(TAG, hit.toString());
    }
}
