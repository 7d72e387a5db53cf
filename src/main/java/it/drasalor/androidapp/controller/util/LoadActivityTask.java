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
		context.startActivity(i);
	}

}
