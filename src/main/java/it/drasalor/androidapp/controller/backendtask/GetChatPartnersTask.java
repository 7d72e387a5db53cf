/*
 * Fetches the list of chat partners, stores the parsed list in ChatService, and saves the raw
 * reply in UserSettings. processJSON accepts any parsed array, so only a failed request or a
 * processing error in the base class makes the task fail. The static isRunning flag drops
 * overlapping requests.
 */
package it.drasalor.androidapp.controller.backendtask;

import android.app.Activity;

import it.drasalor.androidapp.controller.service.BackendService;
import it.drasalor.androidapp.controller.service.ChatService;
import it.drasalor.androidapp.controller.util.CustomTask;
import it.drasalor.androidapp.model.ChatPartner;
import it.drasalor.androidapp.model.UserSettings;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;

public class GetChatPartnersTask extends SimpleBackendAsyncTask {
    private static AtomicBoolean isRunning = new AtomicBoolean(false);

    @Override
    protected AtomicBoolean getIsRunning() {
        return GetChatPartnersTask.isRunning;
    }

    public static void processChatPartners(Activity context,
                                           CustomTask postExecuteTask) {
        new GetChatPartnersTask(context, postExecuteTask).go();
    }

    @Override
    protected void processResultStringOnSuccess(String result) {
        // Saves the reply text as received, so the saved JSON holds the same list as the one
        // parsed into ChatService.
        UserSettings.setChatPartnersJson(context, result);
    }

    private GetChatPartnersTask(Activity context,
                                CustomTask postExecuteTask) {
        super(context, postExecuteTask, "getchatpartners");
    }

    @Override
    protected boolean processJSON(JSONArray json) {
        List<ChatPartner> chatPartners = ChatPartner.getChatPartnersFromJSON(json);
        ChatService.setChatPartners(chatPartners);
        return true;
    }

    @Override
    protected String getURL() {
        return BackendService.getChatPartnersURL();
    }
}
