/*
 * Drives a scheduled call's reminder end to end against the in-process backend store. Setup has
 * Ann invite Bea for two minutes ahead, has Bea accept, and waits for the drasalor push before any
 * test runs. Each test then calls fireReminder, which checks the alarm Robolectric recorded for
 * the call's start, fires it, and waits for the join screen to name Bea. From that screen one test
 * joins the room, one declines, and one has Bea cancel while the screen is still up. Reads of the
 * store's records hold the store's lock, because the app's requests change those records while the
 * tests poll them.
 */
package it.drasalor.androidapp.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.Context;

import backend.Store;
import it.drasalor.androidapp.Harness;
import it.drasalor.androidapp.Harness.Account;
import it.drasalor.androidapp.R;
import it.drasalor.androidapp.apprtc.CallActivity;
import it.drasalor.androidapp.controller.service.notification.NotificationService;
import it.drasalor.androidapp.view.activity.FullscreenActivity;
import it.drasalor.androidapp.view.activity.JoinCallActivity;

import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

/** J24: a scheduled call's reminder rings; join opens the room, decline cancels the call. */
@RunWith(RobolectricTestRunner.class)
public class ReminderTest {

    /**
     * Harness runs as a JUnit rule around each test, and every test reaches the emulated device
     * through it.
     */
    @Rule
    public final Harness device = new Harness();
    private Account me;
    private Account bea;
    private FullscreenActivity main;
    /**
     * The call the backend created on acceptance. The tests compare its id, media reference, join
     * times and cancel state with what the app did.
     */
    private Store.Drasalor call;

    /** Bea accepts the app's user's invitation for two minutes from now; the drasalor push arrives. */
    @Before
    public void scheduleACallSoon() throws Exception {
        me = Account.complete(Harness.unique("Ann"), 1, 2);
        bea = Account.complete(Harness.unique("Bea"), 2, 1);
        main = device.startRegistered(me);
        // The start is two minutes past the store's clock. For example, a clock reading of
        // 1,000,000 ms gives 1,120,000 ms. The alarm is later checked against the stored
        // suggestion's suggestedAt, not against this local value.
        long start = Harness.store.now() + 2 * 60 * 1000L;
        // isInstant=false asks for a scheduled call rather than an instant one.
        JSONArray invited = me.call("createSuggestion&idRequestedUser=" + bea.user.userId + "&timeInMillis=" + start + "&isInstant=false");
        JSONArray accepted = bea.call("acceptSuggestion&suggestionId=" + invited.getJSONObject(0).getInt("suggestionId"));
        // The suggestionId from the first row of the invitation answer is what Bea accepts. The
        // drasalorId from her answer then looks up the stored call.
        call = Harness.store.drasalor(accepted.getJSONObject(0).getInt("drasalorId"));
        // Waiting for this push means the app has seen the new call before any test looks for its
        // alarm.
        device.awaitPush(me, "drasalor");
    }

    @Test
    public void theReminderRingsAtTheCallTimeAndJoiningOpensTheRoom() {
        JoinCallActivity ringing = fireReminder();
        Harness.assertRingsOnAfterPause(ringing);
        // Joining must start the call room and finish the ringing screen.
        ringing.findViewById(R.id.join_call_accept).performClick();
        CallActivity room = device.follow(CallActivity.class);
        assertTrue(ringing.isFinishing());
        String shown = Harness.texts(room.getWindow().getDecorView());
        // The room must show the call's media reference and the partner's name.
        assertTrue(shown, shown.contains("Room " + call.mediaReference));
        assertTrue(shown, shown.contains(bea.user.name));
        synchronized (Harness.store) {
            // The backend records the join under Ann's user ID.
            assertTrue(call.joinedAt.containsKey(me.user.userId));
        }
    }

    @Test
    public void decliningTheReminderCancelsTheCall() {
        JoinCallActivity ringing = fireReminder();
        ringing.findViewById(R.id.join_call_cancel).performClick();
        assertTrue(ringing.isFinishing());
        // The decline reaches the backend after the click returns, so the test polls until the
        // stored call reads state 1 with Ann as the one who cancelled.
        Harness.waitFor("the call canceled", new Callable<Boolean>() {
            public Boolean call() {
                synchronized (Harness.store) {
                    return call.state == 1 && call.canceledBy == me.user.userId;
                }
            }
        });
    }

    @Test
    public void theJoinScreenClosesWhenThePartnerCancels() throws Exception {
        JoinCallActivity ringing = fireReminder();
        // Bea cancels through the API. Once the drasalor_canceled push reaches Ann, the open join
        // screen must already be finishing.
        bea.call("cancelDrasalor&drasalorId=" + call.id);
        device.awaitPush(me, "drasalor_canceled");
        assertTrue(ringing.isFinishing());
        // the current call's cancellation closes its screen instead of notifying
        NotificationManager notifications = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification ID is derived from the type and Bea's user ID, and nothing may be
        // posted under it.
        assertNull(shadowOf(notifications).getNotification(
                NotificationService.getNotificationId(NotificationService.NotificationType.DRASALOR_CANCELED, bea.user.userId)));
    }

    /** The reminder is set for the call's start; the device fires it and the join screen rings. */
    private JoinCallActivity fireReminder() {
        ShadowAlarmManager alarms = shadowOf((AlarmManager) main.getSystemService(Context.ALARM_SERVICE));
        // peekNextScheduledAlarm returns the earliest recorded alarm without removing it. It must
        // be an RTC_WAKEUP alarm at exactly the suggestion's suggestedAt.
        ShadowAlarmManager.ScheduledAlarm reminder = alarms.peekNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, reminder.type);
        synchronized (Harness.store) {
            assertEquals(Harness.store.suggestion(call.suggestionId).suggestedAt, reminder.triggerAtTime);
        }
        // Firing delivers the alarm's pending intent, which must open the join screen. Waiting for
        // Bea's name means callers get a filled screen.
        alarms.fireAlarm(reminder);
        JoinCallActivity ringing = device.follow(JoinCallActivity.class);
        Harness.waitForText(ringing.getWindow().getDecorView(), bea.user.name);
        return ringing;
    }
}
