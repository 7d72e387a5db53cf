/*
 * Shows another user's profile and, depending on the block state, the actions to chat, schedule a
 * call, call now and block or unblock. onCreate reads the userId extra and looks up the buddy and
 * the profile from their services. If there is no profile, it redirects to the start and builds no
 * layout. Otherwise it fills a DataHolder of views and wires the listeners. Block and unblock
 * finish with ReloadActivityTask, which restarts this page with the same intent after clearing the
 * buddy and match hashes. The scheduling and instant-call actions both open SuggestionActivity,
 * and the instant one adds ShowDialer.
 */
package it.drasalor.androidapp.view.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.squareup.picasso.Picasso;

import it.drasalor.androidapp.DrasalorApplication;
import it.drasalor.androidapp.R;
import it.drasalor.androidapp.controller.backendtask.profiletasks.BlockUserTask;
import it.drasalor.androidapp.controller.backendtask.profiletasks.UnblockUserTask;
import it.drasalor.androidapp.controller.service.BuddyService;
import it.drasalor.androidapp.controller.service.UserProfileService;
import it.drasalor.androidapp.controller.util.CustomTask;
import it.drasalor.androidapp.model.Buddy;
import it.drasalor.androidapp.model.Language;
import it.drasalor.androidapp.model.UserProfile;
import it.drasalor.androidapp.view.util.RedirectToStartTask;

public class UserpageActivity extends Activity {

    UserProfile userProfile = null;
	private Tracker mTracker;

	/**
	 * DataHolder is a static nested class with public view fields that stay null until onCreate
	 * assigns them from the layout. The final local instance is what the listeners capture.
	 */
	public static class DataHolder {
		public Button blockButton = null;
        public ImageButton drasalorButton = null;
        public ImageButton instantCallButton = null;
        public ImageButton chatButton = null;
        
        public ImageView image = null;
		public ImageView onlineState = null;

		public TextView userName = null;
        public TextView quote = null;

		public TextView userYearOfBirth = null;   
		public TextView userCountry = null;
						     
		public TextView userTeach = null;
		public TextView userLearn = null;
	}
	
	@Override
    public void onResume() {
        super.onResume();  // Always call the superclass method first
        Log.v("cycle", "- ON Resume -");
        mTracker.setScreenName("UserpageActivity");
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
    }
    
    @Override
    protected void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );
		DrasalorApplication application = (DrasalorApplication) getApplication();
		mTracker = application.getDefaultTracker();
		// extract userId from incoming Intent
        int userId = getIntent().getIntExtra("userId", 0);

        final Buddy buddy = BuddyService.getBuddy(userId);

        userProfile = UserProfileService.getUserProfile(userId);

        // On this branch no content view is set and no listener is attached; the activity only
        // redirects.
        if (userProfile == null) {
        	RedirectToStartTask.redirectToStart(this);
        } else {
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

            setContentView( R.layout.activity_userpage );
           
            final DataHolder data = new DataHolder();
            data.blockButton = (Button) findViewById(R.id.profile_user_button_block);
            data.drasalorButton = (ImageButton) findViewById(R.id.profile_user_button_drasalor);
            data.instantCallButton = (ImageButton) findViewById(R.id.profile_user_button_instant_call);
            data.chatButton = (ImageButton) findViewById(R.id.profile_user_button_chat);
            
            data.image = (ImageView) findViewById(R.id.profile_user_image);
            data.onlineState = (ImageView) findViewById(R.id.profile_user_online);
           	data.userName = (TextView) findViewById(R.id.profile_user_name);
        	data.userYearOfBirth = (TextView) findViewById(R.id.profile_user_year_of_birth);
            data.userCountry = (TextView) findViewById(R.id.profile_user_country);
            data.userTeach = (TextView) findViewById(R.id.profile_user_language_teach);
            data.userLearn = (TextView) findViewById(R.id.profile_user_language_learn);
            data.quote = (TextView) findViewById(R.id.profile_user_quote);
            Picasso.with(this).load(userProfile.getProfilePic()).into(data.image);
            data.chatButton.setOnClickListener(new View.OnClickListener() {
            	
				@Override
				public void onClick(View v) {
					openChat(userProfile);
				}
			});
         	// Picks the online or offline circle icon from getIsOnline at creation time; it is not
         	// refreshed while the page is open.
         	data.onlineState.setImageResource(userProfile.getIsOnline()?R.mipmap.user_online_circle:R.mipmap.user_offline_circle);
            data.userName.setText(userProfile.getName());
            data.userCountry.setText(userProfile.getCountry().getDisplayName());
            data.userYearOfBirth.setText(userProfile.getYearOfBirth().toString());
            data.userTeach.setText(Language.fromLanguagesToString(userProfile.getLanguagesToTeach()));
            data.userLearn.setText(Language.fromLanguagesToString(userProfile.getLanguagesToLearn()));
            data.quote.setText(userProfile.getDescription());
            
            // blockedMode is false when there is no buddy. Otherwise it is true if either
            // isBlocked or didBlock holds.
            boolean blockedMode = (buddy != null && (buddy.isBlocked() || buddy.didBlock())); 
            //TODO: add logic
            userProfile.getIsOnline();
            boolean allowInstantCall = true;
            boolean allowCalendar = true;
    		// Both action buttons start as GONE, and the blocked-mode check below decides their
    		// final state. Non-blocked pages end with visible buttons and attached listeners.
    		data.instantCallButton.setVisibility(View.GONE);
            data.drasalorButton.setVisibility(View.GONE);
            
            if (blockedMode) {
            	// INVISIBLE keeps the buttons' layout space, unlike GONE, so the blocked page
            	// keeps the same arrangement without showing the actions.
            	data.drasalorButton.setVisibility(View.INVISIBLE);
            	data.instantCallButton.setVisibility(View.INVISIBLE);
            	data.chatButton.setVisibility(View.INVISIBLE);
            } else {
            	data.drasalorButton.setVisibility(View.VISIBLE);
            	data.instantCallButton.setVisibility(View.VISIBLE);
            	data.chatButton.setVisibility(View.VISIBLE);
            }
            
            if (!blockedMode && allowCalendar) {
            	data.drasalorButton.setVisibility(View.VISIBLE);

                //Show
                data.drasalorButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                    	openCreateSuggestion(userProfile);
                    }
                });
            }
            if (!blockedMode && allowInstantCall) {
            	data.instantCallButton.setVisibility(View.VISIBLE);
                //Show
            	data.instantCallButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                    	openInstantCall(userProfile);
                    }
                });
            }
            
            // The block button exists only for a buddy. Its label follows isBlocked, and with no
            // buddy it is removed from the layout with GONE.
            if (buddy != null) {
                data.blockButton.setText( buddy.isBlocked() ? "UNBLOCK" : "BLOCK" );
                data.blockButton.setOnClickListener( new View.OnClickListener()
                    {
                        @Override
                        public void onClick( View v )
                        {
                            // buddy is a final captured local, and isBlocked is read at click time
                            // to choose between the unblock and block tasks.
                            if( buddy.isBlocked() ) {
                            	UnblockUserTask.processUnblockUserTask(UserpageActivity.this, buddy, new ReloadActivityTask());
                            } else {
                                BlockUserTask.processBlockUserTask( UserpageActivity.this, buddy, new ReloadActivityTask() );
                            }
                        }
                    } );
            } else {
                data.blockButton.setVisibility(View.GONE);
            }
            
        }
    }

    /**
     * Reloads the page only after a server response; if there is no response, the page stays as it
     * is.
     */
    private class ReloadActivityTask extends CustomTask {
		public ReloadActivityTask() {
		}

		@Override
		public void execute(boolean hasServerResponse) {
			if (hasServerResponse) {
	        	// Finishes this instance, clears both service hashes, and starts a new instance
	        	// with the same intent, so the new page reads the same userId and runs its lookups
	        	// again.
	        	UserpageActivity.this.finish();
	        	BuddyService.resetBuddiesHash();
	        	UserProfileService.resetMatchesHash();
	            startActivity(UserpageActivity.this.getIntent());
			}
    	}
	}

    /**
     * Unlike the two suggestion actions, opening the chat also finishes this page, so back from
     * the chat does not return here.
     */
    private void openChat(UserProfile userProfile) {
        Intent intent = new Intent(UserpageActivity.this, ChatActivity.class);
        Bundle b = new Bundle();
        b.putInt("partnerId", userProfile.getId());
        intent.putExtras(b);
        startActivity(intent);
        finish();
	}

    /**
     * Opens SuggestionActivity in calendar mode, because ShowDialer is left unset and defaults to
     * false there.
     */
    private void openCreateSuggestion(UserProfile userProfile) {
        Intent intent = new Intent(UserpageActivity.this, SuggestionActivity.class);
        Bundle b = new Bundle();
        b.putInt("partnerId", userProfile.getId());
        intent.putExtras(b);
        startActivity(intent);
    }
    
    /**
     * Uses the same target as openCreateSuggestion, but sets ShowDialer to true, so
     * SuggestionActivity shows the connect panel instead of the calendar.
     */
    private void openInstantCall(UserProfile userProfile) {
        Intent intent = new Intent(UserpageActivity.this, SuggestionActivity.class);
        Bundle b = new Bundle();
        b.putBoolean("ShowDialer", true);
        b.putInt("partnerId", userProfile.getId());        
        intent.putExtras(b);
        startActivity(intent);
    }
}
