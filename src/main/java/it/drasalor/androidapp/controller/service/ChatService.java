/*
 * Caches chat timelines in memory, keyed by the partner's user id, together with the current list
 * of chat partners. Every method synchronizes on the class, so appends to and reads of the shared
 * map do not interleave. Setting the partners also registers each partner's profile with
 * UserProfileService.
 */
package it.drasalor.androidapp.controller.service;

import it.drasalor.androidapp.model.ChatPartner;
import it.drasalor.androidapp.model.TimelineEntry;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

public class ChatService {

    private static HashMap<Integer, List<TimelineEntry>> chatMessagesMap
            = new HashMap<Integer, List<TimelineEntry>>();
    private static List<ChatPartner> chatPartners;


    /**
     * An empty batch is ignored and creates no list. Otherwise a list is created on first use, and
     * the batch is appended only if the timeline is empty or messageId is at least the id of its
     * last entry. For example, with last id 10, messageId 8 drops the batch and messageId 10
     * appends it.
     */
    public static synchronized void addChatMessages(int targetUserId, List<TimelineEntry> messages,
                                                    int messageId) {
        if(!messages.isEmpty()) {
            List<TimelineEntry> timelineEntries = getChatMessages(targetUserId);
            if(timelineEntries == null) {
                timelineEntries = new LinkedList<TimelineEntry>();
                chatMessagesMap.put(targetUserId, timelineEntries);
            }
            if(timelineEntries.isEmpty() || messageId >= getLastMessageId(targetUserId)) {
                timelineEntries.addAll(messages);
            }
        }
    }

    /**
     * Returns the id of the last stored entry, or -1 when the user has no timeline or it is empty.
     */
    public static synchronized int getLastMessageId(int targetUserId) {
        List<TimelineEntry> timelineEntries = getChatMessages(targetUserId);
        return timelineEntries != null && timelineEntries.size() > 0
                ? timelineEntries.get(timelineEntries.size()-1).getId() : -1;
    }

    public static synchronized List<TimelineEntry> getChatMessages(int targetUserId) {
        return chatMessagesMap.get(targetUserId);
    }

    public static synchronized List<ChatPartner> getChatPartners() {
        return chatPartners;
    }

    public static synchronized void setChatPartners(List<ChatPartner> chatPartners) {
        for(ChatPartner chatPartner : chatPartners) {
            UserProfileService.putInUserProfileMap(chatPartner.getUserProfile());
        }
        ChatService.chatPartners = chatPartners;
    }
}
