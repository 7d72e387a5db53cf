package it.drasalor.androidapp.controller.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import it.drasalor.androidapp.Harness;
import it.drasalor.androidapp.model.TimelineEntry;

import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The chat cache keeps each conversation in id order: a poll's batch is taken only if it starts after the last stored entry. */
@RunWith(RobolectricTestRunner.class)
public class ChatServiceTest {

    private static final int PARTNER = 424242;

    @Rule
    public final Harness device = new Harness();

    @Test
    public void batchesAppendInOrderAndAStaleBatchIsDropped() {
        ChatService.addChatMessages(PARTNER, entries(), -1);
        assertNull(ChatService.getChatMessages(PARTNER));
        assertEquals(-1, ChatService.getLastMessageId(PARTNER));

        ChatService.addChatMessages(PARTNER, entries(1, 2), -1);
        ChatService.addChatMessages(PARTNER, entries(3, 4), 2);
        assertEquals(4, ChatService.getLastMessageId(PARTNER));
        // A poll that asked from id 2 but returns after another poll stored 3 and 4.
        ChatService.addChatMessages(PARTNER, entries(3, 4), 2);
        ChatService.addChatMessages(PARTNER, entries(5), 4);

        List<Integer> ids = new ArrayList<Integer>();
        for (TimelineEntry entry : ChatService.getChatMessages(PARTNER)) {
            ids.add(entry.getId());
        }
        assertEquals("[1, 2, 3, 4, 5]", ids.toString());
    }

    private static List<TimelineEntry> entries(int... ids) {
        List<TimelineEntry> list = new ArrayList<TimelineEntry>();
        for (int id : ids) {
            TimelineEntry entry = new TimelineEntry();
            entry.setId(id);
            list.add(entry);
        }
        return list;
    }
}
