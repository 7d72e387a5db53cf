/*
 * Asks the backend to send a confirmation mail and tells the user the outcome with a toast chosen
 * from the boolean status in the reply.
 */
package it.drasalor.androidapp.controller.backendtask;

import android.app.Activity;
import android.widget.Toast;

import it.drasalor.androidapp.controller.service.BackendService;
import it.drasalor.androidapp.controller.util.CustomTask;
import it.drasalor.androidapp.view.util.Constants;

import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;

public class SendConfirmationMailTask extends SimpleBackendAsyncTask {

	/**
	 * Static flag shared by all instances and returned to the base class through getIsRunning.
	 */
	private static AtomicBoolean isRunning = new AtomicBoolean(false);

	@Override
	protected AtomicBoolean getIsRunning() {
		return isRunning;
	}

	/**
	 * Private, so callers start the task only through processSendConfirmationMail.
	 */
	private SendConfirmationMailTask(Activity activity, CustomTask postExecuteTask) {
		super(activity, postExecuteTask, "sendConfirmationMail");
	}

	public static void processSendConfirmationMail(Activity activity, CustomTask postExecuteTask) {
		new SendConfirmationMailTask(activity, postExecuteTask).go();
	}

	@Override
	protected boolean processJSON(JSONArray json) {
		boolean success = false;
		// An empty array, a missing status key or a non-boolean value throws and leaves success
		// false, so the reply counts as failed.
		try {
			success = json.getJSONObject(0).getBoolean("status");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return success;
	}

	@Override
	protected void postExecute(Boolean result) {
		String statusText;
		if (result) {
			statusText = "Sent confirmation mail. Please check your inbox.";
		} else {
			statusText = "Error Sending confirmation email";
		}
		Toast.makeText(context, statusText, Constants.TOAST_LENGTH).show();
	}

	@Override
	protected String getURL() {
		return BackendService.getSendConfirmationMailURL();
	}
}
