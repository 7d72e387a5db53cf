package it.drasalor.androidapp.controller.util;

import android.content.Context;
import android.content.Intent;

public class LoadActivityTask extends CustomTask {
	
	Class<?> activityClass;
	Context context;
	
	/**
	 * Keeps the context, so the task must not outlive it.
	 */
	public LoadActivityTask(Class<?> activityClass, Context context) {
		this.activityClass = activityClass;
		this.context = context;
	}

	@Override
	public void execute(boolean success) {
		Intent i = new Intent(context, activityClass);
		// The context may be the application context (e.g. a redirect from a background task).
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(i);
	}

}
