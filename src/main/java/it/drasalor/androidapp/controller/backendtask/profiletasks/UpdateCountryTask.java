/*
 * Sends a new country for the user's profile to the backend and reports the outcome with a toast.
 * processUpdateCountry builds the task and starts it with the inherited go(). processJSON turns
 * the reply into a boolean, and postExecute chooses the message from it, while skipSuccessMessage
 * lets callers silence only the success toast.
 */
package it.drasalor.androidapp.controller.backendtask.profiletasks;

import android.app.Activity;
import android.widget.Toast;

import it.drasalor.androidapp.controller.backendtask.SimpleBackendAsyncTask;
import it.drasalor.androidapp.controller.service.BackendService;
import it.drasalor.androidapp.controller.util.CustomTask;
import it.drasalor.androidapp.model.Country;
import it.drasalor.androidapp.view.util.Constants;

import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;

public class UpdateCountryTask extends SimpleBackendAsyncTask {

	private static AtomicBoolean isRunning = new AtomicBoolean(false);

	Country newCountry;
	/**
	 * When true, a successful save shows no toast. A failed save still shows the error toast.
	 */
	boolean skipSuccessMessage;

	@Override
	protected AtomicBoolean getIsRunning() {
		return isRunning;
	}

	private UpdateCountryTask(Activity activity, CustomTask postExecuteTask, Country newCountry,
			boolean skipSuccessMessage) {
		super(activity, postExecuteTask, "updateCountry");
		this.newCountry = newCountry;
		this.skipSuccessMessage = skipSuccessMessage;
	}

	public static void processUpdateCountry(Activity activity, CustomTask postExecuteTask,
			Country newCountry, boolean skipSuccessMessage) {
		new UpdateCountryTask(activity, postExecuteTask, newCountry, skipSuccessMessage).go();
	}

	@Override
	protected boolean processJSON(JSONArray entity) {
		boolean output = false;
		try {
			// Success is the "status" field of the first element. A missing field, a non-boolean
			// value or an empty array throws JSONException, which leaves output false.
			output = entity.getJSONObject(0).getBoolean("status");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return output;
	}

	@Override
	protected void postExecute(Boolean result) {
		if (result) {
			if (!skipSuccessMessage) {
				Toast.makeText(context, "Saved country", Constants.TOAST_LENGTH).show();
			}
		} else {
			Toast.makeText(context, "Error saving country", Constants.TOAST_LENGTH).show();
		}
	}

	@Override
	protected String getURL() {
		return BackendService.getUpdateCountryURL(newCountry);
	}


}
