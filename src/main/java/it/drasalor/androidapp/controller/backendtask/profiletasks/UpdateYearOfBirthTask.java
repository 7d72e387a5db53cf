/*
 * Sends the user's year of birth to the backend and reports the result with a toast, optionally
 * staying silent on success. A static factory builds the task and calls go(). getURL reads the
 * year from the YearOfBirth model, processJSON reduces the reply to a boolean, and postExecute
 * picks the message from that boolean and skipSuccessMessage.
 */
package it.drasalor.androidapp.controller.backendtask.profiletasks;

import android.app.Activity;
import android.widget.Toast;

import it.drasalor.androidapp.controller.backendtask.SimpleBackendAsyncTask;
import it.drasalor.androidapp.controller.service.BackendService;
import it.drasalor.androidapp.controller.util.CustomTask;
import it.drasalor.androidapp.model.YearOfBirth;
import it.drasalor.androidapp.view.util.Constants;

import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;

public class UpdateYearOfBirthTask extends SimpleBackendAsyncTask {

	/**
	 * One flag shared by every instance of this class, handed to the base class through
	 * getIsRunning.
	 */
	private static AtomicBoolean isRunning=new AtomicBoolean(false);
	YearOfBirth newYearOfBirth;
	/**
	 * Comes from the factory's suppressMessage argument; it hides only the success toast, never
	 * the error toast.
	 */
	boolean skipSuccessMessage;

	@Override
	protected AtomicBoolean getIsRunning() {
		return UpdateYearOfBirthTask.isRunning;
	}

	private UpdateYearOfBirthTask(Activity activity, CustomTask postExecuteTask, YearOfBirth newYearOfBirth, boolean skipSuccessMessage) {
		super(activity, postExecuteTask, "updateUserName");
		this.newYearOfBirth = newYearOfBirth;
		this.skipSuccessMessage = skipSuccessMessage;
	}

	public static void processUpdateYearOfBirth(Activity activity, CustomTask postExecuteTask, YearOfBirth newYearOfBirth, boolean suppressMessage) {
		new UpdateYearOfBirthTask(activity, postExecuteTask, newYearOfBirth, suppressMessage).go();
	}

	@Override
	protected boolean processJSON(JSONArray json) {
		boolean success = false;
		try {
			// Success is the boolean "status" field of the first reply object; any JSONException
			// is printed and reported as failure.
			success = json.getJSONObject(0).getBoolean("status");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return success;
	}

	@Override
	protected void postExecute(Boolean result) {
		if (result) {
			if (!skipSuccessMessage) {
				Toast.makeText(context, "Saved year of birth", Constants.TOAST_LENGTH).show();
			}
		} else {
			Toast.makeText(context, "Error saving year of birth", Constants.TOAST_LENGTH).show();
		}
	}

	@Override
	protected String getURL() {
		// newYearOfBirth must be non-null here, since getYearOfBirth is called on it directly.
		return BackendService.getUpdateBirthyearURL(newYearOfBirth.getYearOfBirth());
	}

}
