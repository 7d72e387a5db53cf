// Stand-in for org.webrtc.Logging from the WebRTC Android library (google-webrtc), which no
// registry here serves. It holds only the members the app calls and writes to the Android log.
package org.webrtc;

import android.util.Log;

/**
 * Logging of the WebRTC code.
 */
public class Logging {

	public static void d(String tag, String message) {
		Log.d(tag, message);
	}

	public static void w(String tag, String message) {
		Log.w(tag, message);
	}
}
