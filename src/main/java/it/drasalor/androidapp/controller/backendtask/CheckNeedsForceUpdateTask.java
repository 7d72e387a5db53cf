/*
 * Asks the backend whether the app must be updated and stores the answer in UpdateService. The
 * task succeeds only when the reply can be read. The static isRunning flag stops two checks from
 * running at once. Callers learn the outcome through postExecuteTask and can then read the flag
 * from UpdateService.
 */
package it.drasalor.androidapp.controller.backendtask;

import android.content.Context;

import it.drasalor.androidapp.controller.service.BackendService;
import it.drasalor.androidapp.controller.service.UpdateService;
import it.drasalor.androidapp.controller.util.CustomTask;

import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CheckNeedsForceUpdateTask extends SimpleBackendAsyncTask {
    private static AtomicBoolean isRunning = new AtomicBoolean(false);

    @Override
    protected AtomicBoolean getIsRunning() {
        return CheckNeedsForceUpdateTask.isRunning;
    }

    public static void processCheckNeedsForceUpdateTask(Context context, CustomTask postExecuteTask) {
        new CheckNeedsForceUpdateTask(context, postExecuteTask).go();
    }

    private CheckNeedsForceUpdateTask(Context context,
                                      CustomTask postExecuteTask) {
        super(context, postExecuteTask, "needsForceUpdate");
    }

    @Override
    protected boolean processJSON(JSONArray json) {
        boolean result = false;
        try {
            // Expects an array whose first element holds a boolean needsForceUpdate. An empty
            // array or a missing key throws JSONException, so the stored flag is left as it was
            // and the task fails.
            JSONObject state = json.getJSONObject(0);
            boolean needsForceUpdate = state.getBoolean("needsForceUpdate");
            UpdateService.setNeedsForceUpdate(needsForceUpdate);
            // Set only after the flag has been stored, so success means UpdateService holds a
            // fresh value.
            result = true;

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }

    @Override
    protected String getURL() {
        String url = BackendService.getNeedsForceUpdateURL();
        return url;
    }
}
