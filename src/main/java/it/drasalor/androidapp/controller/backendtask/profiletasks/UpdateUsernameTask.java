/*
 * Sends a new username to the backend and turns the numeric status in the reply into a toast.
 * processJSON stores that status in a field, and postExecute reads the field to pick the message
 * instead of using its boolean argument. Because the status travels through instance state, both
 * calls must run on the same task object.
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

public class UpdateUsernameTask extends SimpleBackendAsyncTask {
	
	/**
	 * Reply status codes: 0 accepts the name, and 1 to 3 are the rejection reasons that
	 * postExecute maps to messages.
	 */
	private static final int ERROR_USERNAME_NOT_ALLOWED = 3;
	private static final int ERROR_USERNAME_EXISTS = 2;
	private static final int ERROR_USERNAME_TOO_SHORT = 1;
	private static final int USERNAME_ALLOWED = 0;
	
	private static AtomicBoolean isRunning=new AtomicBoolean(false);
	String newName;
	/**
	 * Given by the caller but overwritten in every branch of postExecute before it is shown.
	 */
	String statusText;
	// -1 until a reply is read, so a failed request is not reported as saved.
	int status = -1;

	@Override
	protected AtomicBoolean getIsRunning() {
		return UpdateUsernameTask.isRunning;
	}

	private UpdateUsernameTask(Activity activity, CustomTask postExecuteTask, String newName, String statusText) {
		super(activity, postExecuteTask, "updateUserName");
		this.newName = newName;
		this.statusText = statusText;
	}
	
	public static void processUpdateUsername(Activity activity, CustomTask postExecuteTask, String newName, String statusText) {
		new UpdateUsernameTask(activity, postExecuteTask, newName, statusText).go();
	}

	@Override
	protected boolean processJSON(JSONArray json) {
		boolean success = false;
		try {
			// A missing key, an empty array or a non-numeric value lands in the catch, which
			// resets status to -1 and so selects the default error message.
			status = json.getJSONObject(0).getInt("status");
			if (status == USERNAME_ALLOWED){
				success = true;
			}
		} catch (JSONException e) {
			status = -1;
			e.printStackTrace();
		}
		return success;
	}

	@Override
	protected void postExecute(Boolean result) {

		// Example: status 2 gives "Username already exists", while -1 or an unknown code such as 7
		// falls to the default error text. The result argument is not consulted at all.
		switch (status) {
		case ERROR_USERNAME_EXISTS:
			statusText = "Username already exists";
			break;

		case ERROR_USERNAME_NOT_ALLOWED:
			statusText = "Username is not allowed";
				break;
		case ERROR_USERNAME_TOO_SHORT:
			statusText = "Username too short";
				break;
		case USERNAME_ALLOWED:
			statusText = "Saved username";
				break;
		default:
			statusText = "Error saving username";
				break;
		}
		Toast.makeText(context, statusText, Constants.TOAST_LENGTH).show();
	}

	@Override
	protected String getURL() {
		return BackendService.getUpdateUserNameURL(newName);
	}

}
