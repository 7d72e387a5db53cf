// Stand-in for com.google.android.gms.gcm.GoogleCloudMessaging from play-services-gcm, which no
// registry here serves. It holds only the members the app calls. GCM itself (the server that
// delivers pushes) is not rebuilt: register() makes a registration id per app install, and pushes
// arrive as broadcasts to GcmBroadcastReceiver.
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.io.IOException;
import java.util.UUID;

/**
 * Registration and message type lookup for push intents.
 */
public class GoogleCloudMessaging {

	public static final String MESSAGE_TYPE_MESSAGE = "gcm";
	public static final String MESSAGE_TYPE_DELETED = "deleted_messages";
	public static final String MESSAGE_TYPE_SEND_ERROR = "send_error";

	private static final String PREFERENCES = "GoogleCloudMessaging";
	private static final String REGISTRATION_ID = "registration_id";
	private static final String MESSAGE_TYPE_EXTRA = "message_type";

	private static GoogleCloudMessaging instance;
	private final Context context;

	private GoogleCloudMessaging(Context context) {
		this.context = context;
	}

	public static synchronized GoogleCloudMessaging getInstance(Context context) {
		if (instance == null) {
			instance = new GoogleCloudMessaging(context.getApplicationContext());
		}
		return instance;
	}

	/**
	 * Returns the registration id of this app install. The first call makes a random one and keeps
	 * it in this class's own preferences, so later calls return the same id. Blocks on disk, so
	 * callers run it off the UI thread.
	 */
	public synchronized String register(String... senderIds) throws IOException {
		SharedPreferences preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
		String registrationId = preferences.getString(REGISTRATION_ID, null);
		if (registrationId == null) {
			// Only letters, digits and '-', so the id needs no URL encoding.
			registrationId = "reg-" + UUID.randomUUID().toString();
			preferences.edit().putString(REGISTRATION_ID, registrationId).commit();
		}
		return registrationId;
	}

	/**
	 * The intent's "message_type" extra, or MESSAGE_TYPE_MESSAGE when it has none.
	 */
	public String getMessageType(Intent intent) {
		String messageType = intent.getStringExtra(MESSAGE_TYPE_EXTRA);
		return messageType != null ? messageType : MESSAGE_TYPE_MESSAGE;
	}
}
