/*
 * Builds the rows of a list of upcoming quazzels. updateData pulls them from DrasalorService and
 * inserts a CalendarDayEntry header whenever the day changes, so headers and Drasalor items share
 * one adapter list. getView picks a row kind from the item's class and fills either a day header
 * or a partner row, reusing a recycled view only when its root id matches that kind. A partner
 * row's cancel button starts a cancel request; if it succeeds, its callback fetches the upcoming
 * quazzels again, and if that also succeeds, updateData rebuilds the list.
 */
package it.drasalor.androidapp.view.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import it.drasalor.androidapp.R;
import it.drasalor.androidapp.controller.backendtask.CancelDrasalorTask;
import it.drasalor.androidapp.controller.backendtask.GetUpcomingQuazzelsTask;
import it.drasalor.androidapp.controller.service.DrasalorService;
import it.drasalor.androidapp.controller.service.UserProfileService;
import it.drasalor.androidapp.controller.util.CustomTask;
import it.drasalor.androidapp.model.CalendarDayEntry;
import it.drasalor.androidapp.model.Drasalor;
import it.drasalor.androidapp.model.Suggestion;
import it.drasalor.androidapp.model.UserProfile;
import it.drasalor.androidapp.view.fragment.DrasalorPartnerFragmentUpcomingQuazzels;
import it.drasalor.androidapp.view.util.CircleTransform;
import it.drasalor.androidapp.view.util.TimeUtil;

import java.util.List;

/**
 * Lists upcoming quazzels and inserts a day header row before the first drasalor of each new day.
 */
public class DrasalorPartnerDrasalorAdapter extends ArrayAdapter {

    /**
     * Row kinds returned by getItemViewType; getView switches on these same two values.
     */
    final int TYPE_CHAT_PARTNER = 0;
    final int TYPE_CALENDAR_DAY = 1;

    /**
     * Taken from the adapter's context, which is the activity passed in, and used to inflate both
     * row layouts.
     */
    LayoutInflater inflater;

    /**
     * Handed to the cancel request and to the refetch that follows it.
     */
    Activity activity;

    public DrasalorPartnerDrasalorAdapter(Activity activity, int resource) {
        super(activity, resource);
        inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.activity = activity;
    }


    /**
     * Adds a header whenever a drasalor's day differs from the previous one, so the input is
     * expected to be grouped by day. For example, quazzels on 3 May, 3 May and 4 May give header,
     * drasalor, drasalor, header, drasalor. If the days are not grouped, the same day gets more than
     * one header.
     */
    public void updateData() {

        List<Drasalor> quazzels = DrasalorService.getUpcomingQuazzels();
        // Null until the first drasalor, so the first one always gets a header; it is reassigned
        // on every pass, so each drasalor is compared with the one just before it.
        CalendarDayEntry lastEntry = null;
        // Drops old headers and drasalors before refilling; an empty list from the service leaves
        // the adapter empty.
        clear();

        for (Drasalor drasalor : quazzels) {
            // The header comes from the suggestion's suggested time, which TimeUtil splits into
            // day of month, day of week and month.
            long timeStamp = drasalor.getSuggestion().getSuggestedTime();
            CalendarDayEntry calendarDayEntry = new CalendarDayEntry(
                    TimeUtil.getTimeDayOfMonth(timeStamp),
                    TimeUtil.getTimeDayOfWeek(timeStamp),
                    TimeUtil.getTimeMonth(timeStamp));

            if ( lastEntry == null || !lastEntry.equals(calendarDayEntry) ) { // is a new date
                add(calendarDayEntry);
            }
            lastEntry = calendarDayEntry;
            add(drasalor);
        }
        // One refresh after the whole list is rebuilt.
        notifyDataSetChanged();

    }

    @Override
    public boolean isEnabled(int position) {
        // Every row, headers included, reports itself as enabled.
        return true;
    }

    @Override
    public int getItemViewType (int position) {
        // Compares the exact class, so only a CalendarDayEntry gives TYPE_CALENDAR_DAY and every
        // other item, a Drasalor here, is treated as a partner row.
        return super.getItem(position).getClass() == CalendarDayEntry.class ? TYPE_CALENDAR_DAY : TYPE_CHAT_PARTNER;
    }

    private View processCalendarDayEntry(View convertView, CalendarDayEntry calendarDayEntry) {

        // A recycled view may be a partner row, so it is reused only when its root id is the day
        // entry's id; otherwise a fresh day layout is inflated.
        if( convertView == null	|| convertView.getId() != R.id.drasalor_partner_daytime_entry )
            convertView = inflater.inflate(R.layout.quazzelpartner_day_item, null);

        // The holder lives in the view's tag, so the three lookups run once per inflated view.
        DrasalorCalendarDayDataHolder data = (DrasalorCalendarDayDataHolder)convertView.getTag();
        if(data == null)
        {
            data = new DrasalorCalendarDayDataHolder();
            data.dayOfMonth = (TextView)convertView.findViewById(R.id.drasalor_partner_day_of_month);
            data.dayOfWeek = (TextView)convertView.findViewById(R.id.drasalor_partner_day_of_week);
            data.month = (TextView)convertView.findViewById(R.id.drasalor_partner_month);
            convertView.setTag(data);
        }
        data.dayOfMonth.setText(calendarDayEntry.getDayOfMonth());
        data.dayOfWeek.setText(calendarDayEntry.getDayOfWeek());
        data.month.setText(calendarDayEntry.getMonth());

        return convertView;

    }

    private View processDrasalorPartnerEntry(View convertView, final Drasalor drasalor) {

        UserProfile userProfile = UserProfileService.getUserProfile();

        // Same reuse rule as for headers, keyed on the partner entry's root id.
        if( convertView == null	|| convertView.getId() != R.id.drasalor_partner_entry )
            convertView = inflater.inflate(R.layout.quazzelpartner_item, null);

        DrasalorPartnerDataHolder data = (DrasalorPartnerDataHolder)convertView.getTag();
        Suggestion suggestion = drasalor.getSuggestion();


        // The partner shown is the suggestion's other user; picture, online state, name and year
        // of birth all come from this profile.
        UserProfile  drasalorPartner = suggestion.getOtherUser();

        if(data == null)
        {
            data = new DrasalorPartnerDataHolder();

            data.image = 					(ImageView)convertView.findViewById(R.id.drasalor_partner_image);
            data.cancelButton = 			(Button)convertView.findViewById(R.id.drasalor_partner_cancel);
            data.onlineState = 				(ImageView)convertView.findViewById(R.id.drasalorPartnerOnline);
            data.drasalorPartnerName = 		(TextView)convertView.findViewById(R.id.drasalor_partner_name);
            data.drasalorPartnerYearOfBirth =(TextView)convertView.findViewById(R.id.drasalor_partner_year_of_birth);
            data.drasalorAppointmentDateTime =(TextView)convertView.findViewById(R.id.drasalor_date_time);

            convertView.setTag(data);
        }

        if(suggestion.getRequestedUserId() == userProfile.getUserId()) {
        }
        // Picasso loads the profile picture and crops it with CircleTransform into the row's image
        // view.
        Picasso.with(getContext()).load(drasalorPartner.getProfilePic()).transform(new CircleTransform()).into(data.image);
        data.onlineState.setImageResource(drasalorPartner.getIsOnline() ? R.mipmap.user_online_circle : R.mipmap.user_offline_circle);
        data.drasalorPartnerName.setText(drasalorPartner.getName());
        // getYearOfBirth returns an object, so a null year throws here.
        data.drasalorPartnerYearOfBirth.setText(drasalorPartner.getYearOfBirth().toString());

        // Only the hour of the suggested time is shown; the day is already in the header above.
        data.drasalorAppointmentDateTime.setText(TimeUtil.getTimeHour(suggestion.getSuggestedTime()));

        // Captured so the click handler can toggle the buttons of this row.
        final View buttonEntries = convertView;
        // Set on every bind, so a recycled row cancels the drasalor it now shows, not an earlier
        // one.
        data.cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The cancel request gets DrasalorCanceledTask as its callback; the buttons are
                // toggled right away, without waiting for the result.
                CancelDrasalorTask.processCancelDrasalor(activity, drasalor, new DrasalorCanceledTask(drasalor));
                DrasalorPartnerFragmentUpcomingQuazzels.toggleButtons(buttonEntries);
            }
        });

        return convertView;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View view = convertView;
        View viewReturn = null;

        // getItemViewType returns only these two values, so one case always runs and viewReturn is
        // never left null.
        int type = getItemViewType(position);

        switch (type)
        {
            case TYPE_CHAT_PARTNER:
                Drasalor drasalor = (Drasalor)getItem(position);
                viewReturn = processDrasalorPartnerEntry(view,drasalor );
                break;
            case TYPE_CALENDAR_DAY:
                CalendarDayEntry calendarDayEntry = (CalendarDayEntry)getItem(position);
                viewReturn = processCalendarDayEntry(view,calendarDayEntry);
                break;
        }

        return viewReturn;

    }

    /**
     * Caches the partner row's child views; processDrasalorPartnerEntry fills it once per inflated
     * view and stores it as the view's tag.
     */
    public static class DrasalorPartnerDataHolder{
        public ImageView image 					= null;
        public Button cancelButton 				= null;
        public ImageView onlineState			= null;
        public TextView drasalorPartnerName 		= null;
        public TextView drasalorPartnerYearOfBirth= null;
        public TextView drasalorPartnerLanguageTeach= null;
        public TextView drasalorPartnerLanguageLearn= null;
        public TextView drasalorAppointmentDateTime= null;
    }

    /**
     * Same caching for the header row's three text views.
     */
    public static class DrasalorCalendarDayDataHolder{
        public TextView dayOfMonth;
        public TextView dayOfWeek;
        public TextView month;
    }

    /**
     * Callback of the cancel request: failure does nothing, success refetches the upcoming
     * quazzels with SetQuazzelsTask as the next callback.
     */
    private class DrasalorCanceledTask extends CustomTask {
        Drasalor drasalor;


        public DrasalorCanceledTask( Drasalor drasalor){
            this.drasalor = drasalor;
        }

        @Override
          public void execute(boolean success) {
            if (success) {
                GetUpcomingQuazzelsTask.processUpcomingQuazzels(activity, new SetQuazzelsTask() );
            }
        }
    }

    /**
     * Last step of the cancel chain: once the refetch succeeds, updateData rebuilds the rows from
     * DrasalorService.getUpcomingQuazzels().
     */
    public class SetQuazzelsTask extends CustomTask {
        @Override
        public void execute(boolean success) {
            if(success) {
                updateData();
            }
        }
    }

}
