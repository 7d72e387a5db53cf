// Stand-in for com.google.android.gms.analytics.HitBuilders from play-services-analytics, which
// no registry here serves. It holds only the members the app calls.
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

/**
 * Builders for the hit parameter maps a Tracker sends.
 */
public class HitBuilders {

	/**
	 * Builds a screen view hit ("&t" = "screenview").
	 */
	public static class ScreenViewBuilder {

		private final Map<String, String> params = new HashMap<String, String>();

		public ScreenViewBuilder() {
			params.put("&t", "screenview");
		}

		/**
		 * Index 1 is stored as "&cd1", and so on.
		 */
		public ScreenViewBuilder setCustomDimension(int index, String dimension) {
			params.put("&cd" + index, dimension);
			return this;
		}

		/**
		 * Returns a copy, so later changes to the builder do not touch a built hit.
		 */
		public Map<String, String> build() {
			return new HashMap<String, String>(params);
		}
	}
}
