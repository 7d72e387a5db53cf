/*
 * Sends one changed notification setting to the backend and reports the outcome with a toast. A
 * static factory builds the task around the setting and calls go() on it. getURL, processJSON and
 * postExecute are overrides of SimpleBackendAsyncTask: the first builds the request from the
 * setting, the second reduces the reply to a success flag, and the third shows a message for
 * either outcome.
 */
package it.drasalor.androidapp.controller.backendtask.profiletasks;

import android.app.Activity;
import android.widget.Toast;

import it.drasalor.androidapp.controller.backendtask.SimpleBackendAsyncTask;
import it.drasalor.androidapp.controller.service.BackendService;
import it.drasalor.androidapp.controller.util.CustomTask;
import it.drasalor.androidapp.model.NotificationSetting;
import it.drasalor.androidapp.view.util.Constants;

import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;

public class UpdateNotificationSettingTask extends SimpleBackendAsyncTask {
	
	/**
	 * One flag shared by every instance of this class, not one per task; getIsRunning hands it to
	 * the base class.
	 */
	private static AtomicBoolean isRunning=new AtomicBoolean(false);
	NotificationSetting newSetting;

	@Override
	protected AtomicBoolean getIsRunning() {
		return UpdateNotificationSettingTask.isRunning;
	}

	/**
	 * The constructor is private, so outside code can only create a task through
	 * processUpdateNotificationSetting, which starts it at once.
	 */
	private UpdateNotificationSettingTask(Activity activity, CustomTask postExecuteTask, NotificationSetting newSetting) {
		super(activity, postExecuteTask, "updateNotificationSetting");
		this.newSetting = newSetting;
	}
	
	public static void processUpdateNotificationSetting(Activity activity, CustomTask postExecuteTask, NotificationSetting newSetting) {
		new UpdateNotificationSettingTask(activity, postExecuteTask, newSetting).go();
	}

	@Override
	protected boolean processJSON(JSONArray json) {
		boolean success = false;
		// Success is the boolean "status" field of the reply's first object; an empty array, a
		// missing key or a non-boolean value throws JSONException, which is printed and leaves
		// success false.
		try {
			success = json.getJSONObject(0).getBoolean("status");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return success;
	}

	@Override
	protected void postExecute(Boolean result) {
		// Both outcomes show a toast, unlike UpdatePreferredTimeTask, which stays silent on
		// success.
		if (result) {
			Toast.makeText(context, "Saved notification Setting", Constants.TOAST_LENGTH).show();
		} else {
			Toast.makeText(context, "Error saving notification setting", Constants.TOAST_LENGTH).show();
		}
	}
	
	@Override
	protected String getURL() {
		return BackendService.getUpdateNotificationSettingURL(newSetting);
	}

}
