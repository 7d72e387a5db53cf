// Stand-in for org.webrtc.voiceengine.WebRtcAudioUtils from the WebRTC Android library
// (google-webrtc), which no registry here serves. It holds only the members the app calls.
package org.webrtc.voiceengine;

import android.os.Build;

import java.util.Collections;
import java.util.List;

/**
 * Platform checks and audio settings of the WebRTC voice engine.
 */
public final class WebRtcAudioUtils {

	private static boolean useWebRtcBasedAcousticEchoCanceler = false;

	private WebRtcAudioUtils() {
	}

	/**
	 * Forces the WebRTC echo canceller instead of the platform one for calls set up afterwards.
	 */
	public static synchronized void setWebRtcBasedAcousticEchoCanceler(boolean enable) {
		useWebRtcBasedAcousticEchoCanceler = enable;
	}

	/**
	 * No device model is excluded from the platform echo canceller here.
	 */
	public static List<String> getBlackListedModelsForAecUsage() {
		return Collections.emptyList();
	}

	public static boolean runningOnJellyBeanOrHigher() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;
	}

	public static boolean runningOnLollipopOrHigher() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
	}
}
