/*
 * Main screen shown after login. onCreate sets up the app-rating prompt, push registration, a
 * full-screen window and a ViewPager of match fragments, then forwards any incoming-call intent.
 * onResume asks the backend for unseen messages and suggestions. The SetUnseenMessages and
 * SetUnseenSuggestions callbacks restyle the two nav buttons from the counts held in
 * UserProfileService. The swapPagerTo* methods and onMatchesPagerChange keep a row of selection
 * bars in step with the visible page, so that only the bar of the current fragment is visible.
 */
package it.drasalor.androidapp.view.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import hotchemi.android.rate.AppRate;
import hotchemi.android.rate.OnClickButtonListener;

import it.drasalor.androidapp.DrasalorApplication;
import it.drasalor.androidapp.R;
import it.drasalor.androidapp.apprtc.CallActivity;
import it.drasalor.androidapp.config.Config;
import it.drasalor.androidapp.controller.backendtask.BecomeTeacherTask;
import it.drasalor.androidapp.controller.backendtask.GetUnseenMessagesTask;
import it.drasalor.androidapp.controller.backendtask.GetUnseenSuggestionsTask;
import it.drasalor.androidapp.controller.service.BackendService;
import it.drasalor.androidapp.controller.service.CallService;
import it.drasalor.androidapp.controller.service.UserProfileService;
import it.drasalor.androidapp.controller.service.notification.GCMHeartbeatUpdateService;
import it.drasalor.androidapp.controller.service.notification.GCMRegistrationService;
import it.drasalor.androidapp.controller.util.CustomTask;
import it.drasalor.androidapp.view.adapter.MatchesPagerAdapter;
import it.drasalor.androidapp.view.adapter.UserProfileAdapter;
import it.drasalor.androidapp.view.fragment.BuddiesFragment;
import it.drasalor.androidapp.view.fragment.MatchesFragment;
import it.drasalor.androidapp.view.fragment.TeacherFragment;
import it.drasalor.androidapp.view.util.ViewPagerUtil;

public class FullscreenActivity extends FragmentActivity {
	
	/**
	 * Analytics tracker taken from the application in onCreate; onResume uses it to send a screen
	 * view hit each time the screen returns.
	 */
	private Tracker mTracker;
	
	ViewPager viewPager;

	private static final int CONNECTION_REQUEST = 1;
	
	/**
	 * May be null when the inflated layout has no such view, which is why the setters below check
	 * for null before restyling.
	 */
	private Button appointmentsButton;
	private Button   chatButton;
	/**
	 * Looked up in both layouts, but it gets a click listener only when the teacher toggle is on.
	 */
	private Button becomeTeacherButton;
	
	
	/**
	 * Kept in a field because onResume calls handleNotifications on the same instance that
	 * onCreate registered.
	 */
	GCMRegistrationService gcmRegistrationService;

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		      
		// do your rate monitoring stuff  
		AppRate.with(this)  
		        .setInstallDays(3)
		        .setLaunchTimes(10)
		        .setRemindInterval(2)
		        .setShowLaterButton(true)
		        .setDebug(false)
		        .setOnClickButtonListener(new OnClickButtonListener() { // callback listener.  
		            // Only logs the index of the rating-dialog button that was pressed; it has no
		            // other effect.
		            @Override public void onClickButton(int which) {  
		                Log.d(FullscreenActivity.class.getName(), Integer.toString(which));  
		            }  
		        })  
		        .monitor();  
		  
		// Show a dialog if meets conditions  
		AppRate.showRateDialogIfMeetsConditions(this);  

		// no title bar
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		// Registration starts before the layout is inflated and runs on every onCreate.
		gcmRegistrationService = new GCMRegistrationService(this);
		gcmRegistrationService.registerGCM();
		
		// Together with the no-title feature above, this makes the screen full-screen. Window
		// features must be requested before setContentView.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
	
		// The teacher layout is the one that holds the teacher selection bar;
		// setSelectionBarVisibility looks that bar up only under the same toggle.
		setContentView((Config.TEACHER_FEATURE_TOGGLE_STATE)? R.layout.activity_fullscreen_teacher:R.layout.activity_fullscreen);
		
		// The adapter receives this activity as well as the fragment manager.
		MatchesPagerAdapter matchesPagerAdapter = new MatchesPagerAdapter(getSupportFragmentManager(), this);
		
		viewPager = (ViewPager) findViewById(R.id.matches_pager);
		viewPager.setAdapter(matchesPagerAdapter);
		
		ViewPagerUtil.enableSmoothScrolling(viewPager);
		// Hooks the adapter into the pager's page events.
		ViewPagerUtil.enableAdapterEventExtension(viewPager, matchesPagerAdapter);
		
		// Opens on the by-language page. The view argument is unused, so null is passed.
		swapPagerToByLanguage(null);
		
		DrasalorApplication application = (DrasalorApplication) getApplication();
	    mTracker = application.getDefaultTracker();
	    
	    appointmentsButton = (Button)findViewById(R.id.nav_item_drasalor);
	    chatButton = (Button)findViewById(R.id.nav_item_chat);
	    
	    becomeTeacherButton = (Button)findViewById(R.id.become_teacher_button);
	    
	    if(Config.TEACHER_FEATURE_TOGGLE_STATE){
		    becomeTeacherButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					BecomeTeacherTask.processBecomeTeacher(FullscreenActivity.this, null);
				}
			});
	    }
		
	    // If the heartbeat service is already running, startService delivers another start command
	    // instead of creating a second instance.
	    startGCMHeartbeatUpdater();
	    
		// Handles the intent that launched the activity; onNewIntent covers intents that reach an
		// instance which already exists.
		handleInstantCall(getIntent());
		
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		handleInstantCall(intent);
	}
	
	/**
	 * Builds one toast from three clauses in this order: headset present or not, echo canceller
	 * supported or not, and WebView WebRTC supported or not.
	 */
	private void debugOutput(){
		String echoText = "";
		
		boolean isHeadsetConnected = CallService.isHeadsetConnected(this); 
		if(isHeadsetConnected){
			echoText += "Headset is connected. ";
		}else{
			echoText = "No headset detected. ";
		}
		
		boolean hasEchoCanceller = CallService.canUseAcousticEchoCanceler();
		if(!hasEchoCanceller){
			echoText += "Echo canceller is not supported with your device. ";
		}else{
			echoText += "Echo canceller is supported with your device. ";
		}
		
		boolean hasBuiltInWebRTCInWebView = CallService.hasBuiltInWebRTCInWebView();
		if(hasBuiltInWebRTCInWebView){
			echoText += "Your device supports built in WebRTC in WebView";
		}else{
			echoText += "Your device does not support built in WebRTC in WebView";
		}
		
		Toast.makeText(this, echoText, Toast.LENGTH_LONG).show();
	}
	
	/**
	 * Acts only when the boolean extra incomingCall is true. The suggestion and partner ids are
	 * copied into a new bundle for IncomingCallActivity, and each id becomes 0 when it is missing.
	 */
	private void handleInstantCall(Intent intent){
		if(intent.getBooleanExtra("incomingCall", false)){
			Intent i = new Intent(this, IncomingCallActivity.class);
			Bundle b = new Bundle();
			b.putInt("suggestionId", intent.getIntExtra("suggestionId", 0));
			b.putInt("partnerId", intent.getIntExtra("partnerId", 0));
		    i.putExtras(b);
		    startActivity(i);
		}
	}
	
	/**
	 * Reads the unseen-message count cached in UserProfileService. For example, 3 unseen gives the
	 * highlighted background and 0 gives the plain nav_button background.
	 */
	private void setChatButton(){
		if(chatButton != null){
			if(UserProfileService.getUnseenMessages() > 0){
				chatButton.setBackground(ContextCompat.getDrawable(this, R.drawable.nav_button_highlighted));
			}
			else{
				chatButton.setBackground(ContextCompat.getDrawable(this, R.drawable.nav_button));
			}
		}
	}
	
	/**
	 * Same rule as the chat button, but the non-highlighted drawable here is nav_button_no_stroke.
	 */
	private void setAppointmentsButton(){
		if(appointmentsButton != null){
			
			if(UserProfileService.getUnseenSuggestions() > 0){
				appointmentsButton.setBackground(ContextCompat.getDrawable(this, R.drawable.nav_button_highlighted));
			}
			else{
				appointmentsButton.setBackground(ContextCompat.getDrawable(this, R.drawable.nav_button_no_stroke));
			}
		}
	}

	/**
	 * Every resume sends a screen view hit and asks again for both unseen counts, so the buttons
	 * reflect changes made while the screen was away.
	 */
	@Override
	public void onResume() { // After a pause OR at startup  
	    super.onResume();  
		Log.v("cycle", "- ON Resume -");
		mTracker.setScreenName("FullscreenActivity");
		mTracker.send(new HitBuilders.ScreenViewBuilder().build());
		
		GetUnseenMessagesTask.processGetUnseenMessages(this, new SetUnseenMessages());
		GetUnseenSuggestionsTask.processGetUnseenSuggestions(this, new SetUnseenSuggestions());
		
		gcmRegistrationService.handleNotifications();
	}  
	

	/**
	 * On failure setChatButton is not called, so the chat button keeps its previous background.
	 */
	private class SetUnseenMessages extends CustomTask{
		@Override
		public void execute(boolean success) {
			if(success) setChatButton();			
		}
	}
	
	/**
	 * Same as SetUnseenMessages, but for the appointments button.
	 */
	private class SetUnseenSuggestions extends CustomTask{
		@Override
		public void execute(boolean success) {
			if(success) setAppointmentsButton();			
		}
	}

	private void startGCMHeartbeatUpdater() {
		final Intent intent = new Intent(this, GCMHeartbeatUpdateService.class);
		startService(intent);
	}
	
	/**
	 * Takes View.VISIBLE or View.INVISIBLE for each bar. INVISIBLE keeps the bar's space in the
	 * layout, so the row does not shift when the page changes.
	 */
	private void setSelectionBarVisibility(int byTeacherState, int byLanguageState, int byBuddiesState){
		
		if(Config.TEACHER_FEATURE_TOGGLE_STATE){
			findViewById(R.id.matches_submenu_by_teacher_selection_bar).setVisibility(byTeacherState);
		}
		
		Log.d("devlog", "setSelectionBarVisibility(" + byTeacherState + ", " + byLanguageState + ", " + byBuddiesState + ")");
		findViewById(R.id.matches_submenu_by_language_selection_bar).setVisibility(byLanguageState);
		findViewById(R.id.matches_submenu_by_buddies_selection_bar).setVisibility(byBuddiesState);
	}

	/**
	 * A fragment class not listed here leaves all bars as they were.
	 */
	public void onMatchesPagerChange(Class dest) {
		if (dest == TeacherFragment.class) {
			setSelectionBarVisibility(View.VISIBLE, View.INVISIBLE, View.INVISIBLE);
		} else if (dest == MatchesFragment.class) {
			setSelectionBarVisibility(View.INVISIBLE, View.VISIBLE, View.INVISIBLE);
		} else if (dest == BuddiesFragment.class) {
			setSelectionBarVisibility(View.INVISIBLE, View.INVISIBLE, View.VISIBLE);
		}
	}

	/**
	 * The target position comes from the adapter's class-to-position lookup, and the scroll is
	 * animated. The bars are set here directly as well.
	 */
	public void swapPagerToByLanguage(View view) {
		viewPager.setCurrentItem(MatchesPagerAdapter.getPositionByFragmentClass(MatchesFragment.class), true);
		setSelectionBarVisibility(View.INVISIBLE, View.VISIBLE, View.INVISIBLE);
	}

	public void swapPagerToByBuddies(View view) {
		viewPager.setCurrentItem(MatchesPagerAdapter.getPositionByFragmentClass(BuddiesFragment.class), true);
		setSelectionBarVisibility(View.INVISIBLE, View.INVISIBLE, View.VISIBLE);
	}

	public void swapPagerToByTeacher(View view) {
		viewPager.setCurrentItem(MatchesPagerAdapter.getPositionByFragmentClass(TeacherFragment.class), true);
		setSelectionBarVisibility(View.VISIBLE, View.INVISIBLE, View.INVISIBLE);
	}

	/**
	 * ChatPartnerActivity, DrasalorPartnerActivity and SettingsActivity all use request code 0.
	 */
	public void openChatPartner(View view) {
		Intent intent = new Intent(this, ChatPartnerActivity.class);
		startActivityForResult(intent, 0);
	}

	public void openDrasalorPartner(View view) {
		Intent intent = new Intent(this, DrasalorPartnerActivity.class);
		startActivityForResult(intent, 0);
	}

	public void onSettings(View view){
		Intent intent = new Intent(this, SettingsActivity.class);
		startActivityForResult(intent, 0);
		
	}
	/**
	 * Opens the call screen with the server URL from BackendService as the intent data and a fixed
	 * room id. Loopback is off, video is on and the runtime extra is 0.
	 */
	public void openVideoChat(View view) {
		Intent intent = new Intent(this, CallActivity.class);
		String roomId = "quazzeltestroom";
		Uri uri = Uri.parse(BackendService.getAppRtcURL());
		intent.setData(uri);
		intent.putExtra("org.appspot.apprtc.ROOMID", roomId);
		intent.putExtra("org.appspot.apprtc.LOOPBACK", false);
		intent.putExtra("org.appspot.apprtc.VIDEO_CALL", true);
		intent.putExtra("org.appspot.apprtc.RUNTIME", 0);
		startActivity(intent);

	}
	
	/**
	 * Finishing this activity after starting the chat means Back from the chat does not return to
	 * this instance.
	 */
	public void openChat(View view) {
		UserProfileAdapter.DataHolder holder = (UserProfileAdapter.DataHolder) view.getTag();
		Intent intent = new Intent(this, ChatActivity.class);
		startActivity(intent);
		finish();
	}
}
