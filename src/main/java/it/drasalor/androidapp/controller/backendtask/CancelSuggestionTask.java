/*
 * Asks the backend to cancel one suggestion by id and logs it on success. The static isRunning
 * flag means a cancel started while another cancel is running is dropped, whatever the suggestion
 * id. processJSON accepts any response, so the JSON content never makes the cancel fail.
 */
package it.drasalor.androidapp.controller.backendtask;

import android.content.Context;
import android.util.Log;

import it.drasalor.androidapp.controller.service.BackendService;
import it.drasalor.androidapp.controller.util.CustomTask;

import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;

public class CancelSuggestionTask extends SimpleBackendAsyncTask {
    private static AtomicBoolean isRunning = new AtomicBoolean(false);

    @Override
    protected AtomicBoolean getIsRunning() {
        return CancelSuggestionTask.isRunning;
    }

    int suggestionId;

    public CancelSuggestionTask(Context context, int suggestionId,
                                CustomTask postExecuteTask) {
        super(context, postExecuteTask, "cancelsuggestion");
        this.suggestionId = suggestionId;
    }

    /**
     * Returns as soon as the task is queued; the result reaches the caller only through
     * postExecuteTask.
     */
    public static void processCancelSuggestion(Context context,
                                               int suggestionId, CustomTask postExecuteTask) {
        new CancelSuggestionTask(context, suggestionId, postExecuteTask).go();
    }

    @Override
    protected void postExecute(Boolean result) {
        if (result) {
            Log.i("cancelsuggestion", "canceled suggestion");
        }
    }

    @Override
    protected boolean processJSON(JSONArray json) {
        return true;
    }

    @Override
    protected String getURL() {
        return BackendService.getCancelSuggestionURL(suggestionId);
    }
}
