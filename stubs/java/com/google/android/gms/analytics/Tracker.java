// Stand-in for com.google.android.gms.analytics.Tracker from play-services-analytics, which no
// registry here serves. It holds only the members the app calls; hits are logged, not sent
// anywhere.
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;

/**
 * Keeps the current screen name and adds it to every hit it sends.
 */
public class Tracker {

	private static final String TAG = "GAv4";
	private String screenName;

	Tracker() {
	}

	public void setScreenName(String screenName) {
		this.screenName = screenName;
	}

	/**
	 * Logs the hit with the current screen name.
	 */
	public void send(Map<String, String> params) {
		Log.d(TAG, "hit on " + screenName + ": " + params);
	}
}
