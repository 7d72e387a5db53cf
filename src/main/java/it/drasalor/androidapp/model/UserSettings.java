/*
 * Static access layer over one private SharedPreferences file named UserSettings, holding cached
 * JSON strings, notification switches, the session cookie, user id and timing values. Each public
 * method pairs a key constant with a private typed helper, and every helper first calls init with
 * the caller's Context when the shared handle is still null, so no separate setup call is needed.
 * Writes use commit, which saves synchronously. Unset keys read as null for strings, 0 for ints
 * and false for booleans.
 */
package it.drasalor.androidapp.model;

import android.content.Context;
import android.content.SharedPreferences;

public class UserSettings {

	/**
	 * Key strings are the names stored on the device; changing one leaves values saved under the
	 * old name unreachable.
	 */
	public static final String LAST_ERROR = "last_error";
	public static final String USER_ID = "user_id";
	public static final String ACTIVATED = "activated";
	
	public static final String DRASALOR_ACCESSIBLE_BEFORE_TIME = "drasalor_accesible_before_time";
	public static final String DRASALOR_ACCESSIBLE_AFTER_TIME = "drasalor_accesible_after_time";
	// time in seconds
	public static final String SUGGESTION_INSTANT_LOCK_AFTER_TIME_IN_SECONDS = "suggestion_instant_lock_after_time";

	
	/**
	 * Keys for JSON text cached as plain strings; this class stores and returns the text without
	 * parsing it.
	 */
	public static final String CHAT_PARTNERS_JSON = "chat_partners_json";	
	public static final String MATCHES_JSON = "matches_json";
	public static final String MISSED_CALLS_JSON = "missed_calls_json";
	public static final String QUAZZELS_JSON = "quazzels_json";
	public static final String TEACHERS_JSON = "teachers_json";
	public static final String SUGGESTIONS_JSON = "suggestions_json";
	public static final String BUDDIES_JSON = "buddies_json";
	public static final String CHAT_MESSAGES_JSON = "chat_messages_json";
	/**
	 * Stored as disabled flags, so an unset key reads false and notifications count as enabled by
	 * default.
	 */
	public static final String DISABLE_NOTIFICATION_MESSAGE = "not_msg";
	public static final String DISABLE_NOTIFICATION_INVITATION = "not_invitation";
	public static final String SESSION_COOKIE = "session_cookie";
	/**
	 * One handle for the whole process; once set, the Context passed to later calls is not used to
	 * open it again.
	 */
	private static SharedPreferences sharedPreferences = null;

	/**
	 * MODE_PRIVATE keeps the file to this app; repeating init reopens the same file.
	 */
	public static void init(Context context) {
		sharedPreferences = context.getSharedPreferences("UserSettings",
				Context.MODE_PRIVATE);
	}
	
	
	

	public static void setChatPartnersJson(Context context,
			String chatPartnerJSON) {
		setStringValue(context, CHAT_PARTNERS_JSON, chatPartnerJSON);
	}

	public static String getChatPartnersJson(Context context) {
		return getStringValue(context, CHAT_PARTNERS_JSON);
	}

	public static void setMatchesJson(Context context, String jsonString) {
		setStringValue(context, MATCHES_JSON, jsonString);
	}

	public static String getMatchesJson(Context context) {
		return getStringValue(context, MATCHES_JSON);
	}

	public static void setSuggestionsJson(Context context, String jsonString) {
		setStringValue(context, SUGGESTIONS_JSON, jsonString);
	}

	public static String getSuggestionsJson(Context context) {
		return getStringValue(context, SUGGESTIONS_JSON);
	}
	public static void setMissedCallsJson(Context context, String jsonString) {
		setStringValue(context, MISSED_CALLS_JSON, jsonString);
	}

	public static String getMissedCallsJson(Context context) {
		return getStringValue(context, MISSED_CALLS_JSON);
	}

	public static void setQuazzelsJson(Context context, String jsonString) {
		setStringValue(context, QUAZZELS_JSON, jsonString);
	}

	public static String getQuazzelsJson(Context context) {
		return getStringValue(context, QUAZZELS_JSON);
	}
	
	public static void setBuddiesJson(Context context, String jsonString) {
		setStringValue(context, BUDDIES_JSON, jsonString);
	}

	public static String getBuddiesJson(Context context) {
		return getStringValue(context, BUDDIES_JSON);
	}
	
	public static void setTeachersJson(Context context, String jsonString) {
		setStringValue(context, TEACHERS_JSON, jsonString);
	}

	public static String getTeachersJson(Context context) {
		return getStringValue(context, TEACHERS_JSON);
	}
	
	/**
	 * commit blocks the calling thread until the write finishes; the int and boolean setters do
	 * the same.
	 */
	private static void setStringValue(Context context, String valueName,
			String value) {
		SharedPreferences.Editor editor = getEditor(context);
		editor.putString(valueName, value);
		editor.commit();
	}

	private static void setBooleanValue(Context context, String valueName,
			boolean value) {
		SharedPreferences.Editor editor = getEditor(context);
		editor.putBoolean(valueName, value);
		editor.commit();
	}

	/**
	 * Lazy init lets any setter run first without an explicit init call.
	 */
	private static SharedPreferences.Editor getEditor(Context context) {
		if (sharedPreferences == null) {
			init(context);
		}
		return sharedPreferences.edit();
	}

	private static String getStringValue(Context context, String valueName) {
		if (sharedPreferences == null) {
			init(context);
		}
		// Null when nothing was stored, so callers of the JSON and cookie getters must handle
		// null.
		return sharedPreferences.getString(valueName, null);
	}
	
	private static int getIntValue(Context context, String valueName) {
		if (sharedPreferences == null) {
			init(context);
		}
		// Unset ints read 0; for example getUserId returns 0 before setUserId has run.
		return sharedPreferences.getInt(valueName, 0);
	}
	
	private static void setIntValue(Context context, String valueName, int value) {
		SharedPreferences.Editor editor = getEditor(context);
		editor.putInt(valueName, value);
		editor.commit();
	}

	private static boolean getBooleanValue(Context context, String name) {
		if (sharedPreferences == null) {
			init(context);
		}
		return sharedPreferences.getBoolean(name, false);
	}

	

	public static void enableMessageNotifications(Context context) {
		setBooleanValue(context, DISABLE_NOTIFICATION_MESSAGE, false);
	}

	public static void disableMessageNotifications(Context context) {
		setBooleanValue(context, DISABLE_NOTIFICATION_MESSAGE, true);
	}

	public static boolean messageNotificationsDisabled(Context context) {
		return getBooleanValue(context, DISABLE_NOTIFICATION_MESSAGE);
	}

	public static boolean invitationNotificationsDisabled(Context context) {
		return getBooleanValue(context, DISABLE_NOTIFICATION_INVITATION);
	}

	public static void enableInvitationNotifications(Context context) {
		setBooleanValue(context, DISABLE_NOTIFICATION_INVITATION, false);
	}

	public static void disableInvitationNotifications(Context context) {
		setBooleanValue(context, DISABLE_NOTIFICATION_INVITATION, true);
	}
	
	/**
	 * Only true is ever written for this key in this class, so isActivated reads false until this
	 * is called and true afterwards.
	 */
	public static void setActivated(Context context) {
		setBooleanValue(context, ACTIVATED, true);
	}
	
	public static boolean isActivated(Context context) {
		return getBooleanValue(context, ACTIVATED);
	}
	
	
	public static void setSessionCookie(Context context, String cookie) {
		setStringValue(context, SESSION_COOKIE, cookie);
	}
	
	public static String getSessionCookie(Context context) {
		return getStringValue(context, SESSION_COOKIE);
	}
	
	
	public static void setLastError(Context context, String lastError) {
		setStringValue(context, LAST_ERROR, lastError);
	}

	public static int getUserId(Context context) {
		return getIntValue(context, USER_ID);
	}

	public static void setUserId(Context context, int userId) {
		setIntValue(context, USER_ID, userId);
	}
	
	public static String getLastError(Context context) {
		return getStringValue(context, LAST_ERROR);
	}
	
	public static void setDrasalorAccessibleBeforeTime(Context context, int time) {
		setIntValue(context, DRASALOR_ACCESSIBLE_BEFORE_TIME, time);
	}
	
	public static int getDrasalorAccessibleBeforeTime(Context context) {
		
		return getIntValue(context, DRASALOR_ACCESSIBLE_BEFORE_TIME);
	}
	
	public static void setDrasalorAccessibleAfterTime(Context context, int time) {
		setIntValue(context, DRASALOR_ACCESSIBLE_AFTER_TIME, time);
	}
	
	/**
	 * Floor of 10 seconds: an unset key (0) or a stored 5 both return 10, while 30 returns 30.
	 */
	public static int getSuggestionInstantLockAfterTimeInSeconds(Context context) {
		int val = getIntValue(context, SUGGESTION_INSTANT_LOCK_AFTER_TIME_IN_SECONDS);
		return Math.max(10, val);
	}
	
	public static void setSuggestionInstantLockAfterTimeInSeconds(Context context, int time) {
		setIntValue(context, SUGGESTION_INSTANT_LOCK_AFTER_TIME_IN_SECONDS, time);
	}
	
	public static int getDrasalorAccessibleAfterTime(Context context) {
		return getIntValue(context, DRASALOR_ACCESSIBLE_AFTER_TIME);
	}
	
	
	
}
