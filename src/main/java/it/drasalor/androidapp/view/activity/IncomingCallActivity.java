/*
 * Ringing screen for an instant call suggestion, opened with a partner id and a suggestion id. It
 * loads the partner's profile to fill the views, plays a looping ringtone while in the foreground
 * and closes itself after a timeout read from user settings. Accept sends an accept request.
 * Cancel sends a cancel request and asks CallService to close the screen. Whenever the activity is
 * destroyed it also sends a cancel for the suggestion.
 */
package it.drasalor.androidapp.view.activity;

import android.app.Activity;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.squareup.picasso.Picasso;

import it.drasalor.androidapp.DrasalorApplication;
import it.drasalor.androidapp.R;
import it.drasalor.androidapp.controller.backendtask.AcceptSuggestionTask;
import it.drasalor.androidapp.controller.backendtask.CancelSuggestionTask;
import it.drasalor.androidapp.controller.backendtask.profiletasks.GetUserProfileByIdTask;
import it.drasalor.androidapp.controller.service.CallService;
import it.drasalor.androidapp.controller.service.UserProfileService;
import it.drasalor.androidapp.controller.util.CustomTask;
import it.drasalor.androidapp.model.UserProfile;
import it.drasalor.androidapp.model.UserSettings;

import java.util.Timer;
import java.util.TimerTask;

public class IncomingCallActivity extends Activity {
	
	/**
	 * Both ids are 0 when the launch intent lacks the extra.
	 */
	int partnerId, suggestionId;
	private Tracker mTracker;	
	Timer timer;
	
	@Override
	public void onPause(){
		super.onPause();
		// Android calls onPause only after onResume, and onResume creates mp, so the player exists
		// here.
		mp.pause();
	}

	MediaPlayer mp;
	
	@Override
	public void onResume() { // After a pause OR at startup  
	    super.onResume();  
	    mTracker.setScreenName("IncomingCallActivity");
	    mTracker.send(new HitBuilders.ScreenViewBuilder().build());
		// The player is created once and restarted on each resume. It is released only in
		// onDestroy.
		if(mp == null)  {
			mp = MediaPlayer.create(this, R.raw.ringtone);
		}
		
		mp.setLooping(true);  
		mp.start();  
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		DrasalorApplication application = (DrasalorApplication) getApplication();
	    mTracker = application.getDefaultTracker();
		
		partnerId = getIntent().getIntExtra("partnerId", 0);
		suggestionId = getIntent().getIntExtra("suggestionId", 0);
	    
		setContentView(R.layout.activity_incoming_call);
		// The profile is fetched in the background; SetUserProfileTask fills the views only when
		// the fetch succeeds.
		GetUserProfileByIdTask.processUserProfileById(this, partnerId, true, new SetUserProfileTask());
		// Registers this instance with CallService, which the cancel button later asks to quit it.
		CallService.setIncomingCallActivity(this);
		// Called after setContentView because setData finds the buttons in the inflated layout.
		setData();
		
		// The setting is in seconds; for example, 30 becomes 30000 ms.
		final int hangupTimeMilliseconds = 1000*UserSettings.getSuggestionInstantLockAfterTimeInSeconds(this);
		
		// close the incoming call screen once the call times out
		timer = new Timer();
		timer.schedule(new TimerTask() {
			
			@Override
			public void run() {
				// Finishing leads to onDestroy, which sends the cancel for the suggestion.
				finish();			
				
			}
		}, hangupTimeMilliseconds);
		
	}

	 @Override
	 protected void onDestroy() {
	  super.onDestroy();
	  // Cancelling stops a pending timeout from finishing an activity that is already gone.
	  if(timer != null) timer.cancel();
	  if(mp != null) mp.release();
	  
	  Log.d("devlog", "IncomingCallActivity::onDestroy");
	  // Sent on every destroy: after a timeout, after the cancel button, and also after the accept
	  // button once the screen closes.
	  CancelSuggestionTask.processCancelSuggestion(this, suggestionId, null);
	 }
	
	private class SetUserProfileTask extends CustomTask{
		@Override
		public void execute(boolean success) {
			if(success) setUserData();			
		}
	}
	
	/**
	 * Uses the partner profile cached in UserProfileService. When it is null, the views keep their
	 * layout defaults.
	 */
	private void setUserData() {
		UserProfile profile = UserProfileService.getPartnerProfile();
		if (profile != null) {
			ImageView imageview = (ImageView) findViewById(R.id.incoming_call_user_image);
			TextView name = (TextView) findViewById(R.id.incoming_call_user_name);
			TextView from = (TextView) findViewById(R.id.incoming_call_user_from);

			name.setText(profile.getName());
			from.setText(profile.getCountry().getName());
			Picasso.with(IncomingCallActivity.this).load(profile.getProfilePic()).into(imageview);
		}
	}

	private void setData() {
		ImageButton accept = (ImageButton) findViewById(R.id.incoming_call_accept);
		ImageButton cancel = (ImageButton) findViewById(R.id.incoming_call_cancel);
		accept.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Only the request is sent here; this listener does not close the screen.
				AcceptSuggestionTask.processAcceptSuggestion(IncomingCallActivity.this, suggestionId, null);
			}
		});
		
		cancel.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				CancelSuggestionTask.processCancelSuggestion(IncomingCallActivity.this, suggestionId, null);
				CallService.quitIncomingCallActivity(IncomingCallActivity.this, true);
			}
		});
	}
	
}
