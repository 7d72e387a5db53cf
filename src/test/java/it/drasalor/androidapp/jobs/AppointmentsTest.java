/*
 * Runs the appointment tabs of DrasalorPartnerActivity end to end against the in-process backend
 * that Harness.store holds. Accounts are created before each test. Some setup goes straight to the
 * backend through Account.call, and the rest is done by tapping the app's screens. The tests check
 * results in three places: the list adapters, the alarm shadow, and the Store records, which are
 * read under synchronized (Harness.store) because the backend changes them from other threads.
 * UPDATE_TIME is a static that one test raises, so tearDown puts it back for the tests that
 * follow.
 */
package it.drasalor.androidapp.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.widget.AbsListView;

import backend.Store;
import it.drasalor.androidapp.Harness;
import it.drasalor.androidapp.Harness.Account;
import it.drasalor.androidapp.R;
import it.drasalor.androidapp.view.activity.DrasalorPartnerActivity;
import it.drasalor.androidapp.view.activity.FullscreenActivity;
import it.drasalor.androidapp.view.activity.OutgoingVideoCallActivity;
import it.drasalor.androidapp.view.fragment.DrasalorPartnerFragmentUpcomingSuggestions;
import it.drasalor.androidapp.view.util.TimeUtil;

import java.time.Duration;
import java.util.Calendar;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

/** J21 invitations tab, J22 upcoming calls tab, J23 missed calls tab (DrasalorPartnerActivity). */
@RunWith(RobolectricTestRunner.class)
public class AppointmentsTest {

    /**
     * One hour in milliseconds.
     */
    private static final long HOUR = 3600 * 1000L;

    @Rule
    public final Harness device = new Harness();
    private Account me;
    private Account bea;

    @Before
    public void accounts() throws Exception {
        me = Account.complete(Harness.unique("Ann"), 1, 2);
        bea = Account.complete(Harness.unique("Bea"), 2, 1);
    }

    @After
    public void tearDown() {
        // Restores the static poll interval, because a changed value would carry over into later
        // tests in the same JVM.
        DrasalorPartnerFragmentUpcomingSuggestions.UPDATE_TIME = 10000;
    }

    @Test
    public void invitationsTabAcceptsTheirsAndCancelsMine() throws Exception {
        // Tomorrow at 10 o'clock, with the current minutes kept. Both invitations fall on that
        // day.
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DATE, 1);
        tomorrow.set(Calendar.HOUR_OF_DAY, 10);
        final Store.Suggestion theirs = invite(bea, me, tomorrow.getTimeInMillis());
        // Three hours apart, so the two rows show different hour texts and can be told apart by
        // TimeUtil.getTimeHour.
        final Store.Suggestion mine = invite(me, bea, tomorrow.getTimeInMillis() + 3 * HOUR);
        // no poll within the test: what changes the list comes from the buttons' own callbacks
        DrasalorPartnerFragmentUpcomingSuggestions.UPDATE_TIME = 60000;
        FullscreenActivity main = device.startSignedIn(me, FullscreenActivity.class);
        DrasalorPartnerActivity appointments = openAppointments(main, "New");
        final AbsListView list = (AbsListView) appointments.findViewById(R.id.drasalorPartnerListViewUpcomingSuggestions);
        View theirRow = Harness.row(list, TimeUtil.getTimeHour(theirs.suggestedAt));
        View myRow = Harness.row(list, TimeUtil.getTimeHour(mine.suggestedAt));
        // Both invitations share one day heading, so the adapter holds three items.
        assertEquals("one day heading and two invitations", 3, list.getAdapter().getCount());
        assertTrue(Harness.texts(theirRow).contains(bea.user.name));
        // Both rows name Bea: in each case she is the other party.
        assertTrue(Harness.texts(myRow).contains(bea.user.name));
        // only the invited side may accept
        assertEquals(View.VISIBLE, theirRow.findViewById(R.id.drasalor_partner_accept).getVisibility());
        assertEquals(View.GONE, myRow.findViewById(R.id.drasalor_partner_accept).getVisibility());

        // Accepting is expected to show a toast, set the suggestion's state to 1 and create a call
        // record that points back to the suggestion.
        theirRow.findViewById(R.id.drasalor_partner_accept).performClick();
        Harness.awaitToast("accepted suggestion");
        // invite() returns the Store's own record, so its fields show the backend's changes
        // directly.
        assertEquals(1, theirs.state);
        assertNotNull(drasalorOf(theirs));
        waitGone(list, TimeUtil.getTimeHour(theirs.suggestedAt));
        // the row that slid for their invitation now shows mine, in place once the slide's time is over
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        // A scroll offset of zero means the reused row has returned from the slide animation.
        assertEquals(0, Harness.row(list, TimeUtil.getTimeHour(mine.suggestedAt)).getScrollX());

        Harness.row(list, TimeUtil.getTimeHour(mine.suggestedAt)).findViewById(R.id.drasalor_partner_cancel).performClick();
        // the list is fetched again, so the day's heading goes with its last invitation
        Harness.waitFor("an empty list", new Callable<Boolean>() {
            public Boolean call() {
                // After the cancel, the adapter is empty: no invitation row and no heading.
                return list.getAdapter().getCount() == 0;
            }
        });
        Harness.waitFor("the invitation canceled", new Callable<Boolean>() {
            public Boolean call() {
                synchronized (Harness.store) {
                    // State 3 together with canceledBy shows that the backend recorded who
                    // canceled.
                    return mine.state == 3 && mine.canceledBy == me.user.userId;
                }
            }
        });
    }

    @Test
    public void upcomingTabCancelsAnAcceptedCallAndItsReminder() throws Exception {
        // The app is started but not moved to any screen yet, so the push that follows is handled
        // before the appointments open.
        FullscreenActivity main = device.startRegistered(me);
        // 26 hours ahead, so the call is still upcoming and its reminder is not yet due.
        Store.Suggestion invitation = invite(me, bea, Harness.store.now() + 26 * HOUR);
        bea.call("acceptSuggestion&suggestionId=" + invitation.id);
        // Waits for the "drasalor" push that acceptance sends; that push is what schedules the
        // reminder checked next.
        device.awaitPush(me, "drasalor");
        final ShadowAlarmManager alarms = shadowOf((AlarmManager) main.getSystemService(Context.ALARM_SERVICE));
        // The reminder fires at the invitation's suggested time.
        assertEquals(invitation.suggestedAt, alarms.peekNextScheduledAlarm().triggerAtTime);

        DrasalorPartnerActivity appointments = openAppointments(main, "Upcoming");
        AbsListView list = (AbsListView) appointments.findViewById(R.id.drasalorPartnerListViewUpcoming);
        Harness.row(list, bea.user.name).findViewById(R.id.drasalor_partner_cancel).performClick();

        // The call record was created when Bea accepted, so it exists before the cancel is
        // processed.
        final Store.Drasalor call = drasalorOf(invitation);
        Harness.waitFor("the call canceled and its reminder removed", new Callable<Boolean>() {
            public Boolean call() {
                synchronized (Harness.store) {
                    // The cancel is done only when the call's state reads 1 and the alarm list is
                    // empty at the same check.
                    return call.state == 1 && alarms.getScheduledAlarms().isEmpty();
                }
            }
        });
        waitGone(list, bea.user.name);
    }

    @Test
    public void missedCallsTabOffersACallBackWhileTheCallerIsOnline() throws Exception {
        FullscreenActivity main = device.startSignedIn(me, FullscreenActivity.class);
        Account cara = Account.complete(Harness.unique("Cara"), 2, 1);
        // Each caller makes an instant call to me and cancels it straight away, which leaves one
        // missed call per caller.
        for (Account caller : new Account[]{bea, cara}) {
            JSONArray created = caller.call("createSuggestion&idRequestedUser=" + me.user.userId + "&timeInMillis=0&isInstant=true");
            caller.call("cancelSuggestion&suggestionId=" + created.getJSONObject(0).getInt("suggestionId"));
        }
        synchronized (Harness.store) {
            // Clearing lastSeenAt makes Cara count as offline, so her row should lose the
            // call-back button.
            cara.user.lastSeenAt = 0;
        }
        int before;
        synchronized (Harness.store) {
            // The index where the next new suggestion will sit, so the call-back can be found
            // without searching.
            before = Harness.store.suggestions.size();
        }

        DrasalorPartnerActivity appointments = openAppointments(main, "Missed calls");
        AbsListView list = (AbsListView) appointments.findViewById(R.id.drasalorPartnerListViewMissedCalls);
        View caraRow = Harness.row(list, cara.user.name);
        // Offline callers get no call-back button and show "Offline" instead.
        assertEquals(View.GONE, caraRow.findViewById(R.id.missed_calls_callback).getVisibility());
        assertTrue(Harness.texts(caraRow).contains("Offline"));
        View beaRow = Harness.row(list, bea.user.name);
        // Bea was seen just now, so her row shows a relative time.
        assertTrue(Harness.texts(beaRow).contains("a few moments ago"));

        beaRow.findViewById(R.id.missed_calls_callback).performClick();
        // Tapping call-back is expected to open the outgoing call screen dialing Bea.
        OutgoingVideoCallActivity dialing = device.follow(OutgoingVideoCallActivity.class);
        Harness.waitForText(dialing.getWindow().getDecorView(), bea.user.name);
        synchronized (Harness.store) {
            // The call-back must be a new instant suggestion from me to Bea, stored right after
            // those counted before.
            Store.Suggestion callBack = Harness.store.suggestions.get(before);
            assertTrue(callBack.isInstant);
            assertEquals(me.user.userId, callBack.requester);
            assertEquals(bea.user.userId, callBack.requested);
        }
    }

    // ---------------------------------------------------------------- helpers

    /** The main screen's appointments button, then the submenu tab with the label. */
    private DrasalorPartnerActivity openAppointments(FullscreenActivity main, String tab) {
        // The nav item opens DrasalorPartnerActivity. The tab is then found by its visible label,
        // such as "New", "Upcoming" or "Missed calls".
        main.findViewById(R.id.nav_item_drasalor).performClick();
        DrasalorPartnerActivity appointments = device.follow(DrasalorPartnerActivity.class);
        Harness.withText(appointments.getWindow().getDecorView(), tab).performClick();
        return appointments;
    }

    private static Store.Suggestion invite(Account from, Account to, long at) throws Exception {
        // The backend reply is a JSON array whose first object carries the new suggestion's state
        // and id.
        JSONArray reply = from.call("createSuggestion&idRequestedUser=" + to.user.userId + "&timeInMillis=" + at + "&isInstant=false");
        // A new invitation must start in state 0; the reply text is the failure message.
        assertEquals(reply.toString(), 0, reply.getJSONObject(0).getInt("state"));
        return Harness.store.suggestion(reply.getJSONObject(0).getInt("suggestionId"));
    }

    /**
     * A linear search under the store lock for the call created from the given suggestion. Returns
     * null if none exists yet.
     */
    private static Store.Drasalor drasalorOf(Store.Suggestion s) {
        synchronized (Harness.store) {
            for (Store.Drasalor d : Harness.store.drasalors) {
                if (d.suggestionId == s.id) {
                    return d;
                }
            }
            return null;
        }
    }

    /**
     * Waits until no row of the list contains the text.
     */
    private static void waitGone(final AbsListView list, final String text) {
        Harness.waitFor("no row \"" + text + "\"", new Callable<Boolean>() {
            public Boolean call() {
                for (int i = 0; i < list.getAdapter().getCount(); i++) {
                    // Every adapter position gets a fresh view, so rows that are scrolled off
                    // screen are checked too.
                    if (Harness.texts(list.getAdapter().getView(i, null, list)).contains(text)) {
                        return false;
                    }
                }
                return true;
            }
        });
    }
}
