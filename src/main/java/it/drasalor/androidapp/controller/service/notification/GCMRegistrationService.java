package it.drasalor.androidapp.controller.service.notification;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.provider.Settings;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import it.drasalor.androidapp.controller.backendtask.SetGCMRegistrationIdTask;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Registers this device for pushes and tells the backend its registration id. The id is kept in
 * the app's preferences, so registration happens once until the id is removed.
 */
public class GCMRegistrationService {

	private static final String TAG = "GCM";

	/**
	 * The sender the pushes come from.
	 */
	private static final String SENDER_ID = "drasalor-androidapp";

	/**
	 * The app's preferences file, the one UserSettings keeps, and this class's key in it.
	 */
	private static final String PREFERENCES = "UserSettings";
	private static final String REGISTRATION_ID = "gcm_registration_id";

	/**
	 * Shared by all instances, so two screens cannot register at the same time.
	 */
	private static AtomicBoolean isRegistering = new AtomicBoolean(false);

	private Activity activity;

	public GCMRegistrationService(Activity activity) {
		this.activity = activity;
	}

	/**
	 * Does nothing when an id is stored. Otherwise the id is fetched off the UI thread and sent to
	 * the backend with this device's id; it is stored once the backend has accepted it, so a failed
	 * send is tried again by the next handleNotifications.
	 */
	public void registerGCM() {
		if (getRegistrationId() == null && isRegistering.compareAndSet(false, true)) {
			new RegisterTask().execute();
		}
	}

	/**
	 * Called on every resume of the main screen: registers again when no id is stored, for
	 * example after removeRegistrationId or when an earlier registration failed.
	 */
	public void handleNotifications() {
		registerGCM();
	}

	/**
	 * Forgets the stored id, so the next registerGCM registers and sends it again.
	 */
	public void removeRegistrationId() {
		getPreferences().edit().remove(REGISTRATION_ID).commit();
	}

	private String getRegistrationId() {
		return getPreferences().getString(REGISTRATION_ID, null);
	}

	private SharedPreferences getPreferences() {
		return activity.getApplicationContext().getSharedPreferences(PREFERENCES,
				Context.MODE_PRIVATE);
	}

	/**
	 * register() blocks, so it runs in the background. The backend task is started back on the UI
	 * thread, and the running flag is cleared when it has finished.
	 */
	private class RegisterTask extends AsyncTask<Void, Void, String> {

		@Override
		protected String doInBackground(Void... params) {
			String registrationId = null;
			try {
				GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(activity);
				registrationId = gcm.register(SENDER_ID);
			} catch (IOException e) {
				// Nothing is stored, so the next handleNotifications tries again.
				Log.e(TAG, "registration failed", e);
			}
			return registrationId;
		}

		@Override
		protected void onPostExecute(final String registrationId) {
			if (registrationId == null) {
				isRegistering.set(false);
				return;
			}
			String deviceId = Settings.Secure.getString(activity.getContentResolver(),
					Settings.Secure.ANDROID_ID);
			// This class is the task's only user and registers one at a time, so go() is never
			// skipped for an instance already running.
			new SetGCMRegistrationIdTask(activity, registrationId, deviceId) {
				@Override
				protected void postExecute(Boolean success) {
					if (success) {
						getPreferences().edit().putString(REGISTRATION_ID, registrationId).commit();
					}
					isRegistering.set(false);
				}
			}.go();
		}
	}
}
