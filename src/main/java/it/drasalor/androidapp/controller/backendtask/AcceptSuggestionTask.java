/*
 * Asks the backend to accept one suggestion by id and shows a toast when the call succeeds. The
 * static isRunning flag is shared by all instances, so go() drops a second accept while one is
 * still running, even when it is for a different suggestion. processJSON returns true for any
 * response it is given, so the JSON content never turns a reply into a failure.
 */
package it.drasalor.androidapp.controller.backendtask;

import android.content.Context;
import android.widget.Toast;

import it.drasalor.androidapp.controller.service.BackendService;
import it.drasalor.androidapp.controller.util.CustomTask;
import it.drasalor.androidapp.view.util.Constants;

import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;

public class AcceptSuggestionTask extends SimpleBackendAsyncTask {
    private static AtomicBoolean isRunning = new AtomicBoolean(false);

    @Override
    protected AtomicBoolean getIsRunning() {
        return AcceptSuggestionTask.isRunning;
    }

    /**
     * Read by getURL when the task starts, so it must be set in the constructor before go().
     */
    int suggestionId;

    public AcceptSuggestionTask(Context context, int suggestionId,
                                CustomTask postExecuteTask) {
        super(context, postExecuteTask, "acceptsuggestion");
        this.suggestionId = suggestionId;
    }

    public static void processAcceptSuggestion(Context context,
                                               int suggestionId, CustomTask postExecuteTask) {
        new AcceptSuggestionTask(context, suggestionId, postExecuteTask).go();
    }

    @Override
    protected void postExecute(Boolean result) {
        if (result) {
            Toast.makeText(context, "accepted suggestion", Constants.TOAST_LENGTH).show();
        }
    }

    @Override
    protected boolean processJSON(JSONArray json) {
        return true;
    }

    @Override
    protected String getURL() {
        return BackendService.getAcceptSuggestionURL(suggestionId);
    }
}
