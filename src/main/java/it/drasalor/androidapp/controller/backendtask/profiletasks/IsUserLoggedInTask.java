/*
 * Asks the backend whether the current user is logged in: processUserLoggedIn creates the task and
 * starts it with go(), getURL names the endpoint, and processJSON turns the isUserLoggedIn flag of
 * the first array element into the task's boolean result.
 */
package it.drasalor.androidapp.controller.backendtask.profiletasks;

import android.content.Context;

import it.drasalor.androidapp.controller.backendtask.SimpleBackendAsyncTask;
import it.drasalor.androidapp.controller.service.BackendService;
import it.drasalor.androidapp.controller.util.CustomTask;

import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;

public class IsUserLoggedInTask extends SimpleBackendAsyncTask {
	/**
	 * Static, so every instance hands the same flag to the base class through getIsRunning.
	 */
	private static AtomicBoolean isRunning = new AtomicBoolean(false);

	@Override
	protected AtomicBoolean getIsRunning() {
		return isRunning;
	}

	/**
	 * Private, so processUserLoggedIn is the only way to create the task.
	 */
	private IsUserLoggedInTask(Context context, CustomTask postExecuteTask) {
		super(context, postExecuteTask, "blockuser");
	}

	public static void processUserLoggedIn(Context context, CustomTask postExecuteTask) {
		new IsUserLoggedInTask(context, postExecuteTask).go();
	}

	@Override
	protected boolean processJSON(JSONArray entity) {
		// The server's isUserLoggedIn value is the task's result, so false covers both "not logged
		// in" and a malformed or empty response.
		boolean output = false;

		try {
			output = entity.getJSONObject(0).getBoolean("isUserLoggedIn");
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return output;
	}

	@Override
	protected String getURL() {
		return BackendService.getIsUserLoggedInUrl();
	}


}
