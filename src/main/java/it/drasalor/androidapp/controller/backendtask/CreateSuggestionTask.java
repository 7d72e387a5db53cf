/*
 * Asks the backend to create an invitation for another user at a given time, or an instant one,
 * and turns the backend's numeric state into a message for the user. processJSON reads state from
 * the first object of the reply; only 0 counts as success, and then the new suggestion id is
 * copied into the caller's AtomicInteger if one was given. postExecute later runs on the UI thread
 * and picks a toast from the resultState stored in the background. The static isRunning flag drops
 * a second request while one is running.
 */
package it.drasalor.androidapp.controller.backendtask;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import it.drasalor.androidapp.controller.service.BackendService;
import it.drasalor.androidapp.controller.util.CustomTask;
import it.drasalor.androidapp.view.util.Constants;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CreateSuggestionTask extends SimpleBackendAsyncTask {

    /**
     * Nonzero values of the reply's state field that postExecute maps to specific messages; any
     * other nonzero value gets the generic message.
     */
    private static final int RESULT_CREATE_SUGGESTION_LANGUAGE_MISMATCH = 6;
    private static final int RESULT_CREATE_SUGGESTION_INSTANT_BUSY = 5;
    private static final int RESULT_ERROR_USER_BLOCKED = 4;
    private static final int RESULT_ERROR_NOT_LOGGED_IN = 3;
    private static final int RESULT_CREATE_SUGGESTION_BEFORE_NOW = 2;
    private static final int RESULT_CREATE_SUGGESTION_OVERLAP_CONFLICT = 1;
    private static AtomicBoolean isRunning = new AtomicBoolean(false);

    @Override
    protected AtomicBoolean getIsRunning() {
        return CreateSuggestionTask.isRunning;
    }

    /**
     * Sent as-is to getCreateSuggestionURL together with requestedUserId and isInstant.
     */
    long timeInMillis;
    /**
     * Optional: if not null, receives the id of the created suggestion
     */
    AtomicInteger suggestionId;
    int requestedUserId;
    /**
     * Set in the background by processJSON and read on the UI thread by postExecute. It stays 0 if
     * the request fails or the reply has no state, and then the generic message is shown.
     */
    int resultState;
    boolean isInstant;

    private CreateSuggestionTask(Context context, int requestedUserId,
                                 long timeInMillis, boolean isInstant,
                                 CustomTask postExecuteTask, AtomicInteger suggestionId) {
        super(context, postExecuteTask, "createsuggestion");
        this.suggestionId = suggestionId;
        this.requestedUserId = requestedUserId;
        this.timeInMillis = timeInMillis;
        this.isInstant = isInstant;
    }

    public static void processCreateSuggestion(Context context,
                                               int requestedUserId, long timeInMillis, boolean isInstant, CustomTask postExecuteTask, AtomicInteger suggestionId) {
        new CreateSuggestionTask(context, requestedUserId, timeInMillis,
                isInstant, postExecuteTask, suggestionId).go();
    }

    @Override
    protected boolean processJSON(JSONArray json) {
        boolean success = false;
        JSONObject status;
        try {
            status = json.getJSONObject(0);
            resultState = status.getInt("state");
            // If state is 0 but suggestionId is missing, getInt throws before success is set. The
            // task then fails with resultState 0, and the user sees the generic message.
            if (resultState == 0) {
                if (this.suggestionId != null) {
                    // The caller reads the id through its own AtomicInteger, usually inside
                    // postExecuteTask, which the base class runs after this.
                    suggestionId.set(status.getInt("suggestionId"));
                }
                success = true;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return success;
    }

    @Override
    protected void postExecute(Boolean result) {
        if (result) {
            Log.i("createsuggestion", "created suggestion");
        } else {
            // Example: a reply with state 1 shows the overlap message, state 5 shows the busy
            // message, and a network failure, which leaves resultState at 0, falls to default.
            switch (resultState) {
                case RESULT_ERROR_USER_BLOCKED:
                    Toast.makeText(context, "You are blocked", Constants.TOAST_LENGTH).show();
                    break;
                case RESULT_CREATE_SUGGESTION_BEFORE_NOW:
                    Toast.makeText(context, "You cannot schedule in the past", Constants.TOAST_LENGTH).show();
                    break;
                case RESULT_CREATE_SUGGESTION_OVERLAP_CONFLICT:
                    Toast.makeText(context, "the time overlaps with another invitation", Constants.TOAST_LENGTH).show();
                    break;
                case RESULT_CREATE_SUGGESTION_INSTANT_BUSY:
                    Toast.makeText(context, "The user is busy", Constants.TOAST_LENGTH).show();
                    break;
                case RESULT_ERROR_NOT_LOGGED_IN:
                    Toast.makeText(context, "You are not logged in", Constants.TOAST_LENGTH).show();
                    break;
                case RESULT_CREATE_SUGGESTION_LANGUAGE_MISMATCH:
                    Toast.makeText(context, "Your languages do not match", Constants.TOAST_LENGTH).show();
                    break;
                default:
                    Toast.makeText(context, "could not send invitation", Constants.TOAST_LENGTH).show();
            }
        }
    }

    @Override
    protected String getURL() {
        return BackendService.getCreateSuggestionURL(
                requestedUserId, timeInMillis, isInstant);
    }
}
