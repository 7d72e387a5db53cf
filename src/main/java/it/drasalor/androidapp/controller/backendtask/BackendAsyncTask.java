/*
 * Base class for backend calls that run in the background. go() starts the AsyncTask with the
 * subclass's URLs. doInBackground fetches each URL through BackendService and passes the text to
 * processResult. onPostExecute then runs on the UI thread: it clears the running flag, calls
 * postExecute, and then calls the caller's CustomTask. Each subclass returns its own static
 * AtomicBoolean from getIsRunning, so a second go() on the same task type is logged and dropped
 * while one is running.
 */
package it.drasalor.androidapp.controller.backendtask;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import it.drasalor.androidapp.controller.service.BackendService;
import it.drasalor.androidapp.controller.util.CustomTask;

import java.util.concurrent.atomic.AtomicBoolean;

public abstract class BackendAsyncTask extends
        AsyncTask<String, Void, Boolean> {
    /**
     * Written in the background and read later in onPostExecute; its default of false also applies
     * when a subclass's doInBackground skips this version.
     */
    private boolean error;
    private String name;

    protected Context context;

    protected CustomTask postExecuteTask;

    protected abstract boolean processResult(String result, String url);

    public BackendAsyncTask(Context context,
                            CustomTask postExecuteTask, String name) {
        this.name = name;
        this.context = context;
        this.postExecuteTask = postExecuteTask;
    }

    @Override
    protected Boolean doInBackground(String... params) {
        error = false;

        try {
            // Every URL is fetched even after one fails, and a later success never resets error.
            // For example, if the first of two URLs returns null, the run still fails even when
            // the second one parses.
            for (String url : params) {

                String result = BackendService.getResultFromURL(context, url);

                if (result == null) {
                    error = true;
                } else if (!processResult(result, url)) {
                    error = true;
                }

            }
        } catch (Exception e) {
            error = true;
            e.printStackTrace();
        }

        // Returns true only if no URL returned null, failed processResult, or threw.
        return error == false;
    }

    /**
     * does nothing if another instance of this task is already running
     */
    public synchronized void go() {
        if (getIsRunning().get() == false) {
            execute(getURLs());
            getIsRunning().set(true);
        } else {
            Log.d("BackendAsyncTask", "stopped task " + name + " from executing. Another instance is already running");
        }
    }

    protected abstract String[] getURLs();

    protected abstract AtomicBoolean getIsRunning();

    protected void postExecute(Boolean result) {
    }

    /**
     * override to register network call, but prevent postExecute from processing
     */
    protected boolean performPostExecute() {
        return true;
    }

    @Override
    final protected synchronized void onPostExecute(Boolean result) {
        Log.d("backendAsyncTask", "postexecute for:" + name);

        // Cleared before the callbacks run, so a callback can start a new run of the same task
        // type.
        getIsRunning().set(false);
        if (performPostExecute()) {
            postExecute(result);
        }

        if (postExecuteTask != null) {
            Log.d("backendAsyncTask", "executing postExecuteTask?" + postExecuteTask);
            if (performPostExecute()) {
                // Success comes from the error field and not from the result argument. It agrees
                // with result unless a subclass's doInBackground returns without setting error.
                boolean success = !error;
                postExecuteTask.execute(success);
            }
        }
    }
}
