/*
 * Polls the backend for upcoming quazzels, sending the stored quazzels hash. The list is replaced
 * only when the response hash differs. processJSON stores the parsed list and the new hash in
 * DrasalorService and raises performUpdate. That flag then lets the raw JSON be saved in
 * UserSettings and lets performPostExecute allow the post-execute task.
 */
package it.drasalor.androidapp.controller.backendtask;

import android.app.Activity;

import it.drasalor.androidapp.controller.service.BackendService;
import it.drasalor.androidapp.controller.service.DrasalorService;
import it.drasalor.androidapp.controller.util.CustomTask;
import it.drasalor.androidapp.model.Drasalor;
import it.drasalor.androidapp.model.UserSettings;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetUpcomingQuazzelsTask extends SimpleBackendAsyncTask {
    
    private static AtomicBoolean isRunning = new AtomicBoolean(false);
    /**
     * Per instance, it starts false and is set only when a changed hash is applied.
     */
    private AtomicBoolean performUpdate = new AtomicBoolean(false);
    
    @Override
    protected AtomicBoolean getIsRunning() {
        return isRunning;
    }
    
    public static void processUpcomingQuazzels(Activity currentActivity, 
            CustomTask postExecuteTask) {
        new GetUpcomingQuazzelsTask(currentActivity, postExecuteTask).go();
    }

    private GetUpcomingQuazzelsTask(Activity currentActivity, CustomTask postExecuteTask) {
        super(currentActivity, postExecuteTask, "getupcomingquazzels");
    }
    
    @Override
    protected void processResultStringOnSuccess(String resultString) {
        if (performUpdate.get()) {
            UserSettings.setQuazzelsJson(context, resultString);
        }
    }

    @Override
    protected boolean processJSON(JSONArray jsonArray) {
        boolean done = true;
        
        try {
            JSONObject quazzelsObject = jsonArray.getJSONObject(0);
            String hash = quazzelsObject.getString("hash");
            
            // Example: stored hash "a1" with response "a1" returns true and changes nothing.
            // Response "b2" replaces the list and stores "b2". A missing "quazzels" array throws
            // first, and both stay old.
            if (!hash.equals(DrasalorService.getQuazzelsHash())) {
                List<Drasalor> upcomingQuazzels = Drasalor.getQuazzelsFromJSON(quazzelsObject.getJSONArray("quazzels"));
                
                DrasalorService.setUpcomingQuazzels(upcomingQuazzels);
                DrasalorService.setQuazzelsHash(hash);
                
                performUpdate.set(true);
            }
        } catch (JSONException e) {
            // A JSON error leaves performUpdate false, so neither the cached JSON nor the
            // post-execute step is triggered.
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
        return BackendService.getUpcomingQuazzelsURL(
                DrasalorService.getQuazzelsHash());
    }
    
}
