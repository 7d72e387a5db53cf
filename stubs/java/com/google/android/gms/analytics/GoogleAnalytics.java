// Stand-in for com.google.android.gms.analytics.GoogleAnalytics from play-services-analytics,
// which no registry here serves. It holds only the members the app calls; hits are logged, not
// sent anywhere.
package com.google.android.gms.analytics;

import android.content.Context;

/**
 * One instance per process, handing out trackers.
 */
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

	/**
	 * The tracker configuration resource is not read; every tracker only logs its hits.
	 */
	public Tracker newTracker(int configResId) {
		return new Tracker();
	}
}
