/*
 * Shows matching user profiles in a grid and keeps them current while the fragment is resumed.
 * onResume copies any cached matches JSON from UserSettings into UserProfileService, fills the
 * adapter, resets the matches hash, and starts a Timer that calls GetMatchesTask at once and every
 * UPDATE_TIME ms until onPause cancels it. Turning visible in a pager also fetches. SetMatchesTask
 * rebuilds the grid from UserProfileService on success and reapplies any scroll state saved by
 * onSaveInstanceState, so UserProfileService is the store shared between fetching and display.
 */
package it.drasalor.androidapp.view.fragment;

import android.os.Bundle;
import android.os.Parcelable;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import it.drasalor.androidapp.R;
import it.drasalor.androidapp.controller.backendtask.GetMatchesTask;
import it.drasalor.androidapp.controller.service.BackendService;
import it.drasalor.androidapp.controller.service.UserProfileService;
import it.drasalor.androidapp.controller.util.CustomTask;
import it.drasalor.androidapp.model.UserProfile;
import it.drasalor.androidapp.model.UserSettings;
import it.drasalor.androidapp.view.adapter.UserProfileAdapter;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;

public class MatchesFragment extends Fragment implements ExtendedFragment
{

    /**
     * Milliseconds between scheduled fetches, here 20 seconds; read when onResume schedules the
     * timer.
     */
    public static int UPDATE_TIME = 20000;
    /**
     * Exists only between onResume and onPause; each resume makes a new one because a cancelled
     * Timer cannot schedule.
     */
    private Timer timer;
    private UserProfileAdapter adapter;
    /**
     * Root view from onCreateView; every grid lookup here goes through it.
     */
    View view = null;

    /**
     * Scroll state from onSaveInstanceState, applied on resume and after the next successful
     * fetch, which clears it.
     */
    private Parcelable mListState = null;
    /**
     * Last visibility hint; isFragmentVisible returns it.
     */
    private boolean iAmVisible;
	@Override
    public void onPause()
	{
		super.onPause();

		Log.v("cycle", "- ON PAUSE -" + toString());

		// Stops further timed fetches; a run already in progress still completes.
		timer.cancel();
		timer = null;
	}

	@Override
    public void onResume()
	{
		super.onResume();

		Log.v("cycle", "- ON Resume -");

        // prefetch matches
		String jsonString = UserSettings.getMatchesJson(getActivity());
		// Null means no cache, so UserProfileService keeps its current list.
		if (jsonString != null)
		{
			JSONArray jsonEvent = BackendService.getJSONArrayFromResult(jsonString);

			// save matches locally
			try
			{
                // Expects an array whose first object holds "matchingProfiles"; on a JSONException
                // setMatchingProfiles is skipped.
                JSONArray jsonMatches = jsonEvent.getJSONObject(0).getJSONArray("matchingProfiles");
                List<UserProfile> matches = UserProfile.getProfilesFromJSON(jsonMatches);

                UserProfileService.setMatchingProfiles(matches);
            }
			catch (JSONException e)
			{
				e.printStackTrace();
			}
		}

        // setData needs a non-null list, so a missing list leaves the grid as it was.
        if (UserProfileService.getMatchingProfiles() != null)
        {
            setData();
        }

        // Reset after the cached list is shown and before the timer's first, undelayed fetch.
        UserProfileService.resetMatchesHash();
        timer = new Timer();
        // Delay 0 runs the first fetch at once on the Timer's background thread; getActivity() is
        // read on each run.
        timer.schedule(new TimerTask()
        {

            @Override
            public void run()
            {
                GetMatchesTask.processMatches(getActivity(), new SetMatchesTask(), MatchesFragment.this);
            }
        }, 0, UPDATE_TIME);


        // restore scroll position
        if (mListState != null)
        {
            // Not cleared here, so SetMatchesTask applies the same state again after the first
            // successful fetch.
            GridView lv = (GridView) view.findViewById(R.id.matchesListView);
            lv.onRestoreInstanceState(mListState);
        }
	}

    @Override
    public boolean isFragmentVisible()
    {
        return iAmVisible;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser)
    {
        super.setUserVisibleHint(isVisibleToUser);

        // Fetch only when turning visible, not on repeated true hints. iAmVisible is updated
        // before the fetch, which reads it on the task's own thread.
        boolean wasVisible = iAmVisible;
        iAmVisible = isVisibleToUser;
        if (isVisibleToUser && !wasVisible)
        {
            Log.d("devtrace", "MatchesFragment:switchedToVisible");
            GetMatchesTask.processMatches(getActivity(), new SetMatchesTask(), this);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // save scroll position
        GridView lv = (GridView) view.findViewById(R.id.matchesListView);
        // Kept in a field rather than in outState, so it lasts only for this fragment instance.
        mListState = lv.onSaveInstanceState();
    }

	@Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
		super.onCreateView(inflater, container, savedInstanceState);

		// attachToRoot is false: the container only supplies layout parameters.
		view = inflater.inflate(R.layout.fragment_matches_by_language, container, false);

		Log.e("DEVTRACE", "onCreateView (" + getClass().getName() + ") Activity=" + getActivity());

        // A new adapter per onCreateView, so setData fills the grid now shown.
        adapter = new UserProfileAdapter(getActivity(), R.layout.user_listing_short_description);

        GridView lv = (GridView) view.findViewById(R.id.matchesListView);
        lv.setEnabled(true);
        lv.setAdapter(adapter);
        // The empty view is shown while the adapter has no items.
        lv.setEmptyView(view.findViewById(android.R.id.empty));


		return view;
	}

    /**
     * set or update data
     */
    private void setData()
    {
        // Unlike the buddies grid, every stored profile is added with no null filtering, so the
        // grid shows exactly the stored list.
        List<UserProfile> matches = UserProfileService.getMatchingProfiles();

        // Cleared first so each refresh replaces the grid's contents instead of appending
        // duplicates.
        adapter.clear();

        adapter.addAll(matches);
        adapter.notifyDataSetChanged();

    }


    /**
     * Callback given to GetMatchesTask; execute receives whether the fetch succeeded, and false
     * changes nothing.
     */
    private class SetMatchesTask extends CustomTask
    {

        @Override
        public void execute(boolean result)
        {
            if (result)
            {
                setData();

                // restore scroll position
                if (mListState != null)
                {
                    GridView lv = (GridView) view.findViewById(R.id.matchesListView);
                    lv.onRestoreInstanceState(mListState);
                }
                // Cleared after one use so later periodic refreshes keep the user's scroll
                // position.
                mListState = null;
            }

        }
    }
}
