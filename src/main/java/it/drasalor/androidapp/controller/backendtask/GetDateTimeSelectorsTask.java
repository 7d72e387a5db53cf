/*
 * Fetches the date-time selectors of one user from the backend and stores each under that user's
 * id. The static factory builds a task for the target user id and starts it with go, and both
 * getURL and processJSON read that same id.
 */
package it.drasalor.androidapp.controller.backendtask;

import android.app.Activity;

import it.drasalor.androidapp.controller.service.BackendService;
import it.drasalor.androidapp.controller.service.DrasalorService;
import it.drasalor.androidapp.controller.util.CustomTask;
import it.drasalor.androidapp.model.DateTimeSelector;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;

public class GetDateTimeSelectorsTask extends SimpleBackendAsyncTask {
    
    private static AtomicBoolean isRunning = new AtomicBoolean(false);
    
    @Override
    protected AtomicBoolean getIsRunning() {
        return isRunning;
    }
    
    public static void processDateTimeSelector(Activity currentActivity, CustomTask postExecuteTask,
            int targetUserId) {
        new GetDateTimeSelectorsTask(currentActivity, postExecuteTask, targetUserId).go();
    }

    private GetDateTimeSelectorsTask(Activity currentActivity, CustomTask postExecuteTask,
            int targetUserId) {
        super(currentActivity, postExecuteTask, "getDateTimeSelector");
        this.targetUserId = targetUserId;
    }

    /**
     * Set once in the constructor; it chooses both the URL requested and the user that the parsed
     * selectors are stored under.
     */
    int targetUserId;

    @Override
    protected boolean processJSON(JSONArray jsonArray) {
        List<DateTimeSelector> selectors = DateTimeSelector.getDateTimeSelectorsFromJSON(jsonArray);
        
        for (DateTimeSelector selector : selectors) {
            DrasalorService.setDateTimeSelector(targetUserId, selector);
        }
        
        // True is returned whatever was parsed, so a response with no selectors stores nothing and
        // still counts as success.
        return true;
    }

    @Override
    protected String getURL() {
        return BackendService.getDateTimeSelectorUrl(targetUserId);
    }
    
}
