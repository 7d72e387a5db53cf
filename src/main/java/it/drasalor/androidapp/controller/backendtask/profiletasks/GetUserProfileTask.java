/*
 * Fetches the signed-in user's own profile and stores it through
 * UserProfileService.setUserProfile. processUserProfile builds the task and starts it with the
 * inherited go(). processJSON supplies the result and getURL supplies the fixed profile URL.
 */
package it.drasalor.androidapp.controller.backendtask.profiletasks;

import android.app.Activity;

import it.drasalor.androidapp.controller.backendtask.SimpleBackendAsyncTask;
import it.drasalor.androidapp.controller.service.BackendService;
import it.drasalor.androidapp.controller.service.UserProfileService;
import it.drasalor.androidapp.controller.util.CustomTask;
import it.drasalor.androidapp.model.UserProfile;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;

public class GetUserProfileTask extends SimpleBackendAsyncTask {
	/**
	 * Static flag returned for every instance, regardless of which activity started the task.
	 */
	private static AtomicBoolean isRunning = new AtomicBoolean(false);

	@Override
	protected AtomicBoolean getIsRunning() {
		return isRunning;
	}

	public static void processUserProfile(Activity activity, CustomTask postExecuteTask) {
		new GetUserProfileTask(activity, postExecuteTask).go();
	}

	private GetUserProfileTask(Activity activity, CustomTask postExecuteTask) {
		super(activity, postExecuteTask, "getuserprofile");
	}

	@Override
	protected boolean processJSON(JSONArray entity) {
		boolean output = false;
		List<UserProfile> profiles = UserProfile.getProfilesFromJSON(entity);
		// If no profiles are parsed, the method returns false and the stored profile is unchanged.
		// Only the first profile counts when several arrive.
		if (profiles.size() > 0) {
			UserProfile userProfile = profiles.get(0);
			UserProfileService.setUserProfile(userProfile);
			output = true;
		}
		return output;
	}

	@Override
	protected String getURL() {
		return BackendService.getProfileURL();
	}


}
