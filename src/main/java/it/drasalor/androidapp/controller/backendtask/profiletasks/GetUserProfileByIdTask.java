/*
 * Loads another user's profile by id and caches it in UserProfileService, optionally also making
 * it the partner profile. processUserProfileById first checks the cache and only starts a backend
 * task on a miss. On a hit it applies the same partner-profile step and reports success to the
 * callback directly. getIsRunning keeps a separate flag for each profile id instead of one per
 * class.
 */
package it.drasalor.androidapp.controller.backendtask.profiletasks;

import android.app.Activity;

import it.drasalor.androidapp.controller.backendtask.SimpleBackendAsyncTask;
import it.drasalor.androidapp.controller.service.BackendService;
import it.drasalor.androidapp.controller.service.UserProfileService;
import it.drasalor.androidapp.controller.util.CustomTask;
import it.drasalor.androidapp.model.UserProfile;

import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;

public class GetUserProfileByIdTask extends SimpleBackendAsyncTask {

	/**
	 * Flags created lazily in getIsRunning, one per profile id. Requests for profile 7 all share
	 * one flag, while profile 8 gets its own.
	 */
	private static HashMap<Integer, AtomicBoolean> isRunningMap = new HashMap<Integer, AtomicBoolean>();

	@Override
	synchronized protected AtomicBoolean getIsRunning() {
		// On the first call for an id, the lookup returns null, so a false flag is created and
		// stored, and later calls return that same object.
		AtomicBoolean output = isRunningMap.get(profileId);
		if (output == null){
			output = new AtomicBoolean(false);
			isRunningMap.put(profileId, output);
		}
		return output;
	}

	int profileId;
	boolean setPartnerProfile;

	public static void processUserProfileById(Activity activity, int profileId,
			boolean setPartnerProfile, CustomTask postExecuteTask) {

		UserProfile userProfile = UserProfileService.getUserProfile(profileId);
		// On a cache miss the task runs and caches the profile itself. On a hit no request is made
		// and the callback receives true at once.
		if (userProfile == null) {
			new GetUserProfileByIdTask(activity, profileId, setPartnerProfile, postExecuteTask)
					.go();
		} else {
			// The partner profile is set even without a callback.
			if (setPartnerProfile) {
				UserProfileService.setPartnerProfile(userProfile);
			}
			if (postExecuteTask != null) {
				postExecuteTask.execute(true);
			}
		}
	}

	private GetUserProfileByIdTask(Activity activity, int profileId, boolean setPartnerProfile,
			CustomTask postExecuteTask) {
		super(activity, postExecuteTask, "getuserprofilebyid");
		this.setPartnerProfile = setPartnerProfile;
		this.profileId = profileId;
	}

	@Override
	protected boolean processJSON(JSONArray entity) {
		boolean output = false;
		List<UserProfile> profiles = UserProfile.getProfilesFromJSON(entity);
		// An empty result returns false and caches nothing. If several profiles come back, only
		// the first is used.
		if (profiles.size() > 0) {
			UserProfile userProfile = profiles.get(0);
			if (setPartnerProfile) {
				UserProfileService.setPartnerProfile(userProfile);
			}
			UserProfileService.putInUserProfileMap(userProfile);
			output = true;
		}
		return output;
	}

	@Override
	protected String getURL() {
		return BackendService.getProfileByIdURL(profileId);
	}


}
