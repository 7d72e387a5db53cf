/*
 * Feeds NotificationService.handleNotification pushes the way GcmIntentService would, each as a
 * type string plus an info JSON from one sender. It then observes the effects through Robolectric
 * shadows of the alarm manager, the notification manager and the application's started activities.
 * push() idles the harness after each call so that posted work has run before anything is
 * asserted. One test expects malformed, unknown or unmatched pushes to leave no trace. The other
 * follows a scheduled call's reminder alarm from creation to cancellation.
 */
package it.drasalor.androidapp.controller.service.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;

import it.drasalor.androidapp.Harness;
import it.drasalor.androidapp.controller.service.CallService;
import it.drasalor.androidapp.controller.service.notification.NotificationService.NotificationType;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;

/** NotificationService's dispatch of pushes by type, as GcmIntentService hands them over. */
@RunWith(RobolectricTestRunner.class)
public class NotificationDispatchTest {

    /**
     * The sender of every push, also used to look up notification ids.
     */
    private static final int BEA = 7;

    @Rule
    public final Harness device = new Harness();
    /**
     * Field initialisers run for each test instance, so every test reads the shadows of its own
     * Robolectric application.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    private final ShadowNotificationManager notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));

    @Test
    public void incompleteUnknownOrUnmatchedPushesChangeNothing() {
        // With no incoming or outgoing call screen set, the instant pushes below have nothing to
        // reach.
        CallService.setIncomingCallActivity(null);
        CallService.setOutgoingCallActivity(null);
        // The cases are an instant suggestion without a partner, a scheduled call without
        // suggestedTimestamp, the cancellation of an instant suggestion, and an unknown type with
        // empty info.
        push("suggestion", "{\"isInstant\":true,\"suggestionId\":3}");
        push("drasalor", "{\"isInstant\":false,\"drasalorId\":3}");
        push("suggestion_canceled", "{\"isInstant\":true,\"suggestionId\":3}");
        push("invitation", "{}");
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals(0, notifications.size());
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }

    @Test
    public void scheduledCallPushesSetAndRemoveReminders() throws Exception {
        // One hour ahead, in epoch milliseconds like the pushed suggestedTimestamp.
        long inAnHour = System.currentTimeMillis() + 3600 * 1000L;
        push("drasalor", "{\"isInstant\":false,\"drasalorId\":41,\"suggestedTimestamp\":" + inAnHour + "}");
        // The reminder alarm fires at exactly the suggested time.
        assertEquals(inAnHour, alarms.peekNextScheduledAlarm().triggerAtTime);
        assertNotNull(notification(NotificationType.NEW_DRASALOR));
        // a call that has already begun gets its notification but no reminder
        push("drasalor", "{\"isInstant\":false,\"drasalorId\":42,\"suggestedTimestamp\":" + (inAnHour - 7200 * 1000L) + "}");
        // This timestamp is inAnHour minus two hours, one hour in the past, so the alarm count
        // stays at the one set for call 41.
        assertEquals(1, alarms.getScheduledAlarms().size());

        // a call's cancellation removes its reminder and notifies
        push("drasalor_canceled", "{\"drasalorId\":41}");
        // Call 41's alarm was the only one scheduled, so removing it leaves the list empty.
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        assertNotNull(notification(NotificationType.DRASALOR_CANCELED));
    }

    private void push(String type, String infoJSON) {
        NotificationService.handleNotification(app, type, "title", "message", BEA, infoJSON);
        Harness.idle();
    }

    private android.app.Notification notification(NotificationType type) {
        // Ids are derived from type and sender, so this finds the notification without knowing how
        // it was posted.
        return notifications.getNotification(NotificationService.getNotificationId(type, BEA));
    }
}
