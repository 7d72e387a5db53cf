package it.drasalor.androidapp.view.util;

import android.content.Context;

import it.drasalor.androidapp.controller.util.LoadActivityTask;
import it.drasalor.androidapp.view.activity.LoginActivity;

public class RedirectToStartTask {
	
	/**
	 * Opens LoginActivity through LoadActivityTask.
	 */
	public static void redirectToStart ( Context context ) {
		(new LoadActivityTask(LoginActivity.class, context )).execute(true);
	}

}
