/*
 * Asks the backend to unblock the user behind a Buddy and stores the buddy object it returns in
 * place of the local one. processUnblockUserTask builds the task and starts it with the inherited
 * go(). The class supplies getURL, processJSON and postExecute as hooks, and getIsRunning returns
 * one flag shared by every instance.
 */
package it.drasalor.androidapp.controller.backendtask.profiletasks;

import android.content.Context;
import android.widget.Toast;

import it.drasalor.androidapp.controller.backendtask.SimpleBackendAsyncTask;
import it.drasalor.androidapp.controller.service.BackendService;
import it.drasalor.androidapp.controller.service.BuddyService;
import it.drasalor.androidapp.controller.util.CustomTask;
import it.drasalor.androidapp.model.Buddy;
import it.drasalor.androidapp.view.util.Constants;

import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UnblockUserTask extends SimpleBackendAsyncTask {
	/**
	 * One static flag for the whole class, shared by unblock requests for any buddy.
	 */
	private static AtomicBoolean isRunning = new AtomicBoolean(false);

	Buddy buddy;

	@Override
	protected AtomicBoolean getIsRunning() {
		return isRunning;
	}

	private UnblockUserTask(Context context, Buddy buddy, CustomTask postExecuteTask) {
		super(context, postExecuteTask, "unblockuser");
		this.buddy = buddy;
	}

	public static void processUnblockUserTask(Context context, Buddy buddy,
			CustomTask postExecuteTask) {
		new UnblockUserTask(context, buddy, postExecuteTask).go();
	}

	@Override
	protected boolean processJSON(JSONArray entity) {
		boolean output = false;
		try {
			JSONObject buddyObject = entity.getJSONObject(0);
			Buddy updatedBuddy = Buddy.mapJSONObject(buddyObject);
			BuddyService.putInUserBuddyMap(updatedBuddy);
			output = true;
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return output;
	}

	@Override
	protected void postExecute(Boolean result) {
		// The toast appears only on success. A failure stays silent here.
		if (result) {
			Toast.makeText(context, "unblocked user", Constants.TOAST_LENGTH).show();
		}

	}

	@Override
	protected String getURL() {
		// Needs buddy and buddy.getUserProfile() to be non-null, because the user id is taken from
		// them.
		return BackendService.getUnblockUserURL(buddy.getUserProfile().getUserId());
	}


}
