/*
 * Tells the backend to finish the current user's sign-up, and succeeds only if the reply's first
 * object has status true. A reply that cannot be read counts as a failure, just like a false
 * status. The static isRunning flag drops a repeated request while one is running.
 */
package it.drasalor.androidapp.controller.backendtask;

import android.app.Activity;

import it.drasalor.androidapp.controller.service.BackendService;
import it.drasalor.androidapp.controller.util.CustomTask;

import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;

public class CompleteSignupTask extends SimpleBackendAsyncTask {
    private static AtomicBoolean isRunning = new AtomicBoolean(false);

    @Override
    protected AtomicBoolean getIsRunning() {
        return CompleteSignupTask.isRunning;
    }

    public static void processCompleteSignup(Activity activity,
                                             CustomTask postExecuteTask) {
        new CompleteSignupTask(activity, postExecuteTask).go();
    }

    private CompleteSignupTask(Activity context, CustomTask postExecuteTask) {
        super(context, postExecuteTask, "completeSignup");
    }

    @Override
    protected boolean processJSON(JSONArray json) {
        boolean status = false;
        try {
            // A missing status key or an empty array throws here, and status keeps its default of
            // false.
            status = json.getJSONObject(0).getBoolean("status");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return status;
    }

    @Override
    protected String getURL() {
        return BackendService.getCompleteSignupURL();
    }
}
