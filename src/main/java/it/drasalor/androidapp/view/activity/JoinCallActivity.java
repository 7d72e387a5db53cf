/*
 * Ringing screen for joining a drasalor by the id passed in the launch intent. A looping ringtone
 * plays while the screen is in the foreground. The join request's success callback looks the
 * drasalor up in DrasalorService and shows the other user's profile. Accepting connects to the
 * drasalor room, and both buttons end the screen.
 */
package it.drasalor.androidapp.view.activity;

import android.app.Activity;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.squareup.picasso.Picasso;

import it.drasalor.androidapp.DrasalorApplication;
import it.drasalor.androidapp.R;
import it.drasalor.androidapp.controller.backendtask.CancelDrasalorTask;
import it.drasalor.androidapp.controller.backendtask.JoinDrasalorTask;
import it.drasalor.androidapp.controller.service.CallService;
import it.drasalor.androidapp.controller.service.DrasalorService;
import it.drasalor.androidapp.controller.util.CustomTask;
import it.drasalor.androidapp.model.Drasalor;
import it.drasalor.androidapp.model.UserProfile;

/**
 * Ringing screen for joining a drasalor. Its views are filled and its buttons wired only after the
 * join request succeeds.
 */
public class JoinCallActivity extends Activity {
	
	/**
	 * 0 when the launch intent has no drasalorId extra.
	 */
	int drasalorId;
	private Tracker mTracker;	
	
	@Override
	public void onPause(){
		super.onPause();
		// mp exists here because Android runs onResume, which creates it, before any onPause.
		mp.pause();
	}

	MediaPlayer mp;
	
	@Override
	public void onResume() { // After a pause OR at startup  
	    super.onResume();  
	    mTracker.setScreenName("JoinCallActivity");
	    mTracker.send(new HitBuilders.ScreenViewBuilder().build());
		// Created once and reused across resumes; released in onDestroy.
		if(mp == null)  {
			mp = MediaPlayer.create(this, R.raw.ringtone);
		}
		
		mp.setLooping(true);  
		mp.start();  
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if(mp != null) mp.release();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
		DrasalorApplication application = (DrasalorApplication) getApplication();
	    mTracker = application.getDefaultTracker();
	    
		drasalorId = getIntent().getIntExtra("drasalorId", 0);
	    
	    // setData, run from this callback, looks up views in the layout set on the next line.
	    JoinDrasalorTask.processJoinDrasalor(this, drasalorId, new SetDrasalorDataTask());
	    setContentView(R.layout.activity_join_call);
		// Registers this instance with CallService.
		CallService.setJoinCallActivity(this);
	}
	
	private class SetDrasalorDataTask extends CustomTask{
		@Override
		public void execute(boolean success) {
			// On failure no views are filled and the buttons get no listeners.
			if(success) setData();			
		}
	}
	
	private void setData() {
		// The screen closes if the drasalor is no longer known or has no other user.
		final Drasalor drasalor = DrasalorService.getDrasalorById(drasalorId);
		if(drasalor == null) finish();
		else{
			UserProfile profile = drasalor.getSuggestion().getOtherUser();
			if (profile != null) {
				ImageView imageView = (ImageView) findViewById(R.id.join_call_user_image);
				imageView.setVisibility(View.VISIBLE);
				Picasso.with(this).load(profile.getProfilePic()).into(imageView);
				
				TextView name = (TextView) findViewById(R.id.join_call_user_name);
				name.setText(profile.getName());
				
				TextView from = (TextView) findViewById(R.id.join_call_user_from);
				from.setText(profile.getCountry().getName());
				
				ImageButton accept = (ImageButton) findViewById(R.id.join_call_accept);			
				ImageButton cancel = (ImageButton) findViewById(R.id.join_call_cancel);
				accept.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// finish only schedules the close, so the room connection below still
						// runs.
						finish();
						DrasalorService.connectToDrasalorRoom(JoinCallActivity.this, drasalor);						
					}
				});
				
				cancel.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// Declining sends the cancel for this drasalor and closes the screen.
						CancelDrasalorTask.processCancelDrasalor(JoinCallActivity.this, drasalor, null);
						finish();
					}
				});
			} else {
				finish();
			}
		}
	}
}
