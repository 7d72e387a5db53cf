/*
 * Asks the backend for the user's count of unseen suggestions and stores it in UserProfileService.
 * No hash is sent, so every successful run overwrites the count.
 */
package it.drasalor.androidapp.controller.backendtask;

import android.content.Context;

import it.drasalor.androidapp.controller.service.BackendService;
import it.drasalor.androidapp.controller.service.UserProfileService;
import it.drasalor.androidapp.controller.util.CustomTask;

import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetUnseenSuggestionsTask extends SimpleBackendAsyncTask {
    
    /**
     * Static flag shared by every instance of this task and returned by getIsRunning.
     */
    private static AtomicBoolean isRunning = new AtomicBoolean(false);
    
    @Override
    protected AtomicBoolean getIsRunning() {
        return isRunning;
    }
    
    public static void processGetUnseenSuggestions(Context context, CustomTask postExecuteTask) {
        new GetUnseenSuggestionsTask(context, postExecuteTask).go();
    }

    private GetUnseenSuggestionsTask(Context context, CustomTask postExecuteTask) {
        super(context, postExecuteTask, "unseenSuggestions");
    }

    @Override
    protected boolean processJSON(JSONArray jsonArray) {
        boolean result = false;
        
        try {
            // Example: [{"unseenSuggestions":2}] stores 2. An empty array, or a field that getInt
            // cannot read, throws and keeps the old count, and false is returned.
            JSONObject jsonObject = jsonArray.getJSONObject(0);
            int unseenSuggestions = jsonObject.getInt("unseenSuggestions");
            
            UserProfileService.setUnseenSuggestions(unseenSuggestions);
            
            result = true;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        
        return result;
    }

    @Override
    protected String getURL() {
        return BackendService.getUnseenSuggestionsURL();
    }
    
}
