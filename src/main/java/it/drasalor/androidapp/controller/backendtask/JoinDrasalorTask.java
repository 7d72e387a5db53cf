package it.drasalor.androidapp.controller.backendtask;

import android.content.Context;

import it.drasalor.androidapp.controller.service.BackendService;
import it.drasalor.androidapp.controller.service.DrasalorService;
import it.drasalor.androidapp.controller.util.CustomTask;
import it.drasalor.androidapp.model.Drasalor;

import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Joins the drasalor with the given id and, on success, makes the returned drasalor the current one.
 */
public class JoinDrasalorTask extends SimpleBackendAsyncTask {

	@Override
	protected AtomicBoolean getIsRunning() {
		return isRunning;
	}

	private static AtomicBoolean isRunning = new AtomicBoolean(false);

	int drasalorId;

	public JoinDrasalorTask(Context context, int drasalorId, CustomTask postExecuteTask) {
		super(context, postExecuteTask, "acceptsuggestion");
		this.drasalorId = drasalorId;
	}

	public static void processJoinDrasalor(Context context, int drasalorId, CustomTask postExecuteTask) {
		new JoinDrasalorTask(context, drasalorId, postExecuteTask).go();
	}

	@Override
	protected boolean processJSON(JSONArray json) {
		boolean processed = false;
		try {
			// An empty array or a missing "drasalor" key throws, so the task returns false and the
			// current drasalor stays as it was.
			JSONObject drasalorJSON = json.getJSONObject(0).getJSONObject("drasalor");
			Drasalor drasalor = Drasalor.mapJSONObject(drasalorJSON);
			DrasalorService.setCurrentDrasalor(drasalor);
			processed = true;
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return processed;
	}

	@Override
	protected String getURL() {
		return BackendService.getJoinDrasalorURL(drasalorId);
	}
}
