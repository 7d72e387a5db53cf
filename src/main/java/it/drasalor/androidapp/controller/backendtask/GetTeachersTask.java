/*
 * Polls the backend for teachers, sending the stored teacher hash. A new list is applied only when
 * the response hash differs. processTeachers records the calling fragment and starts the task, and
 * doInBackground skips the request while that fragment is hidden. processJSON replaces the
 * teachers and the hash in TeacherService and raises performUpdate. That flag gates the save of
 * the raw JSON in UserSettings and performPostExecute.
 */
package it.drasalor.androidapp.controller.backendtask;

import android.app.Activity;
import android.util.Log;

import it.drasalor.androidapp.controller.service.BackendService;
import it.drasalor.androidapp.controller.service.TeacherService;
import it.drasalor.androidapp.controller.util.CustomTask;
import it.drasalor.androidapp.model.Teacher;
import it.drasalor.androidapp.model.UserSettings;
import it.drasalor.androidapp.view.fragment.ExtendedFragment;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetTeachersTask extends SimpleBackendAsyncTask {
    
    
    private static AtomicBoolean isRunning = new AtomicBoolean(false);
    private AtomicBoolean performUpdate = new AtomicBoolean(false);
    /**
     * Static, so every instance checks the fragment passed to the latest processTeachers call.
     */
    private static ExtendedFragment extendedFragment;

    @Override
    protected AtomicBoolean getIsRunning() {
        return isRunning;
    }
    
    public static void processTeachers(Activity currentActivity, CustomTask postExecuteTask,
            ExtendedFragment extendedFragmentCaller) {
        extendedFragment = extendedFragmentCaller;
        new GetTeachersTask(currentActivity, postExecuteTask).go();
    }

    private GetTeachersTask(Activity currentActivity, CustomTask postExecuteTask) {
        super(currentActivity, postExecuteTask, "getteachers");
    }
    
    @Override
    protected Boolean doInBackground(String... params) {
        //Skip the backend call if the fragment is no longer visible
        if (!extendedFragment.isFragmentVisible()) {
            Log.d("GetTeachersTask", "Fragment not visible. Preventing unnecessary backend call.");
            // Reports success with no request, so performUpdate stays false and nothing stored
            // changes.
            return true;
        }
        
        return super.doInBackground(params);
    }
    
    @Override
    protected void processResultStringOnSuccess(String resultString) {
        // Written only after this instance's processJSON applied a changed hash.
        if (performUpdate.get()) {
            UserSettings.setTeachersJson(context, resultString);
        }
    }
    

   @Override
    protected boolean processJSON(JSONArray jsonArray) {
        boolean done = true; 
        
        try {
            // An empty array, or a missing "hash" or "matchingTeachers" field, throws before
            // anything is stored and returns false. The old hash is then sent again next time.
            JSONObject teachersObject = jsonArray.getJSONObject(0);
            //Get the teachers hash
            String hash = teachersObject.getString("hash");
            
            //If it's different from the one stored
            if (!hash.equals(TeacherService.getTeacherHash())) {
                //Update hash and grab new teachers
                List<Teacher> teachers = Teacher.getTeachersFromJSON(teachersObject.getJSONArray("matchingTeachers"));
                // Teachers are stored before the hash, so the hash changes only once the new list
                // is in place.
                TeacherService.setTeachers(teachers);
                TeacherService.setTeacherHash(hash);
                
                performUpdate.set(true);
            } 
        } catch (JSONException e) {
            e.printStackTrace();
            done = false;
        }
        return done;
    }

    @Override
    protected boolean performPostExecute() {
        return performUpdate.get();
    }

    @Override
    protected String getURL() {
        return BackendService.getTeachersURL(TeacherService.getTeacherHash());
    }
    
}
