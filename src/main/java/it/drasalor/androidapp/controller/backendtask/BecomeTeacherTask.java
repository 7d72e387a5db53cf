/*
 * Tells the backend to make the current user a teacher, and on success shows a toast and writes an
 * info log. The static isRunning flag drops repeated requests while one is running. The private
 * constructor means calls go through processBecomeTeacher with an Activity. processJSON accepts
 * any parsed response, so only the base class's own failure checks can make the call fail.
 */
package it.drasalor.androidapp.controller.backendtask;

import android.app.Activity;
import android.util.Log;
import android.widget.Toast;

import it.drasalor.androidapp.controller.service.BackendService;
import it.drasalor.androidapp.controller.util.CustomTask;
import it.drasalor.androidapp.view.util.Constants;

import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;

public class BecomeTeacherTask extends SimpleBackendAsyncTask {
    private static AtomicBoolean isRunning = new AtomicBoolean(false);

    @Override
    protected AtomicBoolean getIsRunning() {
        return BecomeTeacherTask.isRunning;
    }

    /**
     * Builds a new task and starts it right away; if one is already running, the new one is
     * dropped without running the callback.
     */
    public static void processBecomeTeacher(Activity activity, CustomTask postExecuteTask) {
        new BecomeTeacherTask(activity, postExecuteTask).go();
    }

    private BecomeTeacherTask(Activity context,
                              CustomTask postExecuteTask) {
        super(context, postExecuteTask, "becomeTeacher");
    }

    @Override
    protected void postExecute(Boolean result) {
        if (result) {
            Toast.makeText(context, "You are a teacher", Constants.TOAST_LENGTH).show();
            Log.i("become Teacher", "you became a teacher");
        }
    }

    @Override
    protected boolean processJSON(JSONArray json) {
        return true;
    }

    @Override
    protected String getURL() {
        return BackendService.getBecomeTeacherUrl();
    }
}
