/*
 * Sends a text message to the user with id userTarget, encoded into the URL from
 * getSendMessageURL, and logs the text after a successful request; the reply content is ignored.
 */
package it.drasalor.androidapp.controller.backendtask;

import android.app.Activity;
import android.util.Log;

import it.drasalor.androidapp.controller.service.BackendService;
import it.drasalor.androidapp.controller.util.CustomTask;

import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;

public class SendMessageTask extends SimpleBackendAsyncTask {

	@Override
	protected AtomicBoolean getIsRunning() {
		return isRunning;
	}

	private static AtomicBoolean isRunning = new AtomicBoolean(false);

	int userTarget;
	String text;

	public SendMessageTask(Activity activity, int userTarget, String text,
			CustomTask postExecuteTask) {
		super(activity, postExecuteTask, "sendmessage");
		this.userTarget = userTarget;
		this.text = text;
	}

	/**
	 * Accepts any JSON array, so success only needs a reply that parses as an array.
	 */
	@Override
	protected boolean processJSON(JSONArray json) {
		return true;
	}

	@Override
	protected void postExecute(Boolean result) {
		if (result) {
			Log.i("sendmessage", "message sent:" + text);
		}
	}

	@Override
	protected String getURL() {
		return BackendService.getSendMessageURL(userTarget, text);
	}
}
