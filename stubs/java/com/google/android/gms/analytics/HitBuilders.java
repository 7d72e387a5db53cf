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
	 * Builds a screen view hit.
	 */
	public static class ScreenViewBuilder {

		private final Map<String, String> params = new HashMap<String, String>();

		public ScreenViewBuilder() {
			params.put("type", "screen view");
		}

		public ScreenViewBuilder setCustomDimension(int index, String dimension) {
			params.put("dimension " + index, dimension);
			return this;
		}

		public Map<String, String> build() {
			return params;
		}
	}
}
