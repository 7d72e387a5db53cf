/*
 * Polls the backend for missed calls, sending the stored missed-calls hash. A new list is applied
 * only when the response hash differs. processJSON stores the parsed suggestions and the new hash
 * in DrasalorService and raises performUpdate. That flag then gates both the save of the raw JSON
 * in UserSettings and performPostExecute.
 */
package it.drasalor.androidapp.controller.backendtask;

import android.content.Context;

import it.drasalor.androidapp.controller.service.BackendService;
import it.drasalor.androidapp.controller.service.DrasalorService;
import it.drasalor.androidapp.controller.util.CustomTask;
import it.drasalor.androidapp.model.Suggestion;
import it.drasalor.androidapp.model.UserSettings;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetMissedCallsTask extends SimpleBackendAsyncTask {
    
    private static AtomicBoolean isRunning = new AtomicBoolean(false);
    /**
     * Per instance, it starts false and is set only after a changed hash is applied. Both
     * processResultStringOnSuccess and performPostExecute read it.
     */
    private AtomicBoolean performUpdate = new AtomicBoolean(false);

    @Override
    protected AtomicBoolean getIsRunning() {
        return isRunning;
    }
    
    public static void processMissedCalls(Context currentActivity, CustomTask postExecuteTask) {
        new GetMissedCallsTask(currentActivity, postExecuteTask).go();
    }

    private GetMissedCallsTask(Context currentActivity, CustomTask postExecuteTask) {
        super(currentActivity, postExecuteTask, "getmissedcalls");
    }
    
    @Override
    protected void processResultStringOnSuccess(String resultString) {
        if (performUpdate.get()) {
            UserSettings.setMissedCallsJson(context, resultString);
        }
    }
    

   @Override
    protected boolean processJSON(JSONArray jsonArray) {
        boolean done = true; 
        
        try {
            // An empty array, or a missing "hash" or "missedCalls" field, throws JSONException.
            // The stored calls and hash then stay unchanged and false is returned.
            JSONObject suggestionsObject = jsonArray.getJSONObject(0);
            //Get missed calls hash
            String hash = suggestionsObject.getString("hash");
            
            //If it's different from the one stored
            if (!hash.equals(DrasalorService.getMissedCallsHash())) {
                //Update hash and grab new missed calls
                List<Suggestion> suggestions = Suggestion.getSuggestionsFromJSON(
                        suggestionsObject.getJSONArray("missedCalls"));
                // Example: stored hash "a1" with response hash "b2" replaces the missed calls.
                // "b2" then becomes the hash that the next getURL call sends.
                DrasalorService.setMissedCalls(suggestions);
                DrasalorService.setMissedCallsHash(hash);
                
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
        return BackendService.getMissedCallsUrl(DrasalorService.getMissedCallsHash());
    }
    
}
