/*
 * Runs a start-up batch of backend requests and stores what some of the replies contain.
 * processResult receives one reply together with the URL it came from and picks a branch by
 * comparing that URL with the same BackendService builders used in getURLs. From those replies it
 * fills the profile, the profile-complete flag and the timing config into UserSettings and
 * UserProfileService; the other replies are only logged or ignored.
 */
package it.drasalor.androidapp.controller.backendtask;

import android.app.Activity;
import android.util.Log;

import it.drasalor.androidapp.controller.service.BackendService;
import it.drasalor.androidapp.controller.service.UserProfileService;
import it.drasalor.androidapp.controller.util.CustomTask;
import it.drasalor.androidapp.model.UserProfile;
import it.drasalor.androidapp.model.UserSettings;
import it.drasalor.androidapp.view.util.FormatHelpers;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InitDataTask extends BackendAsyncTask {

	/**
	 * Static, so one flag is shared by every InitDataTask; getIsRunning hands it to the base
	 * class.
	 */
	private static AtomicBoolean isRunning = new AtomicBoolean(false);

	public InitDataTask(Activity activity, CustomTask postExecuteTask) {
		super(activity, postExecuteTask, "initdata");
	}

	/**
	 * Defaults to true, so a null array, an empty array, or a first object lacking a boolean
	 * isProfileComplete all count as complete.
	 */
	private static boolean isProfileComplete(JSONArray json) {
		boolean isProfileComplete = true;
		if(json != null) {
			if (json.length() > 0) {
				try {
					isProfileComplete = json.getJSONObject(0).getBoolean("isProfileComplete");
					
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		return isProfileComplete;
	}

	@Override
	protected boolean processResult(String result, String url) {
        if(url.equals(BackendService.getOnPostLoginUrl())) {
            Log.i("initdata", "postlogin performed");
        }

		if (url.equals(BackendService.getProfileURL())) {
			JSONArray profilesJSON = BackendService.getJSONArrayFromResult(result);
			List<UserProfile> profiles = UserProfile.getProfilesFromJSON(profilesJSON);
			// Only the first profile is used; an empty list leaves the stored user id and profile
			// unchanged.
			if (profiles.size() > 0) {
				UserProfile profile = profiles.get(0);
				UserSettings.setUserId(context, profile.getId());
				UserProfileService.setUserProfile(profile);
			}
		}

		if (url.equals(BackendService.getIsProfileCompleteURL())) {
			JSONArray isProfileCompleteJSON = BackendService.getJSONArrayFromResult(result);
			boolean isProfileComplete = isProfileComplete(isProfileCompleteJSON);
			UserProfileService.setIsProfileComplete(isProfileComplete);
		
		} else if (url.equals(BackendService.getSetUserUTCDeltaURL(FormatHelpers.getUTCDiff()))) {
			//nothing to do here
		
		} else if (url.equals(BackendService.getLatestNewsURL())) {
			//nothing to do here
		
		}  else if (url.equals(BackendService.getConfigURL())) {
			JSONArray configArray = BackendService.getJSONArrayFromResult(result);
			if (configArray.length() > 0) {
				// All three values are read before any is stored, so one missing or non-integer
				// key throws and leaves every stored setting unchanged.
				try {
					JSONObject configObject = configArray.getJSONObject(0);
					int drasalorAccessibleBeforeTime = configObject.getInt("drasalorAccessibleBeforeTime");
					int drasalorAccessibleAfterTime = configObject.getInt("drasalorAccessibleAfterTime");
					int suggestionInstantLockAfterTimeInSeconds = configObject.getInt("suggestionInstantLockAfterTime");
					UserSettings.setDrasalorAccessibleAfterTime(context, drasalorAccessibleAfterTime);
					UserSettings.setDrasalorAccessibleBeforeTime(context, drasalorAccessibleBeforeTime);
					UserSettings.setDrasalorAccessibleAfterTime(context, drasalorAccessibleAfterTime);
					UserSettings.setSuggestionInstantLockAfterTimeInSeconds(context, suggestionInstantLockAfterTimeInSeconds);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}

		// Returns true even for URLs that matched no branch or whose JSON failed to parse.
		return true;
	}

	@Override
	protected String[] getURLs() {
		// Each URL here is matched again in processResult by calling the same builder, so a URL
		// added here needs a branch there if its reply must be stored.
		return new String[] {
			BackendService.getSetUserUTCDeltaURL(FormatHelpers.getUTCDiff()), 
			BackendService.getProfileURL(), 
			BackendService.getIsProfileCompleteURL(), 
			BackendService.getLatestNewsURL(),
			BackendService.getConfigURL(),
            BackendService.getSetLimitedAccessFalseUrl(),
            BackendService.getOnPostLoginUrl()
		};
	}

	@Override
	protected AtomicBoolean getIsRunning() {
        return isRunning;
	}
}
