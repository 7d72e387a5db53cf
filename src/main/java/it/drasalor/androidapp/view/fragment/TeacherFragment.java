/*
 * Shows a grid of teacher profiles and keeps it refreshed while the fragment is resumed. On resume
 * it first fills the grid from teacher JSON cached in UserSettings, through TeacherService. It
 * then starts a Timer that asks GetTeachersTask to fetch teachers at once and again every
 * UPDATE_TIME milliseconds, and onPause stops that Timer. Each successful fetch reports back
 * through a SetTeachersTask, which reloads the adapter from TeacherService and restores the grid's
 * scroll state saved in onSaveInstanceState. onCreateView must run before the lifecycle methods
 * that look up the grid through v.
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
import it.drasalor.androidapp.controller.backendtask.GetTeachersTask;
import it.drasalor.androidapp.controller.service.BackendService;
import it.drasalor.androidapp.controller.service.TeacherService;
import it.drasalor.androidapp.controller.util.CustomTask;
import it.drasalor.androidapp.model.Teacher;
import it.drasalor.androidapp.model.UserSettings;
import it.drasalor.androidapp.view.adapter.TeacherProfileAdapter;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;

public class TeacherFragment extends Fragment implements ExtendedFragment {
    //Update every 20 secs
    public static int UPDATE_TIME = 20000;

    /**
     * Backs the grid; setData replaces its whole contents from TeacherService on each load.
     */
    private TeacherProfileAdapter adapter;
    /**
     * Created in onResume, then cancelled and set to null in onPause, so refreshes are scheduled
     * only between those two calls.
     */
    private Timer timer;
    /**
     * Last value passed to setUserVisibleHint, exposed through isFragmentVisible.
     */
    private boolean iAmVisible;
    View v = null;
    /**
     * Grid state captured in onSaveInstanceState; it is restored in onResume and after a
     * successful load, and cleared after that load so it is not applied again.
     */
    private Parcelable mListState = null;

    public TeacherFragment ()
    {
        super();
    }

    @Override
    public void onPause () {
        super.onPause ();
        Log.v("cycle", "- ON PAUSE -" + toString());
        timer.cancel();
        timer = null;
    }

    @Override
    public void onResume () {
        super.onResume ();
        Log.v("cycle", "- ON Resume -") ;
        // The cached string is read as a JSON array whose first object holds the teacher list
        // under matchingTeachers; a parse failure is only logged and leaves TeacherService
        // unchanged.
        String dataString = UserSettings.getTeachersJson(getActivity());
        if (dataString != null) {
            JSONArray jsonArray = BackendService.getJSONArrayFromResult(dataString);
            try {
                List<Teacher> teachers = Teacher.getTeachersFromJSON(jsonArray.getJSONObject(0).getJSONArray("matchingTeachers"));
                TeacherService.setTeachers(teachers);
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }

        if (TeacherService.getTeachers() != null)
            this.setData();
        TeacherService.resetTeachersHash();

        timer = new Timer();
        // A delay of 0 fetches at once, then the task repeats every UPDATE_TIME ms, which is every
        // 20 seconds at 20000; the Timer runs the task on its own background thread.
        timer.schedule(new TimerTask() {
                                   @Override
                                   public void run() {

                                       GetTeachersTask.processTeachers(getActivity() , new SetTeachersTask(), TeacherFragment.this);
                                   }
                               }, 0, UPDATE_TIME);

        if (mListState != null) {
            GridView lv = (GridView)v.findViewById(R.id.matchesListView);
            lv.onRestoreInstanceState(mListState);
        }

    }

    public boolean isFragmentVisible() {
        return iAmVisible;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Fetches only on the hidden-to-visible change, so repeated true hints don't trigger extra
        // requests. iAmVisible is updated first, as the fetch reads it on the task's own thread.
        boolean wasVisible = iAmVisible;
        iAmVisible = isVisibleToUser;
        if (isVisibleToUser && !wasVisible) {
            Log.d("cbeyer", "TeachersFragment:switchedToVisible");
            GetTeachersTask.processTeachers(getActivity() , new SetTeachersTask(),this);
        }
    }
    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        GridView lv= (GridView) v.findViewById(R.id.matchesListView);

        mListState = lv.onSaveInstanceState();
    }
    @Nullable
    @Override
    public View onCreateView (LayoutInflater inflater ,
                              ViewGroup container ,
                              Bundle savedInstanceState ) {
        super.onCreateView(inflater , container , savedInstanceState);
        v = inflater.inflate(R.layout.fragment_matches_by_teacher, container, false);
        Log.e("CBEYER" ,"onCreateView (" + this.getClass().getName() + ") Activity=" + getActivity());
        adapter = new TeacherProfileAdapter(getActivity(), R.layout.teacher_listing_short_description);

            GridView lv = (GridView) v.findViewById(R.id.matchesListView);
            lv.setEnabled(true);
            lv.setAdapter(adapter);


            lv.setEmptyView(v.findViewById(android.R.id.empty));

        return v;
    }

    /**
     * Reads the current list from TeacherService, so callers must have stored it there first.
     */
    private void setData() {
        List<Teacher> teacherList = TeacherService.getTeachers();
        adapter.clear();
        adapter.addAll(teacherList);
        adapter.notifyDataSetChanged();
    }

    /**
     * Callback handed to GetTeachersTask; a false result leaves both the grid and any saved scroll
     * state untouched.
     */
    private class SetTeachersTask extends CustomTask {

        @Override
        public void execute(boolean result) {
            if (result) {
                setData();

                if (mListState != null) {
                    GridView lv = (GridView)v.findViewById(R.id.matchesListView);
                    lv.onRestoreInstanceState(mListState);
                }
                mListState = null;
            }

        }
    }

}
