/*
 * Shows a partner's photo together with either a day-by-day availability calendar or, when opened
 * with ShowDialer, a connect panel that proposes a call starting now. onCreate reads the partnerId
 * and ShowDialer extras, looks up the profile, requests the date-time selectors with
 * SetDateTimeSelectorsTask as the callback, and fills the static views in setData. When the
 * selectors arrive, they are stored in a date-sorted map, and refreshCalendar renders the one at
 * position dateIndex. onNextDay and onPreviousDay keep that position in the range 1 to the map
 * size. The connect button chains CreateSuggestionTask to SwitchToCallActivity, and the two share
 * the outgoingSuggestionId holder.
 */
package it.drasalor.androidapp.view.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.squareup.picasso.Picasso;

import it.drasalor.androidapp.DrasalorApplication;
import it.drasalor.androidapp.R;
import it.drasalor.androidapp.controller.backendtask.CreateSuggestionTask;
import it.drasalor.androidapp.controller.backendtask.GetDateTimeSelectorsTask;
import it.drasalor.androidapp.controller.service.DrasalorService;
import it.drasalor.androidapp.controller.service.UserProfileService;
import it.drasalor.androidapp.controller.util.CustomTask;
import it.drasalor.androidapp.model.DateTimeSelector;
import it.drasalor.androidapp.model.QualifiedCalendarDayEntry;
import it.drasalor.androidapp.model.UserProfile;
import it.drasalor.androidapp.view.adapter.QualifiedCalendarAdapter;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicInteger;

public class SuggestionActivity extends Activity {
    /**
     * dateIndex counts from 1 over the selectors in ascending date order, so 1 selects the
     * earliest key in the map.
     */
    private int dateIndex = 1; //1 - today
    
    private UserProfile partnerProfile;
    /**
     * The TreeMap keeps its keys sorted by Date, and that sorting is the day order dateIndex
     * walks.
     */
    private TreeMap<Date, DateTimeSelector> dateTimeSelectors;

	private Tracker mTracker;
	private boolean showDialer = false;
	@Override
    public void onResume() {
        super.onResume();  // Always call the superclass method first
        Log.v("cycle", "- ON Resume -");
        mTracker.setScreenName("SuggestionActivity");
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		DrasalorApplication application = (DrasalorApplication) getApplication();
		mTracker = application.getDefaultTracker();
        setContentView(R.layout.activity_suggestion);
        // A missing partnerId extra defaults to 0, and a missing ShowDialer extra defaults to
        // false, which gives the calendar mode.
        int partnerId = getIntent().getIntExtra("partnerId", 0);
        showDialer = getIntent().getBooleanExtra("ShowDialer", false);
        partnerProfile = UserProfileService.getUserProfile(partnerId);

        // Selectors arrive only through the SetDateTimeSelectorsTask callback; setData fills only
        // the parts that don't depend on them.
        GetDateTimeSelectorsTask.processDateTimeSelector(this, new SetDateTimeSelectorsTask(), partnerProfile.getUserId());
        setData();
    }
    

    
    /**
     * Walks every key in ascending order, counting from 1, and keeps the selector whose position
     * equals dateIndex, without stopping early. For example, with three dates and dateIndex 2, it
     * picks the second-earliest date's selector.
     */
    private void refreshCalendar() {
    	int i = 1;
    	DateTimeSelector dateTimeSelector = null;
    	for (Object key : dateTimeSelectors.keySet()) {
    		if (i == dateIndex) {
        		dateTimeSelector = dateTimeSelectors.get(key);
    		}
    		i++;
    	}
    	
        if (partnerProfile != null) {
            setCalendarData(dateTimeSelector);
        }
    }

    /**
     * The pattern gives day number, abbreviated month and year, and Locale.ENGLISH fixes the month
     * names regardless of the device language.
     */
    DateFormat dateFormat = new SimpleDateFormat("d MMM y", Locale.ENGLISH);
    /**
     * Builds a new adapter on each call and replaces the grid's adapter, so moving between days
     * swaps the whole grid. The heading is taken from the first entry's date only.
     */
    void setCalendarData(DateTimeSelector dateTimeSelector) {
        QualifiedCalendarAdapter adapter = new QualifiedCalendarAdapter(getApplicationContext(), R.layout.calendar_day_entry, this, partnerProfile);
        for (QualifiedCalendarDayEntry entry : dateTimeSelector.getCalendarEntries()){
        	adapter.add(entry);
        }
        GridView gridView = (GridView) findViewById(R.id.qualified_calendar_day_entry_gridview);
        gridView.setAdapter(adapter);

		// Reading index 0 requires the selector to have at least one calendar entry.
		QualifiedCalendarDayEntry qualifiedCalendarDay = dateTimeSelector.getCalendarEntries().get(0);
		Calendar now = Calendar.getInstance();
		Calendar tomorrow= Calendar.getInstance();
		// Calendar.add rolls over month and year ends, so on the last day of a year, tomorrow
		// becomes day 1 of the next year.
		tomorrow.add(Calendar.DATE, 1);
		Date entryDate = qualifiedCalendarDay.getThisUserDateTime();
		Calendar entryDateAsCalendar = Calendar.getInstance();
		entryDateAsCalendar.setTime(entryDate);
		TextView calendarDay = (TextView) findViewById(R.id.suggestion_calendar_day);
		if(isSameDay(now, entryDateAsCalendar)) {
			calendarDay.setText("Today");
		} else {
			if(isSameDay(tomorrow, entryDateAsCalendar)) {
				calendarDay.setText("Tomorrow");
			} else {
				calendarDay.setText(dateFormat.format(qualifiedCalendarDay.getThisUserDateTime()));
			}
		}
    }
    /**
     * Compares only the year and the day of the year, ignoring time of day. Both calendars come
     * from Calendar.getInstance, so they share the default time zone.
     */
    private boolean isSameDay(Calendar cal1, Calendar cal2){
    	return (cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR) && cal1.get(Calendar.DAY_OF_YEAR) == cal2.get(Calendar.DAY_OF_YEAR));
    }
    
    void setData() {
        ImageView userImage = (ImageView) findViewById(R.id.suggestion_image_user);
        Picasso.with(this).load(partnerProfile.getProfilePic()).into(userImage);
        // Without ShowDialer, only the online indicator is hidden. With it, the date and day
        // selectors and the title are hidden, the name and country are filled in, and the connect
        // button is wired.
        if (!showDialer){
        	findViewById(R.id.suggestion_user_online).setVisibility(View.GONE);
        } else {
        	findViewById(R.id.suggestion_user_online).setVisibility(View.VISIBLE);
        	findViewById(R.id.suggestion_calendar_date_selector).setVisibility(View.GONE);
        	findViewById(R.id.suggestion_calendar_day_selector).setVisibility(View.GONE);
        	findViewById(R.id.suggestion_page_title).setVisibility(View.GONE);
        	
        	TextView userName = (TextView) findViewById(R.id.suggestion_user_name);
        	TextView userFrom = (TextView) findViewById(R.id.suggestion_user_from);
        	userName.setText(partnerProfile.getName());
        	userFrom.setText(partnerProfile.getCountry().getName());
        	findViewById(R.id.suggestion_connect_button).setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					// Suggests a call starting now. outgoingSuggestionId is passed in as a holder
					// that SwitchToCallActivity later reads, so both must use the same instance.
					CreateSuggestionTask.processCreateSuggestion(SuggestionActivity.this, partnerProfile.getUserId(), System.currentTimeMillis(), true, new SwitchToCallActivity(), outgoingSuggestionId);         
				}
        	});
        }
        // Back only finishes this activity, so it returns to whatever started it.
        ImageButton backButton = (ImageButton) findViewById(R.id.suggestion_back_button);
        backButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				finish();
			}
        });
    }

    /**
     * Does nothing until the selectors have loaded. The upper bound is the map size, so with 3
     * dates the index goes 1, 2, 3 and then stays at 3.
     */
    public void onNextDay(View view) {
        if (dateTimeSelectors != null) {
            int maxDays = dateTimeSelectors.keySet().size();
            if (dateIndex < maxDays) {
                dateIndex++;
                refreshCalendar();
            }
        }
    }

    public void onPreviousDay(View view)
    {
        if (dateTimeSelectors != null) {
            // The lower bound is 1, the earliest date, so pressing at the first day changes
            // nothing.
            if (dateIndex > 1) {
                dateIndex--;
                refreshCalendar();
            }
        }
    }
	/**
	 * The AtomicInteger serves as a mutable holder that both the click listener and the callback
	 * can reach as an instance field.
	 */
	AtomicInteger outgoingSuggestionId = new AtomicInteger();
	
	private class SwitchToCallActivity extends CustomTask {
		@Override
		public void execute(boolean hasServerResponse) {
			// The call screen opens only after a server response. It carries the suggestion id
			// from the shared holder and the partner's getId value.
			if (hasServerResponse) {
				// load call activity
				Intent intent = new Intent(SuggestionActivity.this, OutgoingVideoCallActivity.class);
		        Bundle b = new Bundle();
		        b.putInt("suggestionId", outgoingSuggestionId.intValue());
		        b.putInt("partnerId", partnerProfile.getId());
		        intent.putExtras(b);
		        startActivity(intent);        
			}
		}
	}

	/**
	 * This task is the callback passed in onCreate, and it is the only place where
	 * dateTimeSelectors is assigned.
	 */
	private class SetDateTimeSelectorsTask extends CustomTask {
		@Override 
		public void execute( boolean hasServerResponse ) {
			if( hasServerResponse ) {
				// The selectors are read back from DrasalorService after the response. If the
				// result is null, the calendar is left empty and the day buttons stay inactive.
				SuggestionActivity.this.dateTimeSelectors = DrasalorService.getDateTimeSelector(SuggestionActivity.this.partnerProfile.getUserId());
	            if (SuggestionActivity.this.dateTimeSelectors != null) { 
	                SuggestionActivity.this.refreshCalendar();
	            }
			}
		}
	}
}
