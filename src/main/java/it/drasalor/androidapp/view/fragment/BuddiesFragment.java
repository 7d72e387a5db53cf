/*
 * Shows the user's buddies' profiles in a grid and keeps them current while the fragment is
 * resumed. onResume copies any cached buddies JSON from UserSettings into BuddyService, fills the
 * adapter from it, then starts a Timer that calls GetBuddiesTask immediately and every UPDATE_TIME
 * milliseconds until onPause cancels it. A fetch also starts when the fragment turns visible in a
 * pager. Each fetch reports back through SetBuddiesTask, which rebuilds the grid from
 * BuddyService, so BuddyService is the store shared between fetching and display.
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
import it.drasalor.androidapp.controller.backendtask.GetBuddiesTask;
import it.drasalor.androidapp.controller.service.BackendService;
import it.drasalor.androidapp.controller.service.BuddyService;
import it.drasalor.androidapp.controller.util.CustomTask;
import it.drasalor.androidapp.model.Buddy;
import it.drasalor.androidapp.model.UserSettings;
import it.drasalor.androidapp.view.adapter.UserProfileAdapter;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;

public class BuddiesFragment extends Fragment implements ExtendedFragment
{
    /**
     * Milliseconds between scheduled fetches, here 20 seconds; the value is read when onResume
     * schedules the timer, so a change affects only later resumes.
     */
    public static int UPDATE_TIME = 20000;
    /**
     * Last hint passed to setUserVisibleHint; isFragmentVisible returns it, and it is used to spot
     * the hidden-to-visible change.
     */
    private boolean iAmVisible;
    private UserProfileAdapter adapter;
    /**
     * Exists only between onResume and onPause; a cancelled Timer cannot schedule again, so each
     * resume creates a new one.
     */
    private Timer timer;

    /**
     * Grid scroll state from onSaveInstanceState, applied on resume and after the next successful
     * fetch, which then clears it.
     */
    private Parcelable mListState = null;
    /**
     * Root view from onCreateView; every grid lookup in this class goes through it.
     */
    View view = null;

    @Override
    public boolean isFragmentVisible()
    {
        return iAmVisible;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser)
    {
        super.setUserVisibleHint(isVisibleToUser);

        // Fetch only on the change from hidden to visible; repeated true hints do not refetch.
        // iAmVisible is updated first, as the fetch reads it on the task's own thread.
        boolean wasVisible = iAmVisible;
        iAmVisible = isVisibleToUser;
        if (isVisibleToUser && !wasVisible)
        {
            GetBuddiesTask.processBuddies(getActivity(), new SetBuddiesTask(), this);
        }
    }

	@Override
    public void onPause()
	{
		super.onPause();

		Log.v("cycle", "- ON PAUSE -" + toString());

		// Stops further periodic fetches; a run already executing on the timer thread still
		// finishes.
		timer.cancel();
		timer = null;
	}

	@Override
    public void onResume()
	{
		super.onResume();

		Log.v("cycle", "- ON Resume -");

		// Null means nothing is cached, and BuddyService keeps whatever list it already holds.
		String jsonString = UserSettings.getBuddiesJson(getActivity());

		// prefetch buddies
		if (jsonString != null)
		{
			JSONArray jsonEvent = BackendService.getJSONArrayFromResult(jsonString);

			// save buddies locally
			try
			{
				// Expects an array whose first object has a "buddies" array; a JSONException skips
				// setBuddies, so the stored list is left unchanged.
				JSONArray jsonBuds = jsonEvent.getJSONObject(0).getJSONArray("buddies");
				List<Buddy> buds = Buddy.getBuddiesFromJSON(jsonBuds);

				BuddyService.setBuddies(buds);
			}
			catch (JSONException e)
			{
				e.printStackTrace();
			}
		}

		// set data
        BuddyService.resetBuddiesHash();

        if (BuddyService.getBuddies() != null)
        {
            setData();
        }

        timer = new Timer();

		// schedule buddies task
		timer.schedule(new TimerTask()
		{

			@Override
			public void run()
			{
                GetBuddiesTask.processBuddies(getActivity(), new SetBuddiesTask(), BuddiesFragment.this);
			}
		}, 0, UPDATE_TIME);

		// restore scroll position
        if (mListState != null)
        {
            // mListState is not cleared here, so SetBuddiesTask applies it again after the first
            // successful fetch.
            GridView lv = (GridView) view.findViewById(R.id.matchesByBuddiesListView);
            lv.onRestoreInstanceState(mListState);
        }
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		// save scroll position
        GridView lv = (GridView) view.findViewById(R.id.matchesByBuddiesListView);
        // Kept in a field, not in outState, so it lasts only as long as this fragment instance.
        mListState = lv.onSaveInstanceState();
	}

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		Log.e("DEVTRACE", "onCreate (" + getClass().getName() + ") Activity="+getActivity());
	}

	@Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
		super.onCreateView(inflater, container, savedInstanceState);
		Log.e("DEVTRACE", "onCreateView (" + getClass().getName() + ") Activity="+getActivity());
        // attachToRoot is false: the container only supplies layout parameters.
        view = inflater.inflate(R.layout.fragment_matches_by_buddies, container, false);

        adapter = new UserProfileAdapter(getActivity(), R.layout.user_listing_short_description);
        GridView lv = (GridView) view.findViewById(R.id.matchesByBuddiesListView);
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
        // Rebuilds the adapter from BuddyService and skips buddies without a profile, e.g. five
        // buddies of which two have null profiles give three cells. onResume checks for a null
        // list before calling, and SetBuddiesTask calls it only when result is true.
        adapter.clear();
        List<Buddy> buddies = BuddyService.getBuddies();
        for (int i = 0; i < buddies.size(); i++)
        {
            if (buddies.get(i).getUserProfile() != null)
            {
                adapter.add(buddies.get(i).getUserProfile());
            }
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * Callback given to GetBuddiesTask; execute receives whether the fetch succeeded, and false
     * leaves the grid as it was.
     */
    private class SetBuddiesTask extends CustomTask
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
                    GridView lv = (GridView) view.findViewById(R.id.matchesByBuddiesListView);
                    lv.onRestoreInstanceState(mListState);
                }
                // Cleared after one use so later periodic refreshes keep the user's current scroll
                // position.
                mListState = null;
            }
        }
    }
}
