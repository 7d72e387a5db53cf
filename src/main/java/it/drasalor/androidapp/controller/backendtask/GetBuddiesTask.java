package it.drasalor.androidapp.controller.backendtask;

import android.content.Context;
import android.util.Log;

import it.drasalor.androidapp.controller.service.BackendService;
import it.drasalor.androidapp.controller.service.BuddyService;
import it.drasalor.androidapp.controller.util.CustomTask;
import it.drasalor.androidapp.model.Buddy;
import it.drasalor.androidapp.model.UserSettings;
import it.drasalor.androidapp.view.fragment.ExtendedFragment;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Loads the user's buddy list, but only when the backend's hash differs from the one kept in
 * BuddyService. getURL sends the current hash. processJSON compares it with the reply's hash and,
 * only if they differ, stores the new hash and buddy list and sets performUpdate. performUpdate
 * then decides whether the raw JSON is saved to UserSettings and whether postExecute and the
 * caller's callback run at all. When the calling fragment is not visible, the network call is
 * skipped.
 */
public class GetBuddiesTask extends SimpleBackendAsyncTask {

    private static AtomicBoolean isRunning = new AtomicBoolean(false);
    /**
     * Static and replaced on every processBuddies call, so the fragment from the last call is the
     * one checked, even by a task that is already running.
     */
    private static ExtendedFragment extendedFragment;

    /**
     * Per instance and starts false; it turns true only when the reply brings a new hash.
     */
    private AtomicBoolean performUpdate;

    private GetBuddiesTask(Context context,
                           CustomTask postExecuteTask) {
        super(context, postExecuteTask, "getbuddies");
        performUpdate = new AtomicBoolean(false);
    }

    @Override
    protected AtomicBoolean getIsRunning() {
        return GetBuddiesTask.isRunning;
    }

    public static void processBuddies(Context context,
                                      CustomTask postExecuteTask, ExtendedFragment extendedFragmentCaller) {
        GetBuddiesTask.extendedFragment = extendedFragmentCaller;
        new GetBuddiesTask(context, postExecuteTask).go();
    }

    @Override
    protected Boolean doInBackground(String... params) {
        Boolean result;
        // A hidden fragment means no request is made. The task still returns true, but
        // performUpdate stays false, so no callbacks run.
        if (!extendedFragment.isFragmentVisible()) {
            Log.d("GetBuddiesTask", "Fragment not visible. Preventing unnecessary backend call.");
            result = true;
        } else {
            result =  super.doInBackground(params);
        }
        return result;
    }

    @Override
    protected boolean performPostExecute() {
        // Skips postExecute and the caller's task when nothing changed, so the UI is only
        // refreshed for new data.
        return performUpdate.get();
    }

    @Override
    protected void processResultStringOnSuccess(String result) {
        // The raw reply is saved only when processJSON has already taken in a changed list, so the
        // saved copy matches BuddyService.
        if (performUpdate.get()) {
            UserSettings.setBuddiesJson(context, result);
        }
    }

    @Override
    protected boolean processJSON(JSONArray json) {
        boolean result = false;
        JSONObject state;
        try {
            state = json.getJSONObject(0);
            String newHash = state.getString("hash");
            String oldHash = BuddyService.getBuddiesHash();

            // Example: stored hash "a" and reply hash "a" means nothing changes and the task
            // succeeds quietly. A reply hash of "b" replaces the list and sets performUpdate.
            if (!newHash.equals(oldHash)) {
                BuddyService.setBuddiesHash(newHash);
                JSONArray buddyJsonArray = state
                        .getJSONArray("buddies");
                List<Buddy> buddies = Buddy.getBuddiesFromJSON(buddyJsonArray);

                BuddyService.setBuddies(buddies);

                performUpdate.set(true);
            }
            // Set even when the hash is unchanged, because an unchanged list is a normal reply and
            // not an error.
            result = true;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }

    @Override
    protected String getURL() {
        return BackendService.getBuddiesURL(BuddyService.getBuddiesHash());
    }
}
