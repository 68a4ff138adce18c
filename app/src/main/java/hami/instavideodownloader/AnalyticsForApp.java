/*
 * Lazily creates one analytics Tracker per TrackerType and caches it in a map, so repeated calls
 * return the same instance; getTracker is synchronized so concurrent first calls cannot create
 * duplicates.
 */
package hami.instavideodownloader;

import android.app.Application;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import java.util.HashMap;

public class AnalyticsForApp extends Application {

	public enum TrackerType {
		APP_TRACKER,
		GLOBAL_TRACKER,
		ECOMMERCE_TRACKER,
	}

	HashMap<TrackerType, Tracker> trackers = new HashMap<TrackerType, Tracker>();

	synchronized Tracker getTracker(TrackerType trackerId) {
		if (!trackers.containsKey(trackerId)) {

			GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
			Tracker t = analytics.newTracker("UA-00000000-0");

			trackers.put(trackerId, t);

		}
		return trackers.get(trackerId);
	}
}
