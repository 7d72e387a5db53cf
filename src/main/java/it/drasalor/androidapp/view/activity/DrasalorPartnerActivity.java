/*
 * Hosts a three-page pager of partner lists (missed calls, upcoming, new suggestions) behind a
 * full-screen window with a back button. Each resume logs a screen view, then builds the pager
 * straight away if a user profile is cached; otherwise it loads the profile first and builds the
 * pager from the callback, or redirects to the start screen on failure. The opening page comes
 * from the launching intent's notification type, or else from the unseen-suggestion count. Each
 * page switch goes through onDrasalorPartnerPagerChange, which shows the one selection bar that
 * matches the page.
 */
package it.drasalor.androidapp.view.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import it.drasalor.androidapp.DrasalorApplication;
import it.drasalor.androidapp.R;
import it.drasalor.androidapp.controller.backendtask.profiletasks.GetUserProfileTask;
import it.drasalor.androidapp.controller.service.UserProfileService;
import it.drasalor.androidapp.controller.service.notification.NotificationService.NotificationType;
import it.drasalor.androidapp.controller.util.CustomTask;
import it.drasalor.androidapp.view.adapter.DrasalorPartnerPagerAdapter;
import it.drasalor.androidapp.view.fragment.DrasalorPartnerFragmentMissedCalls;
import it.drasalor.androidapp.view.fragment.DrasalorPartnerFragmentUpcomingQuazzels;
import it.drasalor.androidapp.view.fragment.DrasalorPartnerFragmentUpcomingSuggestions;
import it.drasalor.androidapp.view.util.RedirectToStartTask;
import it.drasalor.androidapp.view.util.ViewPagerUtil;

public class DrasalorPartnerActivity extends FragmentActivity {
	
	/**
	 * Set only in setDrasalorPartners, so the swapPager methods need it to have run first.
	 */
	ViewPager viewPager;
	private Tracker mTracker;
	
	/**
	 * Runs after onCreate, so mTracker is already set here, and it runs again on each return to
	 * the foreground.
	 */
	@Override
	public void onResume(){
		super.onResume();
		
		mTracker.setScreenName("DrasalorPartnerActivity");
		mTracker.send(new HitBuilders.ScreenViewBuilder().build());
		
		// With no cached profile, the pager is built later by SetUserProfileTask, once loading
		// finishes.
		if (UserProfileService.getUserProfile() == null){
			GetUserProfileTask.processUserProfile(this, new SetUserProfileTask());
		} else {
			// Runs on every resume, so each return to the activity makes a new adapter and picks
			// the opening page again.
			setDrasalorPartners();
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		DrasalorApplication application = (DrasalorApplication) getApplication();
		mTracker = application.getDefaultTracker();
		
		// Must come before setContentView, which Android needs for window features.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.activity_quazzelpartner);
		
	}
	
	private void setDrasalorPartners(){
		DrasalorPartnerPagerAdapter qpAdapter = new DrasalorPartnerPagerAdapter(getSupportFragmentManager(), this);
		
		viewPager = (ViewPager) findViewById(R.id.drasalor_partner_pager);
		viewPager.setAdapter(qpAdapter);
		ViewPagerUtil.enableSmoothScrolling(viewPager);
		ViewPagerUtil.enableAdapterEventExtension(viewPager, qpAdapter);
		
		
		// The opening page is picked in two steps: first the notification type, if any, then the
		// unseen-suggestion count.
		Intent intent = getIntent();

		if (intent.hasExtra("notificationType")) {
			
			int notificationTypeValue = intent.getIntExtra("notificationType", 0);
			NotificationType type = NotificationType.getNotificationTypeByValue(notificationTypeValue);

			// NEW_SUGGESTION and SUGGESTION_CANCELED open the new-suggestions page (index 2).
			// Every other value opens upcoming (index 1).
			if (type != NotificationType.NEW_SUGGESTION
					&& type != NotificationType.SUGGESTION_CANCELED) {
				onDrasalorPartnerPagerChange(DrasalorPartnerFragmentUpcomingQuazzels.class);
				swapPagerToDrasalorUpcoming(null);
			} else {
				onDrasalorPartnerPagerChange(DrasalorPartnerFragmentUpcomingSuggestions.class);
				swapPagerToDrasalorNew(getCurrentFocus());
			}
		} else {
			// With no notification, at least one unseen suggestion opens page 2; zero opens missed
			// calls at page 0.
			if (UserProfileService.getUnseenSuggestions() > 0) {
				onDrasalorPartnerPagerChange(DrasalorPartnerFragmentUpcomingSuggestions.class);
				swapPagerToDrasalorNew(getCurrentFocus());
			} else {
				onDrasalorPartnerPagerChange(DrasalorPartnerFragmentMissedCalls.class);
				swapPagerToMissedCalls(null);
			}
			
		}
		
		ImageButton mBackButton = (ImageButton) findViewById(R.id.drasalorPartnerBackButton);

		mBackButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) { 
				finish();
			}
		});
	}
	
	/**
	 * The View argument is never read, so callers may pass null. The three swap methods pair index
	 * 0, 1 and 2 with missed calls, upcoming and new.
	 */
	public void swapPagerToMissedCalls(View view){
		viewPager.setCurrentItem(0, true);
	}
	
	public void swapPagerToDrasalorUpcoming(View view){
		viewPager.setCurrentItem(1, true);
	}
	
	public void swapPagerToDrasalorNew(View view){
		viewPager.setCurrentItem(2, true);
	}
	
	/**
	 * Compares by class identity. Each known fragment class shows its own bar and hides the other
	 * two; any other class leaves all bars as they were.
	 */
	@SuppressWarnings("rawtypes")
	public void onDrasalorPartnerPagerChange(Class drasalorPartnerClass){
		if (drasalorPartnerClass == DrasalorPartnerFragmentUpcomingQuazzels.class){
			findViewById(R.id.drasalor_partner_submenu_missed_calls_selection_bar).setVisibility(View.INVISIBLE);
			findViewById(R.id.drasalor_partner_submenu_upcoming_selection_bar).setVisibility(View.VISIBLE);
			findViewById(R.id.drasalor_partner_submenu_new_selection_bar).setVisibility(View.INVISIBLE);
		}
		if (drasalorPartnerClass == DrasalorPartnerFragmentUpcomingSuggestions.class){
			findViewById(R.id.drasalor_partner_submenu_missed_calls_selection_bar).setVisibility(View.INVISIBLE);
			findViewById(R.id.drasalor_partner_submenu_upcoming_selection_bar).setVisibility(View.INVISIBLE);
			findViewById(R.id.drasalor_partner_submenu_new_selection_bar).setVisibility(View.VISIBLE);
		}
		if (drasalorPartnerClass == DrasalorPartnerFragmentMissedCalls.class){
			findViewById(R.id.drasalor_partner_submenu_missed_calls_selection_bar).setVisibility(View.VISIBLE);
			findViewById(R.id.drasalor_partner_submenu_upcoming_selection_bar).setVisibility(View.INVISIBLE);
			findViewById(R.id.drasalor_partner_submenu_new_selection_bar).setVisibility(View.INVISIBLE);
		}
	}
	
	/**
	 * Callback for the profile load started in onResume: success builds the pager, and failure
	 * sends the user back to the start screen.
	 */
	private class SetUserProfileTask extends CustomTask {
    	public void execute(boolean done){
    		if (done){
    			setDrasalorPartners();
    		} else {
    			RedirectToStartTask.redirectToStart(getApplicationContext());
    		}
    	}
    }
	
}
