/*
 * Adapts the multi-URL BackendAsyncTask to subclasses that call a single URL: getURLs wraps getURL
 * in a one-element array, and processResult parses the reply into a JSON array before handing it
 * to processJSON.
 */
package it.drasalor.androidapp.controller.backendtask;

import android.content.Context;

import it.drasalor.androidapp.controller.service.BackendService;
import it.drasalor.androidapp.controller.util.CustomTask;

import org.json.JSONArray;

public abstract class SimpleBackendAsyncTask extends BackendAsyncTask {
	protected abstract String getURL();
	protected abstract boolean processJSON(JSONArray json);

	public SimpleBackendAsyncTask(Context context, CustomTask postExecuteTask, String name) {
		super(context, postExecuteTask, name);
		this.postExecuteTask = postExecuteTask;
	}

	@Override
	protected String[] getURLs() {
		return new String[] {getURL()};
	}

	@Override
	protected boolean processResult(String result, String url) {
		// A null result, or a reply that getJSONArrayFromResult turns into null, fails without
		// calling processJSON.
		boolean success = false;
		if (result != null) {
			JSONArray resultJSON = BackendService.getJSONArrayFromResult(result);
			if (resultJSON != null) {
				success = processJSON(resultJSON);
			}
		}
		// The raw string reaches the hook only after processJSON accepted it.
		if (success)
			processResultStringOnSuccess(result);
		return success;
	}

    protected void processResultStringOnSuccess(String result) {
    }
}
