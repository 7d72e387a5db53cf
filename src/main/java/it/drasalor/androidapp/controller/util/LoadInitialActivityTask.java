/*
 * Completion callback that picks the first screen after startup. execute ignores its success flag
 * and asks UserProfileService whether the profile is complete: if it is not, the registration
 * activity opens, otherwise the fullscreen activity opens. In both branches the given activity is
 * then finished.
 */
package it.drasalor.androidapp.controller.util;

import android.app.Activity;
import android.content.Intent;

import it.drasalor.androidapp.controller.service.UserProfileService;
import it.drasalor.androidapp.view.activity.FullscreenActivity;
import it.drasalor.androidapp.view.activity.RegistrationActivity;

public class LoadInitialActivityTask extends CustomTask {
	
	Activity activity;
	
	public LoadInitialActivityTask(Activity activity) {
		this.activity = activity;
	}

	@Override
	public void execute(boolean success) {
		if (UserProfileService.isProfileComplete() == false) {
			Intent i = new Intent(activity, RegistrationActivity.class);
        	// Finishing right after starting the next screen takes this activity off the back
        	// stack, so Back does not return to it.
        	activity.startActivity(i);
        	activity.finish();					
		} else {
	        Intent i = new Intent(activity, FullscreenActivity.class);
        	activity.startActivity(i);
        	activity.finish();				
		}		
	}

}
