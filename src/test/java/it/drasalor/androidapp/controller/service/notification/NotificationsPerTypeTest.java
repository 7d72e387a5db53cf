/*
 * Checks the notifications that non-instant pushes produce. Each notification id is derived from
 * the pair of type and sender, so a new push of the same type from the same sender replaces the
 * earlier one instead of adding another. For each type, the test reads the shown notification back
 * by that id and checks its title, its text and the intent its content opens. The first test fixes
 * the id scheme itself and expects no collisions over a range of senders. The second sends all
 * push types and then removes one.
 */
package it.drasalor.androidapp.controller.service.notification;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import it.drasalor.androidapp.Harness;
import it.drasalor.androidapp.controller.service.notification.NotificationService.NotificationType;
import it.drasalor.androidapp.view.activity.ChatPartnerActivity;
import it.drasalor.androidapp.view.activity.DrasalorPartnerActivity;

import java.util.HashSet;
import java.util.Set;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

/** The notifications of the non-instant pushes: one per sender and type, each opening its screen. */
@RunWith(RobolectricTestRunner.class)
public class NotificationsPerTypeTest {

    /**
     * The sender of every push, so all ids here are computed for this value.
     */
    private static final int SENDER = 7;

    @Rule
    public final Harness device = new Harness();
    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowNotificationManager shown = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));

    @Test
    public void idsPairTheTypeWithTheSenderWithoutCollisions() {
        // Fixes the hash's output for one known input pair.
        assertEquals(184, NotificationService.createNumberHash(13, 5));
        // The message type's id is the hash of 251 and the sender.
        assertEquals(NotificationService.createNumberHash(251, SENDER), NotificationService.getNotificationId(NotificationType.MESSAGE, SENDER));
        Set<Integer> ids = new HashSet<Integer>();
        // Five types over senders 1 to 300 must give 1500 distinct ids. The assertion also pins
        // NotificationType to exactly five values: with more types and no collisions, the set
        // would hold more than 1500.
        for (NotificationType type : NotificationType.values()) {
            for (int sender = 1; sender <= 300; sender++) {
                ids.add(NotificationService.getNotificationId(type, sender));
            }
        }
        assertEquals(5 * 300, ids.size());
    }

    @Test
    public void eachPushTypeShowsItsNotificationOpeningItsScreen() {
        long inAnHour = System.currentTimeMillis() + 3600 * 1000L;
        // Two message pushes from the same sender share one id, so six pushes show five
        // notifications, and the later text replaces "Hallo".
        push("message", "Bob", "Hallo", "{}");
        push("suggestion", "New invitation", "Bob invites you", "{\"isInstant\":false,\"suggestionId\":3,\"partnerId\":1007}");
        push("suggestion_canceled", "Invitation canceled", "Bob canceled", "{\"isInstant\":false,\"suggestionId\":3}");
        push("drasalor", "New appointment", "Tandem with Bob", "{\"isInstant\":false,\"drasalorId\":9,\"suggestedTimestamp\":" + inAnHour + "}");
        push("drasalor_canceled", "Appointment canceled", "Bob canceled the tandem", "{\"drasalorId\":9,\"isInstant\":false}");
        push("message", "Bob", "Are you there?", "{}");

        assertEquals(5, shown.size());
        assertShown(NotificationType.MESSAGE, "Bob", "Are you there?", ChatPartnerActivity.class);
        assertShown(NotificationType.NEW_SUGGESTION, "New invitation", "Bob invites you", DrasalorPartnerActivity.class);
        assertShown(NotificationType.SUGGESTION_CANCELED, "Invitation canceled", "Bob canceled", DrasalorPartnerActivity.class);
        assertShown(NotificationType.NEW_DRASALOR, "New appointment", "Tandem with Bob", DrasalorPartnerActivity.class);
        assertShown(NotificationType.DRASALOR_CANCELED, "Appointment canceled", "Bob canceled the tandem", DrasalorPartnerActivity.class);

        // Removal by type and sender clears only the message notification and leaves the four
        // others.
        NotificationService.removeNotifications(app, NotificationType.MESSAGE, SENDER);
        assertEquals(4, shown.size());
    }

    private void push(String type, String title, String message, String infoJSON) {
        // No idle follows, so the assertions expect each notification to be posted during the call
        // itself.
        NotificationService.handleNotification(app, type, title, message, SENDER, infoJSON);
    }

    private void assertShown(NotificationType type, String title, String text, Class<?> opens) {
        int id = NotificationService.getNotificationId(type, SENDER);
        // A type that was never posted would give null here, and the next line would then fail
        // with an exception rather than an assertion message.
        Notification n = shown.getNotification(id);
        assertEquals(title, n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals(text, n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        Intent[] stack = shadowOf(n.contentIntent).getSavedIntents();
        // The last saved intent is the activity the notification opens on top; any earlier intents
        // form its back stack.
        Intent target = stack[stack.length - 1];
        assertEquals(opens.getName(), target.getComponent().getClassName());
        // The opened screen gets the sender as partnerId, the type's int value and the
        // notification's own id, presumably so that screen can act on that notification.
        assertEquals(SENDER, target.getIntExtra("partnerId", 0));
        assertEquals(type.getValue(), target.getIntExtra("notificationType", -1));
        assertEquals(id, target.getIntExtra("notificationId", 0));
    }
}
