/*
 * Cancels one drasalor on the backend, and on success removes the local reminder for it through
 * NotificationService. Which drasalor is cancelled comes from the Drasalor given at creation,
 * whose id is used both in the URL and when removing the reminder. processJSON accepts any
 * response, so the reminder stays in place only when the base task reports a failure.
 */
package it.drasalor.androidapp.controller.backendtask;

import android.app.Activity;
import android.util.Log;

import it.drasalor.androidapp.controller.service.BackendService;
import it.drasalor.androidapp.controller.service.notification.NotificationService;
import it.drasalor.androidapp.controller.util.CustomTask;
import it.drasalor.androidapp.model.Drasalor;

import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;

public class CancelDrasalorTask extends SimpleBackendAsyncTask {
    /**
     * Shared across instances: cancelling another drasalor while a cancel is still running is
     * dropped, not queued.
     */
    private static AtomicBoolean isRunning = new AtomicBoolean(false);

    @Override
    protected AtomicBoolean getIsRunning() {
        return CancelDrasalorTask.isRunning;
    }

    /**
     * Must not be null, because getURL and postExecute both call getId on it.
     */
    Drasalor drasalor;

    public static void processCancelDrasalor(Activity context, Drasalor drasalor, CustomTask postExecuteTask) {
        new CancelDrasalorTask(context, drasalor, postExecuteTask).go();
    }

    private CancelDrasalorTask(Activity context, Drasalor drasalor,
                              CustomTask postExecuteTask) {
        super(context, postExecuteTask, "cancelquazzel");
        this.drasalor = drasalor;
    }

    @Override
    protected void postExecute(Boolean result) {
        if (result) {
            Log.i("cancelquazzel", "canceled drasalor");
            // Done only on success, so a failed cancel leaves the reminder scheduled and in step
            // with the backend.
            NotificationService.removeDrasalorReminder(context, drasalor.getId());
        }
    }

    @Override
    protected boolean processJSON(JSONArray json) {
        return true;
    }

    @Override
    protected String getURL() {
        return BackendService.getCancelDrasalorURL(drasalor
                .getId());
    }
}
