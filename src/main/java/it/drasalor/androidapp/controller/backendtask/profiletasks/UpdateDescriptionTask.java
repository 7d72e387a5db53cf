/*
 * Sends a new profile description to the backend and shows a toast for success or failure.
 * processUpdateDescription creates the task and starts it with the inherited go(). getURL builds
 * the request from newDescription, processJSON reads the reply's status flag, and postExecute
 * picks the message from the result.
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

public class UpdateDescriptionTask extends SimpleBackendAsyncTask {

	/**
	 * Static flag, shared by every instance of this task.
	 */
	private static AtomicBoolean isRunning = new AtomicBoolean(false);

	String newDescription;

	@Override
	protected AtomicBoolean getIsRunning() {
		return isRunning;
	}

	private UpdateDescriptionTask(Activity activity, CustomTask postExecuteTask,
			String newDescription) {
		super(activity, postExecuteTask, "updateUserName");
		this.newDescription = newDescription;
	}

	public static void processUpdateDescription(Activity activity, CustomTask postExecuteTask,
			String newDescription) {
		new UpdateDescriptionTask(activity, postExecuteTask, newDescription).go();
	}

	@Override
	protected boolean processJSON(JSONArray entity) {
		boolean output = false;
		try {
			// The reply's first element must carry a boolean "status". An empty array or a missing
			// key is caught, and the method returns false.
			output = entity.getJSONObject(0).getBoolean("status");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return output;
	}

	@Override
	protected void postExecute(Boolean result) {
		// Unlike the country and language tasks, there is no option to suppress the success toast
		// here.
		if (result) {
			Toast.makeText(context, "Saved description", Constants.TOAST_LENGTH).show();
		} else {
			Toast.makeText(context, "Error saving description", Constants.TOAST_LENGTH).show();
		}
	}

	@Override
	protected String getURL() {
		return BackendService.getUpdateDescriptionURL(newDescription);
	}


}
