/*
 * Shows a dialing screen for an outgoing call to a partner, plays a looping dial tone and ends on
 * its own after a time limit. The partner and suggestion ids come from the launching intent. The
 * partner's name, country and picture are filled in once the profile load reports success. Every
 * destroy, whether from the hang-up button, the timer or the system, cancels the timer and the
 * suggestion and releases the player.
 */
package it.drasalor.androidapp.view.activity;

import android.app.Activity;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.analytics.Tracker;
import com.squareup.picasso.Picasso;

import it.drasalor.androidapp.DrasalorApplication;
import it.drasalor.androidapp.R;
import it.drasalor.androidapp.controller.backendtask.CancelSuggestionTask;
import it.drasalor.androidapp.controller.backendtask.profiletasks.GetUserProfileByIdTask;
import it.drasalor.androidapp.controller.service.CallService;
import it.drasalor.androidapp.controller.service.UserProfileService;
import it.drasalor.androidapp.controller.util.CustomTask;
import it.drasalor.androidapp.model.UserProfile;
import it.drasalor.androidapp.model.UserSettings;

import java.util.Timer;
import java.util.TimerTask;

public class OutgoingVideoCallActivity extends Activity {
	
	/**
	 * Read from the intent extras; each one is 0 if its extra is missing.
	 */
	private int suggestionId;
	private int partnerId;
	private Timer timer;
	private MediaPlayer mp = null;
	private Tracker mTracker;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		DrasalorApplication application = (DrasalorApplication) getApplication();
		mTracker = application.getDefaultTracker();
		
		setContentView(R.layout.activity_outgoing_call);
		
		partnerId = getIntent().getIntExtra("partnerId", 0);
		suggestionId = getIntent().getIntExtra("suggestionId", 0);
		
		// Runs asynchronously; the view is filled in from SetUserProfileTask only on success.
		GetUserProfileByIdTask.processUserProfileById(this, partnerId, true, new SetUserProfileTask());
		CallService.setOutgoingCallActivity(this);
		setData();
		
		// Seconds turned into milliseconds, e.g. a 30-second setting gives a 30000 ms hang-up
		// delay.
		int hangupTimeMilliseconds = UserSettings.getSuggestionInstantLockAfterTimeInSeconds(this) * 1000;
		
		timer = new Timer();
		timer.schedule(new TimerTask() {
		    @Override
		    public void run() {
		        // Runs on the Timer's background thread; finish() leads to onDestroy, which does
		        // the cleanup.
		        finish();
		    }
		
		}, hangupTimeMilliseconds);  
		
		mp = MediaPlayer.create(this, R.raw.dialing);
	    mp.setLooping(true);
	    mp.start();
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		// Reuses the player from onCreate, or creates a new one if mp is null.
		mp = (mp == null ? MediaPlayer.create(this, R.raw.dialing) : mp);		
		mp.setLooping(true);
		mp.start();
	}
	
	@Override
	protected void onDestroy(){
		super.onDestroy();
		
		// Stops the pending auto-hang-up so it cannot fire after the activity is gone.
		if (timer != null) timer.cancel();
		
		cancelSuggestion();
		
		// Releases the player and nulls the field so nothing uses a released player.
		if (mp != null) {
			mp.stop();
			mp.release();
			mp = null;
		}
	}
	
	private void setUserData(){
		UserProfile profile = UserProfileService.getUserProfile(partnerId);
		
		// A profile that is not cached for partnerId ends the call screen instead of showing empty
		// fields.
		if (profile == null){
			finish();
		} else {
			ImageView mUserImage = (ImageView) findViewById(R.id.outgoing_call_user_image);
			TextView mUserName = (TextView) findViewById(R.id.outgoing_call_user_name);
			TextView mUserFrom = (TextView) findViewById(R.id.outgoing_call_user_from);
			
			mUserName.setText(profile.getName());
			mUserFrom.setText(profile.getCountry().getName());
			Picasso.with(this).load(profile.getProfilePic()).into(mUserImage);
		}
		
	}
	
	private void setData(){
		ImageButton mCallHangupButton = (ImageButton) findViewById(R.id.outgoing_actions_call_cancel);

	    mCallHangupButton.setOnClickListener(new View.OnClickListener() {
	      public void onClick(View v) {
	    	  cancelSuggestion();
	    	  finish();
	      }
	    });
	    
	}
	
	public void cancelSuggestion(){
		CancelSuggestionTask.processCancelSuggestion(this, suggestionId, null);
	}
	
	/**
	 * Any outcome other than success leaves the partner views unfilled.
	 */
	private class SetUserProfileTask extends CustomTask {
    	public void execute(boolean done){
    		if (done){
    			setUserData();
    		}
    	}
    }

}
