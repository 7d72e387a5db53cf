/*
 * Lists the user's chat partners and opens ChatActivity for the one tapped. onResume first makes
 * sure the user's own profile is loaded, fetching it through GetUserProfileTask when absent.
 * setChatPartners then draws the list cached as JSON in UserSettings, if present and not forced,
 * and in every case starts a fetch whose callback, SetChatPartnersTask, redraws once the service
 * holds any partners. setData rebuilds the adapter on each call and leaves out partners with a
 * block in either direction.
 */
package it.drasalor.androidapp.view.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import it.drasalor.androidapp.DrasalorApplication;
import it.drasalor.androidapp.R;
import it.drasalor.androidapp.controller.backendtask.GetChatPartnersTask;
import it.drasalor.androidapp.controller.backendtask.profiletasks.GetUserProfileTask;
import it.drasalor.androidapp.controller.service.BackendService;
import it.drasalor.androidapp.controller.service.BuddyService;
import it.drasalor.androidapp.controller.service.ChatService;
import it.drasalor.androidapp.controller.service.UserProfileService;
import it.drasalor.androidapp.controller.util.CustomTask;
import it.drasalor.androidapp.model.Buddy;
import it.drasalor.androidapp.model.ChatPartner;
import it.drasalor.androidapp.model.UserSettings;
import it.drasalor.androidapp.view.adapter.ChatPartnerAdapter;
import it.drasalor.androidapp.view.util.RedirectToStartTask;

import java.util.List;

import org.json.JSONArray;

public class ChatPartnerActivity extends Activity {

	private Tracker mTracker;
	
	@Override
	public void onResume() {
		super.onResume();
		Log.v("cycle", "- ON Resume -");

		// Without a profile, the fetch callback calls setChatPartners(true), which skips the
		// cached draw.
		if(UserProfileService.getUserProfile() == null) {
			GetUserProfileTask.processUserProfile(this, new SetUserProfileTask());
		} else {
			setChatPartners(false);
		}
		
		mTracker.setScreenName("ChatPartnerActivity");
		mTracker.send(new HitBuilders.ScreenViewBuilder().build());
	}
	
	public void setChatPartners(boolean forceUpdate) {		
		String jsonString = UserSettings.getChatPartnersJson(this);
		
		// The cache gives an immediate list; the fetch below runs either way, and its result
		// replaces the list when it returns.
		if (jsonString != null && !forceUpdate) {
			JSONArray json = BackendService.getJSONArrayFromResult(jsonString);
			List<ChatPartner> chatPartners = ChatPartner.getChatPartnersFromJSON(json);
			ChatService.setChatPartners(chatPartners);
			setData();
		}
		
		GetChatPartnersTask.processChatPartners(this, new SetChatPartnersTask());
	}

	/**
	 * Only builds the views; data loading happens in onResume, so the list refreshes each time the
	 * screen returns.
	 */
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		/* Analytics */
        DrasalorApplication application = (DrasalorApplication) getApplication();
		mTracker = application.getDefaultTracker();
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
                   WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.activity_chatpartner);

		ImageButton backButton = (ImageButton) findViewById(R.id.chatPartnerBackButton);
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ChatPartnerActivity.this.finish();
			}
		});
	}

	private void setData() {
		// A new adapter on each call makes a redraw replace the list rather than append to it.
		ChatPartnerAdapter adapter = new ChatPartnerAdapter(getApplicationContext(), R.layout.chatpartner_item);
		List<ChatPartner> chatPartners = ChatService.getChatPartners();
		
		for(int i = 0; i < chatPartners.size(); i++) {
			ChatPartner chatPartner = chatPartners.get(i);
			
			Buddy buddy = BuddyService.getBuddy(chatPartner.getUserProfile().getId());
			// A partner without a Buddy record is shown; one with a Buddy is hidden when didBlock
			// or isBlocked is true.
			if(buddy == null || (!buddy.didBlock() && !buddy.isBlocked())) {
				adapter.add(chatPartners.get(i));
			}
		}

		ListView lv = (ListView) findViewById(R.id.chatPartnerListView);
		lv.setEnabled(true);
		lv.setAdapter(adapter);
		// The empty view appears when no partners are left after filtering.
		lv.setEmptyView(findViewById(android.R.id.empty));
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The partner id comes from the row's DataHolder tag rather than from the
				// position.
				ChatPartnerAdapter.DataHolder data = (ChatPartnerAdapter.DataHolder) view.getTag();

				// Open ChatActivity
				Intent intent = new Intent(ChatPartnerActivity.this,
						ChatActivity.class);
				Bundle b = new Bundle();
				b.putInt("partnerId", data.partnerId);
				intent.putExtras(b);
				ChatPartnerActivity.this.startActivity(intent);

			}

		});

	}
	
	private class SetUserProfileTask extends CustomTask {

		@Override
		public void execute(boolean success) {
			if (success) {
				setChatPartners(true);
			} else {
				// Redirect to start!
				RedirectToStartTask.redirectToStart(ChatPartnerActivity.this.getApplicationContext());
			}
		}
	}
	
	private class SetChatPartnersTask extends CustomTask {

		@Override
		public void execute(boolean success) {
			// An empty result leaves whatever list is already on screen, such as the cached one.
			if (success && !ChatService.getChatPartners().isEmpty()) {
				setData();
			}
		}
	}
}
