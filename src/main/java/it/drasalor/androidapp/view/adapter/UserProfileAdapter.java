/*
 * Lists UserProfile rows with picture, online state, name, country, year of birth, and the
 * languages taught and learned. getView looks up the matching Buddy through BuddyService. That
 * result decides whether the three action buttons are shown with fresh listeners, or hidden with a
 * block label. The action buttons and the picture each start an activity with the profile id as an
 * extra. Rows are reused through a DataHolder kept in the view's tag.
 */
package it.drasalor.androidapp.view.adapter;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import it.drasalor.androidapp.R;
import it.drasalor.androidapp.controller.service.BuddyService;
import it.drasalor.androidapp.model.Buddy;
import it.drasalor.androidapp.model.Language;
import it.drasalor.androidapp.model.UserProfile;
import it.drasalor.androidapp.view.activity.ChatActivity;
import it.drasalor.androidapp.view.activity.SuggestionActivity;
import it.drasalor.androidapp.view.activity.UserpageActivity;

/**
 * Lists UserProfile items with drasalor, chat and instant-call actions, which are hidden when
 * either side has blocked the other.
 */
public class UserProfileAdapter extends ArrayAdapter {
	/**
	 * Field initialisers run after the super constructor, so getContext() is set here.
	 */
	LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

	public UserProfileAdapter(Context context, int resource) {
		super(context, resource);
	}

    @Override
    public boolean isEnabled(int position) {
    	return true;
    }
	@Override
	public View getView(int position, View view, ViewGroup parent) {
		
		DataHolder data;
		
		UserProfile userProfileEntry = (UserProfile) this.getItem(position);
		// Final copy so the anonymous listeners can capture it.
		final UserProfile userProfile = userProfileEntry;
		
		// No buddy record (null) is treated the same as no block, and the buttons are shown.
		Buddy buddy = BuddyService.getBuddy(userProfileEntry.getId());
		
		// Only a null view is inflated. A non-null view is taken as one this adapter inflated, so
		// its tag must be a DataHolder.
		if (view == null) {
			view = inflater.inflate(R.layout.user_listing_short_description, null);
        	data = new DataHolder();
        	data.blockedText = (TextView) view.findViewById(R.id.description_blocked_text);
        	data.drasalorButton = (ImageButton) view.findViewById(R.id.description_button_drasalor);
        	data.chatButton = (ImageButton) view.findViewById(R.id.description_button_chat);
        	data.instantCallButton = (ImageButton) view.findViewById(R.id.description_button_instant_call);
        	data.image = (ImageView) view.findViewById(R.id.description_user_image);
        	data.onlineState = (ImageView) view.findViewById(R.id.description_user_online);
        	data.userName = (TextView) view.findViewById(R.id.description_username);
        	data.userYearOfBirth = (TextView) view.findViewById(R.id.description_user_year_of_birth);
        	data.userCountry = (TextView) view.findViewById(R.id.description_user_county);
        	data.userTeach = (TextView) view.findViewById(R.id.description_user_language_teach);
        	data.userLearn = (TextView) view.findViewById(R.id.description_user_language_learn);
            view.setTag(data);
        } else {
        	data = (DataHolder) view.getTag();
        }
        
        // Unlike TeacherProfileAdapter, no CircleTransform is applied here.
        Picasso.with(getContext()).load(userProfileEntry.getProfilePic()).into(data.image);
        // Reset on every bind so a recycled row does not keep an earlier row's block label.
        String blockedString = "";
        // A block in either direction hides all three actions. INVISIBLE keeps their space, so the
        // row layout does not shift.
        if(buddy!=null&&(buddy.didBlock()||buddy.isBlocked())) {
        	data.drasalorButton.setVisibility(View.INVISIBLE);
        	data.chatButton.setVisibility(View.INVISIBLE);
        	data.instantCallButton.setVisibility(View.INVISIBLE);
        	// isBlocked is checked first, so when both flags are set the label is "BLOCKED".
        	if(buddy.isBlocked()) {
        		blockedString = "BLOCKED";
        	} else if(buddy.didBlock()) {
        		blockedString = "YOU ARE BLOCKED";
        	}
        } else {
	        // Listeners are replaced on each unblocked bind, so they always act on the profile now
	        // shown.
	        data.drasalorButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					openCreateSuggestion(userProfile);
				}
			});	      
	        data.instantCallButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					openInstantCall(userProfile);
				}
			});	  
	        data.chatButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					openChat(userProfile);
				}
			});  
	        // Must be set again because a recycled row may have been hidden by a blocked entry.
	        data.drasalorButton.setVisibility(View.VISIBLE);
	        data.chatButton.setVisibility(View.VISIBLE);
	        data.instantCallButton.setVisibility(View.VISIBLE);
        }
        data.blockedText.setText(blockedString);
        
        final View rowView = view;
        
        // A picture tap opens the user page whether or not the user is blocked.
        data.image.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
		        openUserpage(rowView, userProfile);
			}
		});
        data.userName.setText(userProfileEntry.getName());
        data.onlineState.setImageResource(userProfileEntry.getIsOnline()?R.mipmap.user_online_circle:R.mipmap.user_offline_circle);        
        data.userCountry.setText(userProfileEntry.getCountry().getDisplayName());
        data.userYearOfBirth.setText(userProfileEntry.getYearOfBirth().toString());
        data.userLearn.setText(Language.fromLanguagesToString(userProfileEntry.getLanguagesToLearn()));
        data.userTeach.setText(Language.fromLanguagesToString(userProfileEntry.getLanguagesToTeach()));
		return view;
	}
	
	/**
	 * Starts UserpageActivity with the profile id under "userId".
	 */
	private void openUserpage(View view, UserProfile userProfile) {
		Intent intent = new Intent(getContext(), UserpageActivity.class);
		Bundle b = new Bundle();
		b.putInt("userId", userProfile.getId());
		intent.putExtras(b);
		getContext().startActivity(intent);
	}
	
	/**
	 * Starts ChatActivity with the profile id under "partnerId".
	 */
	private void openChat(UserProfile userProfile) {
		Intent intent = new Intent(getContext(), ChatActivity.class);
		Bundle b = new Bundle();
		b.putInt("partnerId", userProfile.getId());
		intent.putExtras(b);
		getContext().startActivity(intent);
	}

	/**
	 * Starts SuggestionActivity with only "partnerId"; openInstantCall uses the same activity with
	 * an extra flag.
	 */
	private void openCreateSuggestion(UserProfile userProfile) {
		Intent intent = new Intent(getContext(), SuggestionActivity.class);
		Bundle b = new Bundle();
		b.putInt("partnerId", userProfile.getId());
		intent.putExtras(b);
		getContext().startActivity(intent);
	}

	private void openInstantCall(UserProfile userProfile) {
		Intent intent = new Intent(getContext(), SuggestionActivity.class);
		Bundle b = new Bundle();
		// The "ShowDialer" flag is the only difference from openCreateSuggestion.
		b.putBoolean("ShowDialer", true);
		b.putInt("partnerId", userProfile.getId());
		intent.putExtras(b);
		getContext().startActivity(intent);
	}
    
	/**
	 * Cached child views of a row, stored as the row's tag.
	 */
	public static class DataHolder {
		public ImageButton drasalorButton = null;
		public ImageButton chatButton = null;
		public ImageButton instantCallButton = null;
		public ImageView image = null;
		public ImageView onlineState = null;
		public TextView userName = null;
		public TextView blockedText = null;
		public TextView userYearOfBirth = null;
		public TextView userCountry = null;
		public TextView userTeach = null;
		public TextView userLearn = null;
	}

}
