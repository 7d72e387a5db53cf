/*
 * Uploads a recorded voice message file for a target user on a background thread and shows a toast
 * on success; it extends AsyncTask directly, and doInBackground ignores the url arguments passed
 * to it.
 */
package it.drasalor.androidapp.controller.backendtask;

import android.app.Activity;
import android.os.AsyncTask;
import android.widget.Toast;

import it.drasalor.androidapp.controller.service.BackendService;
import it.drasalor.androidapp.view.util.Constants;

public class UploadVoiceMessageTask extends AsyncTask<String, Void, Boolean> {

	String recordedFile = null;
	int targetUserId;
	Activity activity;
    long duration;

	public UploadVoiceMessageTask(Activity activity, String recordedFile, int targetUserId, long duration) {
		this.recordedFile = recordedFile;
		this.targetUserId = targetUserId;
		this.activity = activity;
        this.duration = duration;
	}

	/**
	 * Final, so subclasses cannot replace the confirmation toast.
	 */
	@Override
	protected final synchronized void onPostExecute(Boolean result) {
        if (result) {
            Toast.makeText(activity, "Your voice message has been send.", Constants.TOAST_LENGTH).show();
        }
	}

	@Override
	protected Boolean doInBackground(String... urls) {
		// A failed read or request gives null, and then no confirmation is shown.
		return BackendService.uploadVoiceMessage(activity, recordedFile, targetUserId, duration) != null;
	}
}
