/*
 * Shows upcoming quazzels in a list and refreshes them while the fragment is resumed. onResume
 * loads any cached JSON from UserSettings into DrasalorService, refreshes the adapter, and starts
 * a Timer that clears the quazzels hash and calls GetUpcomingQuazzelsTask at once and every
 * UPDATE_TIME ms until onPause cancels it; becoming visible also starts a fetch. On success
 * SetQuazzelsTask refreshes the adapter and, if an activity is attached, clears the new and
 * canceled notifications for the other user of each stored quazzel. Tapping a Drasalor row slides
 * it sideways with toggleButtons.
 */
package it.drasalor.androidapp.view.fragment;

import android.animation.ObjectAnimator;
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
import it.drasalor.androidapp.controller.backendtask.GetUpcomingQuazzelsTask;
import it.drasalor.androidapp.controller.service.BackendService;
import it.drasalor.androidapp.controller.service.DrasalorService;
import it.drasalor.androidapp.controller.service.notification.NotificationService;
import it.drasalor.androidapp.controller.util.CustomTask;
import it.drasalor.androidapp.model.Drasalor;
import it.drasalor.androidapp.model.UserSettings;
import it.drasalor.androidapp.view.adapter.DrasalorPartnerDrasalorAdapter;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;

public class DrasalorPartnerFragmentUpcomingQuazzels extends Fragment {
	/**
	 * Milliseconds between scheduled fetches, here 10 seconds.
	 */
	public static int UPDATE_TIME = 10000;

	/**
	 * Set after the fetch call in setUserVisibleHint, so that call still sees the previous hint.
	 */
	private boolean iAmVisible;
	private Timer timer;
	private DrasalorPartnerDrasalorAdapter adapter;

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);

		// Fetches only on a hidden-to-visible change; the field starts false, so the first true
		// hint fetches.
		if (isVisibleToUser && !iAmVisible) {
            GetUpcomingQuazzelsTask.processUpcomingQuazzels(getActivity(), new SetQuazzelsTask());
		}

		iAmVisible = isVisibleToUser;
	}

	@Override
	public void onPause() {
		super.onPause();
		Log.v("cycle", "- ON PAUSE -");

		// Stops further timed fetches; a new Timer is made on the next resume.
		timer.cancel();
		timer = null;
	}

	@Override
	public void onResume() {
		super.onResume();
		Log.v("cycle", "- ON Resume -");

		// Null means no cache, and DrasalorService keeps its current list.
		String jsonString = UserSettings.getQuazzelsJson(getActivity());

		// prefetch quazzels
		if (jsonString != null)
		{

			JSONArray jsonEvent = BackendService.getJSONArrayFromResult(jsonString);
            try
			{
                // save quazzels locally
                JSONArray jsonQuazzels = jsonEvent.getJSONObject(0).getJSONArray("quazzels");
                List<Drasalor> quazzels = Drasalor.getQuazzelsFromJSON(jsonQuazzels);
                DrasalorService.setUpcomingQuazzels(quazzels);
            } catch (JSONException e)
			{
				e.printStackTrace();
			}
		}

		// adapter is null until onCreateView has run, so a resume before that only stores the
		// data.
		if (adapter != null && DrasalorService.getUpcomingQuazzels() != null)
		{
			adapter.updateData();
		}

		timer = new Timer();
	
		// schedule drasalor task
		timer.schedule(new TimerTask() {

			@Override
			public void run()
			{
                // The hash is cleared only before timed fetches, not before the visibility fetch.
                DrasalorService.setQuazzelsHash(null);
                GetUpcomingQuazzelsTask.processUpcomingQuazzels(getActivity(), new SetQuazzelsTask());
			}
		}, 0, UPDATE_TIME);
	}

	@Override
	@Nullable
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.fragment_drasalor_partner_upcoming_quazzels, container, false);

		// A new adapter per onCreateView, so updateData and the click listener use the list now
		// shown.
		adapter = new DrasalorPartnerDrasalorAdapter(getActivity(), R.layout.quazzelpartner_day_item);
		ListView lv = (ListView) view.findViewById(R.id.drasalorPartnerListViewUpcoming);
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> av, View v, int position, long id) {

				// Exact class match, so only Drasalor items slide; subclasses and other item types
				// do not.
				if (adapter.getItem(position).getClass() == Drasalor.class)
				{
					toggleButtons(v);
				}
			}
		});
		lv.setEnabled(true);
		lv.setAdapter(adapter);
		lv.setEmptyView(view.findViewById(android.R.id.empty));

		return view;
	}

	/**
	 * Slides a row between horizontal scroll offsets 0 and 150 over 400 ms: at 0 it opens to 150,
	 * and at any other offset, e.g. 80 mid-animation, the animation starts at 150 and closes to 0.
	 * Being static, it works on any view passed in.
	 */
	public static void toggleButtons(View v) {

		if (v.getScrollX() == 0) {
			ObjectAnimator oa = ObjectAnimator.ofInt(v, "scrollX", 0, 150).setDuration(400);
			oa.start();
		}
		else if (!(v.getScrollX() == 0)) {
			ObjectAnimator oa = ObjectAnimator.ofInt(v, "scrollX", 150, 0).setDuration(400);
			oa.start();
		}
	}

	public class SetQuazzelsTask extends CustomTask
	{

		@Override
		public void execute(boolean result)
		{
			if (result)
			{
				adapter.updateData();

                // getActivity() is null once the fragment is detached; then only the notification
                // removal is skipped and the adapter is still updated.
                Context context = getActivity();
                if (context != null)
                {
                    removeNotifications(context);
                }
			}
		}


        /**
         * For every stored upcoming drasalor, removes the new and canceled drasalor notifications
         * for the other user. The stored list must be non-null here.
         */
        public void removeNotifications(Context context)
        {
            // Two removals per stored quazzel, e.g. three upcoming quazzels make six calls; the
            // user id comes from the quazzel's suggestion.
            for (Drasalor q : DrasalorService.getUpcomingQuazzels())
            {
                int userId = q.getSuggestion().getOtherUser().getUserId();

                NotificationService.removeNotifications(context, NotificationService.NotificationType.NEW_DRASALOR, userId);
                NotificationService.removeNotifications(context, NotificationService.NotificationType.DRASALOR_CANCELED, userId);
            }
        }
    }
}
