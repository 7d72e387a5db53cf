/*
 * Keeps static references to the call screens that are open (incoming, outgoing and join) so other
 * code can close them, and decides how echo cancellation is handled for WebRTC audio. Each screen
 * registers itself through its setter, and the matching quit method finishes it and clears the
 * reference, so a second quit does nothing. The echo-canceller decision combines platform support,
 * the WebRTC library's model blacklist and a UUID exclusion, and logs the outcome.
 */
package it.drasalor.androidapp.controller.service;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.audiofx.AcousticEchoCanceler;
import android.media.audiofx.AudioEffect;
import android.os.Build;

import it.drasalor.androidapp.view.activity.FullscreenActivity;
import it.drasalor.androidapp.view.activity.IncomingCallActivity;
import it.drasalor.androidapp.view.activity.JoinCallActivity;
import it.drasalor.androidapp.view.activity.OutgoingVideoCallActivity;

import java.util.List;
import java.util.UUID;

import org.webrtc.Logging;
import org.webrtc.voiceengine.WebRtcAudioUtils;

public class CallService {

    private static final String TAG = "CallRTCClient";
    /**
     * Set through setIncomingCallActivity and cleared by quitIncomingCallActivity; null means no
     * incoming-call screen is registered.
     */
    private static IncomingCallActivity incomingCallActivity;
    private static OutgoingVideoCallActivity outgoingCallActivity;
    private static JoinCallActivity joinCallActivity;
    /**
     * Compared against the uuid of each installed audio effect in
     * isAcousticEchoCancelerExcludedByUUID.
     */
    private static final UUID AOSP_ACOUSTIC_ECHO_CANCELER = UUID
            .fromString("bb392ec0-8d4d-11e0-a896-0002a5d5c51b");


    /**
     * Does nothing when no incoming screen is registered, so the fullscreen activity starts only
     * when there is a screen to close. The fullscreen screen is launched before the incoming one
     * is finished.
     */
    public static void quitIncomingCallActivity(Context context, boolean startFullScreen) {
        if (incomingCallActivity != null) {
            if (startFullScreen) {
                startFullScreenActivity(context);
            }
            incomingCallActivity.finish();
            incomingCallActivity = null;
        }
    }

    public static void startFullScreenActivity(Context context){
        Intent intent = new Intent(context, FullscreenActivity.class);
        // Required because the context passed in may not be an Activity, and starting an activity
        // from a non-Activity context needs a new task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public static void setIncomingCallActivity(IncomingCallActivity incomingCallActivity) {
        CallService.incomingCallActivity = incomingCallActivity;
    }


    public static IncomingCallActivity getIncomingCallActivity() {
        return incomingCallActivity;
    }

    public static OutgoingVideoCallActivity getOutgoingCallActivity() { return outgoingCallActivity; }



    /**
     * Scans every audio effect the platform reports and returns true as soon as one has the AEC
     * type and the UUID held in AOSP_ACOUSTIC_ECHO_CANCELER; returns false if none match or the
     * list is empty.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    private static boolean isAcousticEchoCancelerExcludedByUUID() {
        for (AudioEffect.Descriptor d : AudioEffect.queryEffects()) {
            if (d.type.equals(AudioEffect.EFFECT_TYPE_AEC) &&
                    d.uuid.equals(AOSP_ACOUSTIC_ECHO_CANCELER)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Reads only the wired-headset state from AudioManager.
     */
    public static boolean isHeadsetConnected(Context context) {
        AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        return am.isWiredHeadsetOn();
    }

    /**
     * True on Lollipop or higher, as reported by WebRtcAudioUtils.
     */
    public static boolean hasBuiltInWebRTCInWebView() {
        return WebRtcAudioUtils.runningOnLollipopOrHigher();
    }

    public static void enableWebRTCBasedEchoCanceller() {
        // Force the WebRTC based AEC implementation instead of the platform AEC.
        WebRtcAudioUtils.setWebRtcBasedAcousticEchoCanceler(true);
    }

    /**
     * True only when all three checks pass: the platform supports AEC, the device model is not
     * blacklisted, and no AEC effect carries the excluded UUID. For example, a supported device
     * that is not blacklisted but whose AEC effect has that UUID gets false. The value is computed
     * and logged on every call.
     */
    public static boolean canUseAcousticEchoCanceler() {
        Boolean canUseAcousticEchoCanceler = null;
        // Choose the optimal platform audio effects for AEC (HW or SW).
        if (canUseAcousticEchoCanceler == null) {
            canUseAcousticEchoCanceler = new Boolean(
                    isAcousticEchoCancelerSupported() &&
                            !isAcousticEchoCancelerBlacklisted() &&
                            !isAcousticEchoCancelerExcludedByUUID());
            Logging.d(TAG, "canUseAcousticEchoCanceler: " + canUseAcousticEchoCanceler);
        }
        return canUseAcousticEchoCanceler.booleanValue();
    }

    /**
     * The Jelly Bean check comes first, so short-circuit evaluation skips
     * AcousticEchoCanceler.isAvailable() on older versions.
     */
    private static boolean isAcousticEchoCancelerSupported() {
        return WebRtcAudioUtils.runningOnJellyBeanOrHigher()
                && AcousticEchoCanceler.isAvailable();
    }

    /**
     * Compares Build.MODEL with the WebRTC library's list of models excluded from hardware AEC,
     * and logs a warning on a match.
     */
    private static boolean isAcousticEchoCancelerBlacklisted() {
        List<String> blackListedModels = WebRtcAudioUtils.getBlackListedModelsForAecUsage();
        boolean isBlacklisted = blackListedModels.contains(Build.MODEL);
        if (isBlacklisted) {
            Logging.w(TAG,
                    Build.MODEL + " is blacklisted for HW AEC usage!");
        }
        return isBlacklisted;
    }


    /**
     * Follows the same pattern as quitIncomingCallActivity: it finishes and clears the registered
     * outgoing screen, and does nothing when none is set.
     */
    public static void quitOutgoingCallActivity() {
        if (outgoingCallActivity != null) {
            outgoingCallActivity.finish();
            outgoingCallActivity = null;
        }
    }

    public static void setOutgoingCallActivity(OutgoingVideoCallActivity outgoingCallActivity) {
        CallService.outgoingCallActivity = outgoingCallActivity;
    }

    public static JoinCallActivity getJoinCallActivity() {
        return joinCallActivity;
    }

    public static void setJoinCallActivity(JoinCallActivity joinCallActivity) {
        CallService.joinCallActivity = joinCallActivity;
    }

    /**
     * Finishes and clears the registered join screen, and does nothing when none is set.
     */
    public static void quitJoinCallActivity() {
        if (joinCallActivity != null) {
            joinCallActivity.finish();
            joinCallActivity = null;
        }

    }
}
