/*
 * Fetches the chat messages with one user and adds them to ChatService. The starting message id is
 * taken from ChatService when the task is created, sent in the URL as fromId, and passed to
 * addChatMessages along with the parsed entries. The static isRunning flag allows one fetch at a
 * time across all chat partners.
 */
package it.drasalor.androidapp.controller.backendtask;

import android.app.Activity;

import it.drasalor.androidapp.controller.service.BackendService;
import it.drasalor.androidapp.controller.service.ChatService;
import it.drasalor.androidapp.controller.util.CustomTask;
import it.drasalor.androidapp.model.TimelineEntry;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;

public class GetChatMessagesTask extends SimpleBackendAsyncTask {
    private static AtomicBoolean isRunning = new AtomicBoolean(false);

    @Override
    protected AtomicBoolean getIsRunning() {
        return GetChatMessagesTask.isRunning;
    }

    private int userId;

    private int fromId;

    public static void processChatMessages(Activity activity,
                                           CustomTask postExecuteTask, int userId) {
        new GetChatMessagesTask(activity, postExecuteTask, userId).go();
    }

    private GetChatMessagesTask(Activity activity,
                                CustomTask postExecuteTask, int userId) {
        super(activity, postExecuteTask, "getChatMessages");
        this.userId = userId;
        // Read when the task is built, not when it runs, so the fromId in the URL and the one
        // given to addChatMessages are always the same.
        fromId = ChatService.getLastMessageId(userId);
    }

    @Override
    protected boolean processJSON(JSONArray json) {
        List<TimelineEntry> chatMessages = TimelineEntry.getTimelineEntriesFromJSON(json);
        // Any array the parser accepts counts as success; ChatService gets fromId to know which
        // messages the new ones follow.
        ChatService.addChatMessages(userId, chatMessages, fromId);
        return true;
    }

    @Override
    protected String getURL() {
        return BackendService.getTimelineEntriesURL(userId, "message", fromId);
    }
}
