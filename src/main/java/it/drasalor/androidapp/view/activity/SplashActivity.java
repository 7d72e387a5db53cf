/*
 * Shows the splash layout, asks the backend whether a forced update is required, and uses the
 * callback to open either ForceUpdateActivity or LoginActivity. The callback ignores
 * hasServerResponse and routes only on UpdateService.needsForceUpdate(), so a failed check still
 * leads to one of the two screens.
 */
package it.drasalor.androidapp.view.activity;

import android.app.Activity;
import android.os.Bundle;

import it.drasalor.androidapp.R;
import it.drasalor.androidapp.controller.backendtask.CheckNeedsForceUpdateTask;
import it.drasalor.androidapp.controller.service.UpdateService;
import it.drasalor.androidapp.controller.util.CustomTask;
import it.drasalor.androidapp.controller.util.LoadActivityTask;

public class SplashActivity extends Activity
{   
    @Override
    protected void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );
        setContentView( R.layout.activity_splash );
        
        CheckNeedsForceUpdateTask.processCheckNeedsForceUpdateTask(this.getApplicationContext(), new LoadNextActivityTask());
    }
    
    /**
     * This is a non-static inner class, so it can pass SplashActivity.this as the context for
     * LoadActivityTask.
     */
    private class LoadNextActivityTask extends CustomTask {
		public LoadNextActivityTask() {
		}

		@Override
		public void execute(boolean hasServerResponse) {
			if (UpdateService.needsForceUpdate()) {
				(new LoadActivityTask( ForceUpdateActivity.class, SplashActivity.this )).execute(true);
			} else {
				new LoadActivityTask( LoginActivity.class, SplashActivity.this ).execute(true);
			}
    	}
	}
}
