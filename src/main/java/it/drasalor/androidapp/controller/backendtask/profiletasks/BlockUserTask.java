/*
 * Asks the backend to block the user behind a Buddy, then stores the buddy object that the backend
 * returns in place of the local one. The static processBlockUserTask builds the task and starts it
 * with the inherited go(). getURL, processJSON and postExecute are the hooks this class supplies
 * to the base class, and getIsRunning hands it one flag shared by every instance.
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

public class BlockUserTask extends SimpleBackendAsyncTask {
	/**
	 * One static flag for the whole class, so every block request shares it whichever buddy it
	 * targets.
	 */
	private static AtomicBoolean isRunning = new AtomicBoolean(false);

	Buddy buddy;

	@Override
	protected AtomicBoolean getIsRunning() {
		return isRunning;
	}

	private BlockUserTask(Context context, Buddy buddy, CustomTask postExecuteTask) {
		super(context, postExecuteTask, "blockuser");
		this.buddy = buddy;
	}

	public static void processBlockUserTask(Context context, Buddy buddy,
			CustomTask postExecuteTask) {
		new BlockUserTask(context, buddy, postExecuteTask).go();
	}

	@Override
	protected void postExecute(Boolean result) {
		if (result) {
			Toast.makeText(context, "blocked user", Constants.TOAST_LENGTH).show();
		}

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
	protected String getURL() {
		// The user id comes from buddy.getUserProfile(), so the buddy and its profile must both be
		// set before the URL is built.
		return BackendService.getBlockUserURL(buddy.getUserProfile().getUserId());
	}


}
