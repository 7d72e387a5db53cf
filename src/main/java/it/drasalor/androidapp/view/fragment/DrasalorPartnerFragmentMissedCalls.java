/*
 * Lists the user's missed calls and refreshes them while the fragment is resumed. onResume copies
 * any cached missed-calls JSON from UserSettings into DrasalorService, refreshes the adapter, and
 * starts a Timer that clears the missed-calls hash and calls GetMissedCallsTask at once and every
 * UPDATE_TIME ms until onPause cancels it. A fetch also starts when the fragment becomes visible.
 * On success SetMissedCallsTask calls adapter.updateData; the fragment never passes a list to the
 * adapter, so DrasalorService is the shared store.
 */
package it.drasalor.androidapp.view.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import it.drasalor.androidapp.R;
import it.drasalor.androidapp.controller.backendtask.GetMissedCallsTask;
import it.drasalor.androidapp.controller.service.BackendService;
import it.drasalor.androidapp.controller.service.DrasalorService;
import it.drasalor.androidapp.controller.util.CustomTask;
import it.drasalor.androidapp.model.Suggestion;
import it.drasalor.androidapp.model.UserSettings;
import it.drasalor.androidapp.view.adapter.DrasalorPartnerMissedCallsAdapter;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;

public class DrasalorPartnerFragmentMissedCalls extends Fragment
{
	/**
	 * Milliseconds between scheduled fetches, here 10 seconds.
	 */
	public static int UPDATE_TIME = 10000;

	/**
	 * Written after the fetch call in setUserVisibleHint, so during that call it still holds the
	 * previous hint.
	 */
	private boolean iAmVisible;
    private Timer timer;

    private DrasalorPartnerMissedCallsAdapter adapter;

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser)
	{
		super.setUserVisibleHint(isVisibleToUser);

		// Only a hidden-to-visible change fetches; the field starts false, so a first true hint
		// fetches and repeated true hints do not.
		if (isVisibleToUser && !iAmVisible)
		{
            GetMissedCallsTask.processMissedCalls(getActivity(), new SetMissedCallsTask());
		}

		iAmVisible = isVisibleToUser;
	}

    @Override
    public void onPause()
    {
        super.onPause();
        Log.v("cycle", "- ON PAUSE -");


        // Ends the periodic fetches; onResume makes a new Timer because a cancelled one cannot
        // schedule again.
        timer.cancel();
        timer = null;
    }

    @Override
    public void onResume()
    {
        super.onResume();

        Log.v("cycle", "- ON Resume -");


        // Null when nothing is cached; DrasalorService then keeps its current list.
        String jsonString = UserSettings.getMissedCallsJson(getActivity());

        // prefetch missed calls
        if (jsonString != null)
        {
            JSONArray jsonEvent = BackendService.getJSONArrayFromResult(jsonString);

            // save missed calls locally
            try
            {
                // Expects an array whose first object holds "missedCalls"; on a JSONException the
                // stored list is left as it was.
                JSONArray jsonSuggestions = jsonEvent.getJSONObject(0).getJSONArray("missedCalls");
                List<Suggestion> suggestions = Suggestion.getSuggestionsFromJSON(jsonSuggestions);
                DrasalorService.setMissedCalls(suggestions);

            } catch (JSONException e)
            {
                e.printStackTrace();
            }

        }

        // set data
        if (adapter != null && DrasalorService.getMissedCalls() != null)
        {
            // The adapter exists only after onCreateView; the list itself was stored in
            // DrasalorService above.
            adapter.updateData();
        }

        // Delay 0 runs the first fetch immediately on the Timer's thread, then every UPDATE_TIME
        // ms.
        timer = new Timer();

        // schedule missed calls task
        timer.schedule(new TimerTask()
        {
            @Override
            public void run()
            {
                // Cleared before every scheduled fetch; the fetch from setUserVisibleHint does not
                // clear it.
                DrasalorService.setMissedCallsHash(null);
                GetMissedCallsTask.processMissedCalls(getActivity(), new SetMissedCallsTask());
            }
        }, 0, UPDATE_TIME);
    }


	@Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_drasalor_partner_missed_calls, container, false);


        // A new adapter per onCreateView, so updateData always targets the list currently shown.
        adapter = new DrasalorPartnerMissedCallsAdapter(getActivity(), R.layout.quazzelpartner_missed_call_item);
        ListView lv = (ListView) view.findViewById(R.id.drasalorPartnerListViewMissedCalls);
        lv.setEnabled(true);
        lv.setAdapter(adapter);
        lv.setEmptyView(view.findViewById(android.R.id.empty));

        return view;
    }

    private class SetMissedCallsTask extends CustomTask
    {

        @Override
        public void execute(boolean result)
        {
            // A false result leaves the displayed list unchanged.
            if (result)
            {
                adapter.updateData();
            }
        }
    }
}
