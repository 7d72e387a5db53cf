/*
 * Shows missed calls as rows with the partner's picture, name and time since the call. updateData
 * maps each Suggestion from DrasalorService.getMissedCalls into a MissedCallEntry, and getView
 * binds one entry per row and wires two clicks. Tapping the row opens the partner's user page.
 * Tapping the callback button, shown only when the partner is online, creates a suggestion for the
 * current time; when that request succeeds, SwitchToCallActivity starts the outgoing video call.
 * The callback path shares two fields, the profile stored on click and the suggestion id holder,
 * and both are read when the callback fires.
 */
package it.drasalor.androidapp.view.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import it.drasalor.androidapp.R;
import it.drasalor.androidapp.controller.backendtask.CreateSuggestionTask;
import it.drasalor.androidapp.controller.service.DrasalorService;
import it.drasalor.androidapp.controller.util.CustomTask;
import it.drasalor.androidapp.model.MissedCallEntry;
import it.drasalor.androidapp.model.Suggestion;
import it.drasalor.androidapp.model.UserProfile;
import it.drasalor.androidapp.view.activity.OutgoingVideoCallActivity;
import it.drasalor.androidapp.view.activity.UserpageActivity;
import it.drasalor.androidapp.view.util.CircleTransform;
import it.drasalor.androidapp.view.util.TimeUtil;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class DrasalorPartnerMissedCallsAdapter extends ArrayAdapter {

    LayoutInflater inflater;

    Activity activity;

    /**
     * Set by the latest callback tap and read later by SwitchToCallActivity; if two callbacks are
     * tapped before the first request returns, both calls open for the later partner.
     */
    private UserProfile outgoingCallProfile;

    public DrasalorPartnerMissedCallsAdapter(Activity activity, int resource) {
        super(activity, resource);
        // Taken from the activity passed in, which is also the adapter's context.
        inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.activity = activity;
    }


    /**
     * Rebuilds the list from DrasalorService.getMissedCalls(). An empty result leaves the adapter
     * empty.
     */
    public void updateData() {

        List<Suggestion> suggestions = DrasalorService.getMissedCalls();
        clear();

        for (Suggestion suggestion : suggestions) {
            long timeStamp = suggestion.getSuggestedTime();
            UserProfile partnerProfile = suggestion.getOtherUser();
            // The time since the call is computed here, so the text stays fixed until updateData
            // runs again.
            MissedCallEntry missedCallEntry = new MissedCallEntry(partnerProfile,TimeUtil.getTimeSince(timeStamp));
            add(missedCallEntry);
        }
        notifyDataSetChanged();

    }

    @Override
    public boolean isEnabled(int position) {
        // Every row reports itself as enabled.
        return true;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        final MissedCallEntry missedCallEntry = (MissedCallEntry) getItem(position);


        // One layout serves all rows, so any recycled view is reused as it is.
        if (convertView == null) convertView = inflater.inflate(R.layout.quazzelpartner_missed_call_item, null);

        // The holder is read from the view's tag; when none is found, the child views are looked
        // up here.
        DataHolder dataHolder = (DataHolder) convertView.getTag();
        if (dataHolder == null) {
            dataHolder = new DataHolder();
            dataHolder.image = (ImageView) convertView.findViewById(R.id.missed_call_image);
            dataHolder.callTime = (TextView) convertView.findViewById(R.id.missed_call_callTime);
            dataHolder.userName = (TextView) convertView.findViewById(R.id.missed_call_userName);
            dataHolder.callbackButton = (ImageButton) convertView.findViewById(R.id.missed_calls_callback);
            dataHolder.offlineMessage = (TextView) convertView.findViewById(R.id.missed_calls_offline);
            dataHolder.row = (LinearLayout) convertView.findViewById(R.id.missed_call_row);
        }


        //programatically set up views
        Picasso.with(getContext()).load(missedCallEntry.getImageWebResource()).transform(new CircleTransform()).into(dataHolder.image);
        dataHolder.callTime.setText(missedCallEntry.getCallTime());
        dataHolder.userName.setText(missedCallEntry.getUserName());
        // Online partners get the callback button; offline ones get a message in its place.
        if(missedCallEntry.getOnline()) {
            dataHolder.callbackButton.setVisibility(View.VISIBLE);
            dataHolder.offlineMessage.setVisibility(View.GONE);
        } else {
            dataHolder.callbackButton.setVisibility(View.GONE);
            dataHolder.offlineMessage.setVisibility(View.VISIBLE);
        }

        dataHolder.callbackButton.setVisibility(missedCallEntry.getOnline() ? View.VISIBLE : View.GONE);


        // Set on each bind, so the button calls back the partner of the row now shown.
        dataHolder.callbackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //trigger app switch to outgoing videocall activity
            outgoingCallProfile  = missedCallEntry.getPartnerProfile();
            // Creates a suggestion for the current time. outgoingSuggestionId is handed over, and
            // SwitchToCallActivity reads it once the task finishes.
            CreateSuggestionTask.processCreateSuggestion(getContext(),
                    outgoingCallProfile.getUserId(),
                    System.currentTimeMillis(),
                    true,
                    new SwitchToCallActivity(),outgoingSuggestionId);

            }

        });

        // Opens the partner's user page with the profile's getId() under userId and request code
        // 0; the callback path sends getUserId() to the suggestion request instead.
        dataHolder.row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent intent = new Intent(getContext(), UserpageActivity.class);
                Bundle b = new Bundle();
                b.putInt("userId", missedCallEntry.getPartnerProfile().getId());
                intent.putExtras(b);
                activity.startActivityForResult(intent,0);

            }
        });

        return convertView;
    }


    public static class DataHolder {
        public ImageView image;
        public TextView callTime;
        public TextView userName;
        public ImageButton callbackButton;
        public TextView offlineMessage;
        public LinearLayout row;
    }

    /**
     * One id holder per adapter, shared by all rows; it starts at zero.
     */
    AtomicInteger outgoingSuggestionId = new AtomicInteger();

    /**
     * Runs after the suggestion request: failure does nothing, success opens the call screen with
     * the suggestion id and the partner's getId().
     */
    private class SwitchToCallActivity extends CustomTask {
        @Override
        public void execute(boolean success) {
          if(success){

              Intent intent = new Intent(getContext(), OutgoingVideoCallActivity.class);
              Bundle b = new Bundle();

              b.putInt("suggestionId", outgoingSuggestionId.intValue());
              b.putInt("partnerId", outgoingCallProfile.getId() );
              intent.putExtras(b);
              // Started from the adapter's context, the activity given to the constructor.
              getContext().startActivity(intent);
          }
        }
    }

}
