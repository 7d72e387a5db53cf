/*
 * Checks the notifications that pushes to Mia produce when Bob sends a message, invites her and
 * then cancels the invitation. It also checks where tapping them leads. Each notification is found
 * by an id that NotificationService derives from the notification type and the sender. The
 * canceled invitation's tap opens the appointments screen. The message tap opens the chat partner
 * list, and from there the chat, whose opening removes the message notification.
 */
package it.drasalor.androidapp.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;

import it.drasalor.androidapp.Harness;
import it.drasalor.androidapp.Harness.Account;
import it.drasalor.androidapp.R;
import it.drasalor.androidapp.controller.service.notification.NotificationService;
import it.drasalor.androidapp.controller.service.notification.NotificationService.NotificationType;
import it.drasalor.androidapp.view.activity.ChatActivity;
import it.drasalor.androidapp.view.activity.ChatPartnerActivity;
import it.drasalor.androidapp.view.activity.DrasalorPartnerActivity;

import java.util.concurrent.Callable;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

/** J25: notifications of the partner's message and invitation, and where a tap on them leads. */
@RunWith(RobolectricTestRunner.class)
public class NotificationTest {

    @Rule
    public final Harness device = new Harness();
    /**
     * The shadow of the application's notification manager records every posted notification for
     * the lookups by id below.
     */
    private final ShadowNotificationManager notifications = shadowOf((NotificationManager)
            RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE));

    @Test
    public void pushesShowNotificationsWhoseTapsOpenTheChatAndTheInvitationsTab() throws Exception {
        final Account me = Account.complete(Harness.unique("Mia"), 1, 2);
        Account bob = Account.complete(Harness.unique("Bob"), 2, 1);
        device.startRegistered(me);

        bob.call("sendMessage&userTarget=" + me.user.userId + "&text=Hallo");
        device.awaitPush(me, "message");
        // The id depends on the type and on Bob's id, so each of Bob's notification types gets its
        // own slot.
        final int messageId = NotificationService.getNotificationId(NotificationType.MESSAGE, bob.user.userId);
        Notification message = notifications.getNotification(messageId);
        assertEquals(bob.user.name, message.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Hallo", message.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        long tomorrow = System.currentTimeMillis() + 24 * 3600 * 1000L;
        // The backend answer is an array whose first object carries the new suggestion's id, which
        // the cancel below needs.
        int invitationId = bob.call("createSuggestion&idRequestedUser=" + me.user.userId + "&timeInMillis=" + tomorrow
                + "&isInstant=false").getJSONObject(0).getInt("suggestionId");
        device.awaitPush(me, "suggestion");
        Notification invitation = notifications.getNotification(
                NotificationService.getNotificationId(NotificationType.NEW_SUGGESTION, bob.user.userId));
        assertEquals("New invitation", invitation.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertTrue(invitation.extras.getCharSequence(Notification.EXTRA_TEXT).toString().startsWith(bob.user.name + " invites you"));
        bob.call("cancelSuggestion&suggestionId=" + invitationId);
        device.awaitPush(me, "suggestion_canceled");
        Notification canceled = notifications.getNotification(
                NotificationService.getNotificationId(NotificationType.SUGGESTION_CANCELED, bob.user.userId));
        assertEquals("Invitation canceled", canceled.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        // Three ids, three notifications: the cancel is posted beside the invitation instead of
        // replacing it.
        assertEquals(3, notifications.size());

        // No invitation is open any more, so only the notification leads to the invitations tab.
        canceled.contentIntent.send();
        DrasalorPartnerActivity appointments = device.follow(DrasalorPartnerActivity.class);
        // Page 2 of the appointments pager is the page the canceled invitation's notification
        // leads to, with its selection bar visible.
        assertEquals(2, ((ViewPager) appointments.findViewById(R.id.drasalor_partner_pager)).getCurrentItem());
        assertEquals(View.VISIBLE, appointments.findViewById(R.id.drasalor_partner_submenu_new_selection_bar).getVisibility());

        // A message tap opens the partner list rather than the chat itself, so the test picks
        // Bob's row to get there.
        message.contentIntent.send();
        ListView partners = (ListView) device.follow(ChatPartnerActivity.class).findViewById(R.id.chatPartnerListView);
        View bobRow = Harness.row(partners, bob.user.name);
        // An item click, not a view click, is what opens the chat for the chosen partner.
        partners.performItemClick(bobRow, partners.getPositionForView(bobRow), 0);
        ChatActivity chat = device.follow(ChatActivity.class);
        Harness.waitForText(chat.findViewById(R.id.userListView), "Hallo");
        // The notification is removed asynchronously after the chat shows the message, so the test
        // polls for it.
        Harness.waitFor("the message notification removed", new Callable<Boolean>() {
            public Boolean call() {
                return notifications.getNotification(messageId) == null;
            }
        });
    }
}
