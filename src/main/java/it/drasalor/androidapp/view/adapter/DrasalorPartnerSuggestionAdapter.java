/*
 * Shows a list of upcoming suggestions grouped under day headers. Each partner row can cancel a
 * suggestion and, when the other user made it, accept it. updateData pulls the current suggestions
 * from DrasalorService and rebuilds the items, putting a CalendarDayEntry before each new day.
 * getView picks the row layout from the item's class. A cancel or accept click sends a backend
 * task with an UpdateSuggestionsTask callback. On success that callback fetches upcoming
 * suggestions again and passes a SetSuggestionsTask, which calls updateData, so the list is
 * rebuilt from the server's data.
 */
package it.drasalor.androidapp.view.adapter;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import it.drasalor.androidapp.R;
import it.drasalor.androidapp.controller.backendtask.AcceptSuggestionTask;
import it.drasalor.androidapp.controller.backendtask.CancelSuggestionTask;
import it.drasalor.androidapp.controller.backendtask.GetUpcomingSuggestionsTask;
import it.drasalor.androidapp.controller.service.DrasalorService;
import it.drasalor.androidapp.controller.service.UserProfileService;
import it.drasalor.androidapp.controller.util.CustomTask;
import it.drasalor.androidapp.model.CalendarDayEntry;
import it.drasalor.androidapp.model.Suggestion;
import it.drasalor.androidapp.model.UserProfile;
import it.drasalor.androidapp.view.util.CircleTransform;
import it.drasalor.androidapp.view.util.TimeUtil;

import java.util.List;

/**
 * Items are a mix of CalendarDayEntry headers and Suggestion rows, stored untyped in the
 * ArrayAdapter.
 */
public class DrasalorPartnerSuggestionAdapter extends ArrayAdapter {
	/**
	 * View type for Suggestion rows; getView casts any item that is not exactly a CalendarDayEntry
	 * to Suggestion.
	 */
	public static final int TYPE_CHAT_PARTNER = 0;
	public static final int TYPE_CALENDAR_DAY = 1;
	
	Activity activity;
    /**
     * Field initialisers run after super(activity, resource), so getContext() already returns the
     * activity here.
     */
    LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	
	public DrasalorPartnerSuggestionAdapter(Activity activity, int resource) {
		super(activity, resource);
		this.activity = activity;
	}

    @Override
    public boolean isEnabled(int position) {
    	return true;
    }
    
    @Override
    public int getItemViewType(int position) {
         // Compares the exact class, so only items whose class is exactly CalendarDayEntry count
         // as headers.
         return (super.getItem(position).getClass() == CalendarDayEntry.class) ? TYPE_CALENDAR_DAY : TYPE_CHAT_PARTNER;
    }
    
    /**
     * Empties the adapter and refills it from DrasalorService.getUpcomingSuggestions(), then
     * notifies the list once at the end.
     */
    public void updateData() {
    	List<Suggestion> suggestions;      	    	
		suggestions = DrasalorService.getUpcomingSuggestions();
		CalendarDayEntry lastEntry = null;
		clear(); 
		for(final Suggestion suggestion : suggestions) {
    		long timeStamp = suggestion.getSuggestedTime();
    		CalendarDayEntry calendarDayEntry = new CalendarDayEntry(
    				TimeUtil.getTimeDayOfMonth(timeStamp),TimeUtil.getTimeDayOfWeek(timeStamp),TimeUtil.getTimeMonth(timeStamp)); 
    		// A header is added only when the day differs from the previous suggestion's day,
    		// checked with equals. For suggestions on Mon 09:00, Mon 14:00 and Tue 10:00 this
    		// gives Mon, s1, s2, Tue, s3. Suggestions on the same day that are not next to each
    		// other each get their own header.
    		if(lastEntry==null||!lastEntry.equals(calendarDayEntry)) {
    			add(calendarDayEntry);
    		}
    		lastEntry = calendarDayEntry;
    		add(suggestion);
		}
		notifyDataSetChanged();
    }
    
    private View processCalendarDayEntry(View view, CalendarDayEntry calendarDayEntry) {
        // A recycled view whose id does not match this layout is replaced by a fresh inflation.
        if (view == null || view.getId() != R.id.drasalor_partner_daytime_entry) {
            view = inflater.inflate(R.layout.quazzelpartner_day_item, null);
        }
        // The holder stored in the view's tag saves repeated findViewById calls on reused rows.
        DrasalorCalendarDayDataHolder data = (DrasalorCalendarDayDataHolder) view.getTag();
        if (data == null) {
        	data = new DrasalorCalendarDayDataHolder();
        	data.dayOfMonth = (TextView) view.findViewById(R.id.drasalor_partner_day_of_month);
        	data.dayOfWeek = (TextView) view.findViewById(R.id.drasalor_partner_day_of_week);
        	data.month = (TextView) view.findViewById(R.id.drasalor_partner_month);
            view.setTag(data);
        }
        data.dayOfMonth.setText(calendarDayEntry.getDayOfMonth());
        data.dayOfWeek.setText(calendarDayEntry.getDayOfWeek());
        data.month.setText(calendarDayEntry.getMonth());
        return view;
    }
	
	/**
	 * Binds a Suggestion to a partner row, reusing the view when it is already one.
	 */
	private View processDrasalorPartnerEntry(View view, final Suggestion suggestion) {        
        final UserProfile userProfile = UserProfileService.getUserProfile();
        
		// A recycled day-header view fails this id check, so a partner layout is inflated in its
		// place.
		if (view == null || view.getId() != R.id.suggestion_partner_entry) {
            view = inflater.inflate(R.layout.suggestionpartner_item, null);
        }
		
		DrasalorPartnerDataHolder data = (DrasalorPartnerDataHolder) view.getTag();		
                
        final UserProfile drasalorPartner = suggestion.getOtherUser();
        if (data == null) {
        	data = new DrasalorPartnerDataHolder();
        	data.drasalorPartnerLayout = (RelativeLayout) view.findViewById(R.id.suggestion_partner_entry);
        	data.image = (ImageView) view.findViewById(R.id.drasalor_partner_image);
        	data.cancelButton = (Button) view.findViewById(R.id.drasalor_partner_cancel);
        	data.acceptButton = (Button) view.findViewById(R.id.drasalor_partner_accept);
        	data.onlineState = (ImageView) view.findViewById(R.id.drasalorPartnerOnline);
            data.invitationDirection = (ImageView) view.findViewById(R.id.drasalor_partner_invitation_direction);
            data.drasalorPartnerName = (TextView) view.findViewById(R.id.drasalor_partner_name);
            data.drasalorPartnerYearOfBirth = (TextView) view.findViewById(R.id.drasalor_partner_year_of_birth);
            data.drasalorAppointmentDateTime = (TextView) view.findViewById(R.id.drasalor_date_time);
            view.setTag(data);
        }
        // A recycled row may still be slid aside, or sliding, for the suggestion it showed before.
        if (data.slide != null) data.slide.cancel();
        // Puts the row back to its resting position so its buttons start hidden.
        view.setScrollX(0);
        
        // True when the logged-in user is the requested user, that is, the suggestion came from
        // the partner.
        boolean didOtherUserSuggest = suggestion.getRequestedUserId()==userProfile.getUserId();        
        
        // Left arrow for suggestions received, right arrow for suggestions sent.
        data.invitationDirection.setImageResource(didOtherUserSuggest?R.mipmap.arrow_left:R.mipmap.arrow_right);
        
    	Picasso.with(getContext()).load(drasalorPartner.getProfilePic()).transform(new CircleTransform()).into(data.image);
        
            
         // Final alias so the click listeners can slide this same row.
         final View buttonEntries = view;
        
        data.onlineState.setImageResource(drasalorPartner.getIsOnline()?R.mipmap.user_online_circle:R.mipmap.user_offline_circle);
        data.drasalorPartnerName.setText(drasalorPartner.getName());
        data.drasalorPartnerYearOfBirth.setText(drasalorPartner.getYearOfBirth().toString());
        data.drasalorAppointmentDateTime.setText(TimeUtil.getTimeHour(suggestion.getSuggestedTime()));
                    
        data.cancelButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
            	// Sends the cancel request, slides the row, then removes the suggestion locally at
            	// once. The callback later rebuilds the whole list if the request succeeds.
            	CancelSuggestionTask.processCancelSuggestion(DrasalorPartnerSuggestionAdapter.this.getContext(), suggestion.getId(), new UpdateSuggestionsTask(suggestion));
            	toggleButtons(buttonEntries,suggestion);
            	DrasalorPartnerSuggestionAdapter.this.remove(suggestion);
            	DrasalorPartnerSuggestionAdapter.this.notifyDataSetChanged();
            }
        });
        // Only suggestions received from the partner can be accepted; sent ones show just the
        // cancel button.
        if(didOtherUserSuggest) {
	        data.acceptButton.setOnClickListener(new View.OnClickListener() {
	
	            @Override
	            public void onClick(View v) {
	            	AcceptSuggestionTask.processAcceptSuggestion(DrasalorPartnerSuggestionAdapter.this.getContext(), suggestion.getId(), new UpdateSuggestionsTask(suggestion));
	            	toggleButtons(buttonEntries,suggestion);
	            	DrasalorPartnerSuggestionAdapter.this.remove(suggestion);
	            	DrasalorPartnerSuggestionAdapter.this.notifyDataSetChanged();
	            }
	        });
        	data.acceptButton.setVisibility(View.VISIBLE);
        } else {
        	data.acceptButton.setVisibility(View.GONE);
        }
                        
        // Received suggestions not yet seen get the notification highlight. Every other row is
        // reset to white, because recycled rows may still carry the highlight.
        if(!suggestion.isSeen() && didOtherUserSuggest) {
            data.drasalorPartnerLayout.setBackgroundColor(getContext().getResources().getColor(R.color.notification_hilighted));
        } else {
            data.drasalorPartnerLayout.setBackgroundColor(Color.WHITE);
        }
        
        return view;
	}


	/**
	 * Runs after a cancel or accept request; on success it fetches upcoming suggestions again,
	 * with SetSuggestionsTask as the callback that rebuilds the list. On failure it does nothing.
	 */
	private class UpdateSuggestionsTask extends CustomTask {
		Suggestion suggestion;
		public UpdateSuggestionsTask(Suggestion suggestion) {
			this.suggestion = suggestion;
		}
		@Override
		public void execute(boolean success) {
			if(success) {
				GetUpcomingSuggestionsTask.processUpcomingSuggestions(DrasalorPartnerSuggestionAdapter.this.getContext(), new SetSuggestionsTask());
			}	
		}
	}

	/**
	 * Rebuilds the adapter from DrasalorService after a successful fetch.
	 */
	public class SetSuggestionsTask extends CustomTask {
		@Override
		public void execute(boolean success) {
			if(success) {
				updateData();
			}	
		}
	}
     
	/**
	 * Slides the row horizontally to show or hide its action buttons.
	 */
	public void toggleButtons(View view, Suggestion suggestion) {
        final UserProfile userProfile = UserProfileService.getUserProfile();
        boolean didOtherUserSuggest = suggestion.getRequestedUserId()==userProfile.getUserId();
		// wider slide when the accept button is shown as well
		int distance = didOtherUserSuggest?300:150;
		DrasalorPartnerDataHolder data = (DrasalorPartnerDataHolder) view.getTag();
		if(view.getScrollX()==0) {
        	final ObjectAnimator showObjectAnimator = ObjectAnimator.ofInt(view, "scrollX", 0, distance).setDuration(400);
        	showObjectAnimator.start();
        	// Kept in the holder so the next bind of this view can cancel it before resetting the
        	// scroll.
        	data.slide = showObjectAnimator;
        } else if(view.getScrollX()!=0) {
        	final ObjectAnimator hideObjectAnimator = ObjectAnimator.ofInt(view, "scrollX", distance, 0).setDuration(400);
        	hideObjectAnimator.start();
        	data.slide = hideObjectAnimator;
        }
    }
    
    @Override
    public View getView(int position, View view, ViewGroup parent) {
    	View partnerListDescriptionEntry = null;
       	int type = getItemViewType(position);
     	switch (type) {
            case TYPE_CHAT_PARTNER:
            	partnerListDescriptionEntry = processDrasalorPartnerEntry(view, (Suggestion) this.getItem(position));
                break;
            case TYPE_CALENDAR_DAY:
            	partnerListDescriptionEntry = processCalendarDayEntry(view, (CalendarDayEntry) this.getItem(position));
                break;
        }
        return partnerListDescriptionEntry;
    }
    
    /**
     * Cached child views of a partner row, kept in the row's tag.
     */
    public static class DrasalorPartnerDataHolder {
    	public ImageView image = null;
    	public Button cancelButton = null;
    	public Button acceptButton = null;
        public ImageView onlineState = null;
        public ImageView invitationDirection = null;
    	public TextView drasalorPartnerName = null;
    	public TextView drasalorPartnerYearOfBirth = null;
    	public TextView drasalorAppointmentDateTime = null;
    	public RelativeLayout drasalorPartnerLayout;
    	/**
    	 * Last slide animation started by toggleButtons for this row; null until the first toggle.
    	 */
    	ObjectAnimator slide;
    }
    
    /**
     * Cached text views of a day-header row.
     */
    public static class DrasalorCalendarDayDataHolder {
    	public TextView dayOfMonth = null;
    	public TextView dayOfWeek = null;
    	public TextView month = null;
    }
}
