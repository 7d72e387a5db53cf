/*
 * Sends the user's list of languages to learn to the backend and shows a toast for the outcome.
 * processLanguagesToLearn builds the task and starts it with the inherited go(). getURL turns the
 * whole list into the request, processJSON reads the reply's status, and postExecute picks the
 * message, with skipSuccessMessage silencing only success.
 */
package it.drasalor.androidapp.controller.backendtask.profiletasks;

import android.app.Activity;
import android.widget.Toast;

import it.drasalor.androidapp.controller.backendtask.SimpleBackendAsyncTask;
import it.drasalor.androidapp.controller.service.BackendService;
import it.drasalor.androidapp.controller.util.CustomTask;
import it.drasalor.androidapp.model.Language;
import it.drasalor.androidapp.view.util.Constants;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;

public class UpdateLanguagesToLearnTask extends SimpleBackendAsyncTask {

	private static AtomicBoolean isRunning = new AtomicBoolean(false);

	/**
	 * The complete list to save; getURL passes it whole to BackendService.
	 */
	List<Language> newLanguages;

	/**
	 * When true, success is silent. An error toast is shown regardless.
	 */
	boolean skipSuccessMessage;

	@Override
	protected AtomicBoolean getIsRunning() {
		return isRunning;
	}

	private UpdateLanguagesToLearnTask(Activity activity, CustomTask postExecuteTask,
			List<Language> newLanguages, boolean skipSuccessMessage) {
		super(activity, postExecuteTask, "updateLanguagesToLearn");
		this.newLanguages = newLanguages;
		this.skipSuccessMessage = skipSuccessMessage;
	}

	public static void processLanguagesToLearn(Activity activity, CustomTask postExecuteTask,
			List<Language> newLanguages, boolean skipSuccessMessage) {
		new UpdateLanguagesToLearnTask(activity, postExecuteTask, newLanguages, skipSuccessMessage)
				.go();
	}

	@Override
	protected boolean processJSON(JSONArray entity) {
		boolean output = false;
		try {
			// Success depends on the boolean "status" of the first element. An empty array or an
			// absent or non-boolean field yields false.
			output = entity.getJSONObject(0).getBoolean("status");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return output;
	}

	@Override
	protected void postExecute(Boolean result) {
		if (result) {
			// Lets callers that save several profile fields in a row avoid a success toast for
			// each one.
			if (!skipSuccessMessage) {
				Toast.makeText(context, "Saved language to learn", Constants.TOAST_LENGTH).show();
			}
		} else {
			Toast.makeText(context, "Error saving language to learn", Constants.TOAST_LENGTH)
					.show();
		}
	}

	@Override
	protected String getURL() {
		return BackendService.getUpdateLanguagesToLearnURL(newLanguages);
	}


}
