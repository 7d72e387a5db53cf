/*
 * Sends a new email address to the backend and shows a toast that can ask the user to confirm the
 * address. processUpdateEmail builds the task and starts it with the inherited go(). processJSON
 * records from the reply whether confirmation is needed, and postExecute reads that field to
 * compose the message. So postExecute depends on processJSON having set it on success.
 */
package it.drasalor.androidapp.controller.backendtask.profiletasks;

import android.app.Activity;
import android.widget.Toast;

import it.drasalor.androidapp.controller.backendtask.SimpleBackendAsyncTask;
import it.drasalor.androidapp.controller.service.BackendService;
import it.drasalor.androidapp.controller.util.CustomTask;
import it.drasalor.androidapp.view.util.Constants;

import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UpdateEmailTask extends SimpleBackendAsyncTask {

	private static AtomicBoolean isRunning = new AtomicBoolean(false);

	/**
	 * Boxed Boolean left null until processJSON sees a true status. It is set only on that path.
	 */
	Boolean confirmationNeeded;
	/**
	 * The value passed to the constructor is overwritten in both branches of postExecute.
	 */
	String statusText;
	String newEmail;

	@Override
	protected AtomicBoolean getIsRunning() {
		return isRunning;
	}

	private UpdateEmailTask(Activity activity, CustomTask postExecuteTask, String newEmail,
			String statusText) {
		super(activity, postExecuteTask, "updateEmail");
		this.statusText = statusText;
		this.newEmail = newEmail;

	}

	public static void processUpdateEmail(Activity activity, CustomTask postExecuteTask,
			String newEmail, String statusText) {
		new UpdateEmailTask(activity, postExecuteTask, newEmail, statusText).go();
	}

	@Override
	protected boolean processJSON(JSONArray entity) {
		boolean output = false;
		try {
			JSONObject jsonObject = entity.getJSONObject(0);
			Boolean status = jsonObject.getBoolean("status");

			if (status) {
				// A reply without "confirmationNeeded" counts as no confirmation. For example,
				// {"status":true} gives false, so the toast reads just "Saved email."
				if (jsonObject.has("confirmationNeeded")) {
					confirmationNeeded = jsonObject.getBoolean("confirmationNeeded");
				} else {
					confirmationNeeded = false;
				}
			}

			// A false status is returned as is, and confirmationNeeded stays null.
			output = status;
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return output;
	}

	@Override
	protected void postExecute(Boolean result) {
		if (result) {
			statusText = "Saved email.";
			// Read only when result is true, which is the same case in which processJSON assigned
			// it.
			if (this.confirmationNeeded) {
				statusText += " Please confirm your address by validating the link in your inbox.";
			}
			Toast.makeText(context, statusText, Constants.TOAST_LENGTH).show();
		} else {
			statusText = "Error saving email";
			Toast.makeText(context, statusText, Constants.TOAST_LENGTH).show();
		}
	}

	@Override
	protected String getURL() {
		return BackendService.getUpdateEmailURL(newEmail);
	}


}
