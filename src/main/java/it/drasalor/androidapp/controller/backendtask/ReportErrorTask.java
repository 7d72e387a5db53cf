/*
 * Sends an error text to the backend inside the URL built by getReportErrorURL, and logs once the
 * request succeeds; the reply body itself is never inspected.
 */
package it.drasalor.androidapp.controller.backendtask;

import android.content.Context;
import android.util.Log;

import it.drasalor.androidapp.controller.service.BackendService;
import it.drasalor.androidapp.controller.util.CustomTask;

import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;

public class ReportErrorTask extends SimpleBackendAsyncTask {

	@Override
	protected AtomicBoolean getIsRunning() {
		return isRunning;
	}

	private static AtomicBoolean isRunning = new AtomicBoolean(false);

	String error;

	public ReportErrorTask(Context context, String error, CustomTask postExecuteTask) {
		super(context, postExecuteTask, "reportError");
		this.error = error;
	}

	/**
	 * Any JSON array counts as success, whatever it holds.
	 */
	@Override
	protected boolean processJSON(JSONArray json) {
		return true;
	}

	@Override
	protected void postExecute(Boolean result) {
		if (result) {
			Log.i("sendmessage", "error report sent");
		}
	}

	/**
	 * Builds the task and starts it with go() in one call.
	 */
	public static void processReportError(Context context, String error, CustomTask postExecuteTask) {
		new ReportErrorTask(context, error, postExecuteTask).go();
	}

	@Override
	protected String getURL() {
		return BackendService.getReportErrorURL(error);
	}
}
