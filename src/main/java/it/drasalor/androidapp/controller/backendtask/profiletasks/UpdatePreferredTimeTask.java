/*
 * Sends a changed preferred time to the backend, where BackendService builds it into the request
 * URL, and warns the user only when saving fails. It follows the same pattern as the other
 * single-setting tasks: a private constructor reached through a static factory that calls go(),
 * plus getURL, processJSON and postExecute overrides of SimpleBackendAsyncTask.
 */
package it.drasalor.androidapp.controller.backendtask.profiletasks;

import android.app.Activity;
import android.widget.Toast;

import it.drasalor.androidapp.controller.backendtask.SimpleBackendAsyncTask;
import it.drasalor.androidapp.controller.service.BackendService;
import it.drasalor.androidapp.controller.util.CustomTask;
import it.drasalor.androidapp.model.PreferredTime;
import it.drasalor.androidapp.view.util.Constants;

import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;

public class UpdatePreferredTimeTask extends SimpleBackendAsyncTask {

	/**
	 * Shared by all instances of this class through getIsRunning rather than held per task.
	 */
	private static AtomicBoolean isRunning=new AtomicBoolean(false);
	PreferredTime preferredTime;

	@Override
	protected AtomicBoolean getIsRunning() {
		return UpdatePreferredTimeTask.isRunning;
	}

	private UpdatePreferredTimeTask(Activity activity,
			CustomTask postExecuteTask, PreferredTime preferredTime) {
		super(activity, postExecuteTask, "updatePreferredTime");
		this.preferredTime = preferredTime;
	}

	public static void processUpdatePreferredTime(Activity activity, CustomTask postExecuteTask, PreferredTime preferredTime) {
		new UpdatePreferredTimeTask(activity, postExecuteTask, preferredTime).go();
	}

	@Override
	protected boolean processJSON(JSONArray json) {
		boolean success = false;
		try {
			// Reads the boolean "status" field of the first reply object; any JSONException (empty
			// array, missing or non-boolean field) is printed and the result stays false.
			success = json.getJSONObject(0).getBoolean("status");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return success;
	}

	@Override
	protected void postExecute(Boolean result) {
		// A successful save shows nothing; only a false result produces a toast.
		if (!result){
			Toast.makeText(context, "Error saving preferred time", Constants.TOAST_LENGTH).show();
		}
	}

	@Override
	protected String getURL() {
		return BackendService.getUpdatePreferredTimeURL(preferredTime);
	}

}
