package it.drasalor.androidapp.controller.backendtask;

import android.content.Context;

import it.drasalor.androidapp.controller.service.BackendService;
import it.drasalor.androidapp.controller.service.DrasalorService;
import it.drasalor.androidapp.controller.util.CustomTask;
import it.drasalor.androidapp.model.Drasalor;

import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Loads one drasalor by id and makes it the current drasalor.
 */
public class GetDrasalorByIdTask extends SimpleBackendAsyncTask {
    
    private static AtomicBoolean isRunning = new AtomicBoolean(false);
    
    @Override
    protected AtomicBoolean getIsRunning() {
        return isRunning;
    }
    
    public static void processDrasalorById(Context currentContext, int drasalorId, 
            CustomTask postExecuteTask) {
        new GetDrasalorByIdTask(currentContext, drasalorId, postExecuteTask).go();
    }

    private GetDrasalorByIdTask(Context currentContext, int drasalorId, CustomTask postExecuteTask) {
        super(currentContext, postExecuteTask, "getquazzel");
        this.drasalorId = drasalorId;
    }

    /**
     * Set in the constructor after super(...) and read by getURL.
     */
    int drasalorId;

    @Override
    protected boolean processJSON(JSONArray jsonArray) {
        
        try {
            //Get the sole element of the response
            JSONObject drasalorJSON = jsonArray.getJSONObject(0);
            // Elements after the first are ignored. An empty array or malformed object throws
            // before setCurrentDrasalor, leaving the current drasalor unchanged and returning false.
            Drasalor drasalor = Drasalor.mapJSONObject(drasalorJSON);
            
            DrasalorService.setCurrentDrasalor(drasalor);
            
            return true;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        
        return false;
    }

    @Override
    protected String getURL() {
        return BackendService.getDrasalorByIdURL(drasalorId);
    }
    
}
