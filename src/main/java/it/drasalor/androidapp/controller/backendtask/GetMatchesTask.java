/*
 * Polls the backend for matching profiles, sending the stored matches hash, and applies a new list
 * only when the response hash differs. processMatches records the calling fragment and starts the
 * task, and doInBackground skips the request while that fragment is hidden. processJSON compares
 * the hashes, replaces the profiles and the hash in UserProfileService and raises performUpdate.
 * That flag then lets processResultStringOnSuccess save the raw response and lets
 * performPostExecute allow the post-execute task.
 */
package it.drasalor.androidapp.controller.backendtask;

import android.app.Activity;
import android.util.Log;

import it.drasalor.androidapp.controller.service.BackendService;
import it.drasalor.androidapp.controller.service.UserProfileService;
import it.drasalor.androidapp.controller.util.CustomTask;
import it.drasalor.androidapp.model.UserProfile;
import it.drasalor.androidapp.model.UserSettings;
import it.drasalor.androidapp.view.fragment.ExtendedFragment;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetMatchesTask extends SimpleBackendAsyncTask {
    
    
    private static AtomicBoolean isRunning = new AtomicBoolean(false);
    private AtomicBoolean performUpdate = new AtomicBoolean(false);
    /**
     * Static, so every instance checks the fragment passed to the latest processMatches call.
     */
    private static ExtendedFragment extendedFragment;

    @Override
    protected AtomicBoolean getIsRunning() {
        return isRunning;
    }
    
    public static void processMatches(Activity currentActivity, CustomTask postExecuteTask,
            ExtendedFragment extendedFragmentCaller) {
        extendedFragment = extendedFragmentCaller;
        new GetMatchesTask(currentActivity, postExecuteTask).go();
    }

    private GetMatchesTask(Activity currentActivity, CustomTask postExecuteTask) {
        super(currentActivity, postExecuteTask, "getmatches");
    }
    
    @Override
    protected Boolean doInBackground(String... params) {
        //Skip the backend call if the fragment is no longer visible
        if (!extendedFragment.isFragmentVisible()) {
            Log.d("GetMatchesTask", "Fragment not visible. Preventing unnecessary backend call.");
            // Reports success without a request, so performUpdate stays false and no stored state
            // changes.
            return true;
        }
        
        return super.doInBackground(params);
    }
    
    @Override
    protected void processResultStringOnSuccess(String resultString) {
        // Saved only when this instance's processJSON found a new hash, so an unchanged response
        // keeps the stored JSON.
        if (performUpdate.get()) {
            UserSettings.setMatchesJson(context, resultString);
        }
    }
    

   @Override
    protected boolean processJSON(JSONArray jsonArray) {
        boolean done = true; 
        
        try {
            // Example: stored hash "a1" with response hash "a1" changes nothing and returns true.
            // Response hash "b2" replaces the profiles, stores "b2" and sets performUpdate.
            JSONObject matchesObject = jsonArray.getJSONObject(0);
            //Get matching area hash
            String hash = matchesObject.getString("hash");
            
            //If it's different from the one stored
            if (!hash.equals(UserProfileService.getMatchesHash())) {
                //Update hash and grab new matching profiles
                List<UserProfile> matchingProfiles = UserProfile.getProfilesFromJSON(
                        matchesObject.getJSONArray("matchingProfiles"));
                // Profiles are stored before the hash. A missing matchingProfiles array throws
                // before either is set, so the old hash is still sent next time.
                UserProfileService.setMatchingProfiles(matchingProfiles);
                UserProfileService.setMatchesHash(hash);
                
                performUpdate.set(true);
            } 
        } catch (JSONException e) {
            e.printStackTrace();
            done = false;
        }
        return done;
    }

    @Override
    protected boolean performPostExecute() {
        return performUpdate.get();
    }

    @Override
    protected String getURL() {
        return BackendService.getMatchesURL(UserProfileService.getMatchesHash());
    }
    
}
