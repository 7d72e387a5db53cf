/*
 * Fetches the user's notification settings from the backend and replaces the stored list in
 * UserProfileService with them. processNotificationSettings creates the task and starts it with
 * the inherited go(). processJSON turns each array element into a NotificationSetting and
 * publishes the list only if every element parsed.
 */
package it.drasalor.androidapp.controller.backendtask.profiletasks;

import android.app.Activity;

import it.drasalor.androidapp.controller.backendtask.SimpleBackendAsyncTask;
import it.drasalor.androidapp.controller.service.BackendService;
import it.drasalor.androidapp.controller.service.UserProfileService;
import it.drasalor.androidapp.controller.util.CustomTask;
import it.drasalor.androidapp.model.NotificationSetting;

import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetNotificationSettingsTask extends SimpleBackendAsyncTask {

	/**
	 * Static, so one flag is returned for every instance of this task.
	 */
	private static AtomicBoolean isRunning = new AtomicBoolean(false);

	@Override
	protected AtomicBoolean getIsRunning() {
		return isRunning;
	}

	public static void processNotificationSettings(Activity activity, CustomTask postExecuteTask) {
		new GetNotificationSettingsTask(activity, postExecuteTask).go();
	}

	private GetNotificationSettingsTask(Activity activity, CustomTask postExecuteTask) {
		super(activity, postExecuteTask, "getnotificationsettings");
	}

	@Override
	protected boolean processJSON(JSONArray entity) {
		boolean output = false;
		List<NotificationSetting> notificationSettings = new LinkedList<NotificationSetting>();
		for (int i = 0; i < entity.length(); i++) {
			NotificationSetting notificationSetting = null;
			try {
				JSONObject notificationJSON = entity.getJSONObject(i);
				notificationSetting = NotificationSetting.mapJSONObject(notificationJSON);
				notificationSettings.add(notificationSetting);
			} catch (JSONException e) {
				e.printStackTrace();
				return output;
			}
		}
		UserProfileService.setNotificationSettings(notificationSettings);
		output = true;
		return output;
	}

	@Override
	protected String getURL() {
		return BackendService.getNotificationSettingsURL();
	}


}
