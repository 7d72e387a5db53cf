/*
 * Shows upcoming suggestions in a list and refreshes them while the fragment is resumed. onResume
 * loads any cached suggestions JSON from UserSettings into DrasalorService, refreshes the adapter,
 * and starts a Timer that clears the suggestions hash and calls GetUpcomingSuggestionsTask at once
 * and every UPDATE_TIME ms until onPause cancels it; becoming visible also triggers a fetch. On
 * success SetSuggestionsTask refreshes the adapter and, with an activity attached, removes new and
 * canceled suggestion notifications for each stored suggestion's other user. Tapping a Suggestion
 * row passes it to the adapter's toggleButtons.
 */
package it.drasalor.androidapp.view.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import it.drasalor.androidapp.R;
import it.drasalor.androidapp.controller.backendtask.GetUpcomingSuggestionsTask;
import it.drasalor.androidapp.controller.service.BackendService;
import it.drasalor.androidapp.controller.service.DrasalorService;
import it.drasalor.androidapp.controller.service.notification.NotificationService;
import it.drasalor.androidapp.controller.util.CustomTask;
import it.drasalor.androidapp.model.Suggestion;
import it.drasalor.androidapp.model.UserSettings;
import it.drasalor.androidapp.view.adapter.DrasalorPartnerSuggestionAdapter;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;

public class DrasalorPartnerFragmentUpcomingSuggestions extends Fragment {
	/**
	 * Milliseconds between scheduled fetches, here 10 seconds.
	 */
	public static int UPDATE_TIME = 10000;

	/**
	 * Written after the fetch call, so setUserVisibleHint compares against the previous hint.
	 */
	private boolean iAmVisible;
	private Timer timer;
	private DrasalorPartnerSuggestionAdapter adapter;

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);

		// Only a hidden-to-visible change fetches; because the field starts false, the first true
		// hint does too.
		if (isVisibleToUser && !iAmVisible) {
            GetUpcomingSuggestionsTask.processUpcomingSuggestions(getActivity(), new SetSuggestionsTask());
		}

		iAmVisible = isVisibleToUser;
	}

	@Override
	public void onPause() {
		super.onPause();
		Log.v("cycle", "- ON PAUSE -");

		// Ends the periodic fetches; onResume makes a new Timer since a cancelled one cannot
		// schedule.
		timer.cancel();
		timer = null;
	}

	@Override
	public void onResume() {
		super.onResume();
		Log.v("cycle", "- ON Resume -");

		// Null when nothing is cached, leaving DrasalorService's list unchanged.
		String jsonString = UserSettings.getSuggestionsJson(getActivity());

		// prefetch suggestions
		if (jsonString != null) {
			JSONArray jsonEvent = BackendService.getJSONArrayFromResult(jsonString);

			// save suggestions locally
			try {
				// Expects an array whose first object holds "suggestions"; a JSONException skips
				// the store step.
				JSONArray jsonSuggestions = jsonEvent.getJSONObject(0).getJSONArray("suggestions");
				List<Suggestion> sugs = Suggestion.getSuggestionsFromJSON(jsonSuggestions);
				DrasalorService.setUpcomingSuggestions(sugs);

			} catch (JSONException e) {
				e.printStackTrace();
			}

		}

		// set data
		if (adapter != null && DrasalorService.getUpcomingSuggestions() != null)
		{
			adapter.updateData();
		}

		timer = new Timer();
	
		// schedule suggestions task
		timer.schedule(new TimerTask() {

			@Override
			public void run()
			{
                // Cleared only before timed fetches, not before the visibility fetch.
                DrasalorService.setSuggestionsHash(null);
                GetUpcomingSuggestionsTask.processUpcomingSuggestions(getActivity(), new SetSuggestionsTask());
			}
		}, 0, UPDATE_TIME);
	}

	@Override
	@Nullable
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.fragment_drasalor_partner_new, container, false);

		adapter = new DrasalorPartnerSuggestionAdapter(getActivity(), R.layout.quazzelpartner_day_item);
		ListView lv = (ListView) view.findViewById(R.id.drasalorPartnerListViewUpcomingSuggestions);
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> av, View v, int position, long id) {

				// Exact class match, so only plain Suggestion items are cast and toggled; other
				// item types are ignored.
				if (adapter.getItem(position).getClass() == Suggestion.class) {
					Suggestion sug = (Suggestion) adapter.getItem(position);
					adapter.toggleButtons(v, sug);
				}

			}
		});
		lv.setEnabled(true);
		lv.setAdapter(adapter);
		lv.setEmptyView(view.findViewById(android.R.id.empty));
		
		

		return view;
	}
	
	private class SetSuggestionsTask extends CustomTask {

		@Override
		public void execute(boolean result)
		{
			if (result) {
                adapter.updateData();

                // Null once detached; then notifications are left, but the adapter is still
                // updated.
                Context context = getActivity();
                if (context != null)
                {
                    removeNotifications(context);
                }
			}
		}

        /**
         * Runs two removals per stored suggestion, with the user id read directly from the
         * suggestion; the stored list must be non-null here.
         */
        public void removeNotifications(Context context)
        {
            for (Suggestion s : DrasalorService.getUpcomingSuggestions())
            {
                int userId = s.getOtherUser().getUserId();

                NotificationService.removeNotifications(context, NotificationService.NotificationType.NEW_SUGGESTION, userId);
                NotificationService.removeNotifications(context, NotificationService.NotificationType.SUGGESTION_CANCELED, userId);
            }
        }
    }
}
