/*
 * Registers a push registration id together with a device id with the backend; both go into the
 * request URL, and any JSON array reply counts as success.
 */
package it.drasalor.androidapp.controller.backendtask;

import android.app.Activity;

import it.drasalor.androidapp.controller.service.BackendService;

import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;

public class SetGCMRegistrationIdTask extends SimpleBackendAsyncTask {	

	@Override
	protected AtomicBoolean getIsRunning() {
		return isRunning;
	}
	
	private static AtomicBoolean isRunning = new AtomicBoolean(false);
	
	String registrationId;
	String deviceId;
	
	public SetGCMRegistrationIdTask(Activity activity, String registrationId, String deviceId) {		
		// Passes null as postExecuteTask, so callers supply no follow-up task.
		super(activity,  null, "setgcmregistration");
		this.registrationId = registrationId;
		this.deviceId = deviceId;
	}
	
	@Override
	protected boolean processJSON(JSONArray json) {
		return true;
	}
	
	@Override
	protected String getURL() {
		return BackendService.getSetGCMRegistrationIdURL(registrationId, deviceId);
	}
}
