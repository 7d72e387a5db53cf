/*
 * Drives instant video calls between the signed-in user Ann and the partner Bea through the app's
 * screens. Bea's side acts by calling the backend directly, and the app's side learns of it
 * through pushes. Each test either dials Bea from the matches grid (openDialer, then dialBea) or
 * lets Bea call (beaCalls). It then checks the shared backend store: lastSuggestion finds the call
 * between the two users, and waitForState polls that call's state until the asynchronous backend
 * work lands. Every read of Harness.store holds the store's lock.
 */
package it.drasalor.androidapp.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.view.View;
import android.widget.AbsListView;

import backend.Store;
import it.drasalor.androidapp.Harness;
import it.drasalor.androidapp.Harness.Account;
import it.drasalor.androidapp.R;
import it.drasalor.androidapp.apprtc.CallActivity;
import it.drasalor.androidapp.view.activity.FullscreenActivity;
import it.drasalor.androidapp.view.activity.IncomingCallActivity;
import it.drasalor.androidapp.view.activity.OutgoingVideoCallActivity;
import it.drasalor.androidapp.view.activity.SuggestionActivity;

import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * J17 instant call outgoing, J18 incoming, J19 the call connects, J20 the caller cancels, J29 the
 * call screen that stands in for the video call.
 */
@RunWith(RobolectricTestRunner.class)
public class InstantCallTest {

    @Rule
    public final Harness device = new Harness();
    private Account me;
    private Account bea;
    private FullscreenActivity main;

    @Before
    public void signIn() throws Exception {
        // The language arguments are mirrored between the two accounts, and openDialer relies on
        // Bea showing up in Ann's matches grid.
        me = Account.complete(Harness.unique("Ann"), 1, 2);
        bea = Account.complete(Harness.unique("Bea"), 2, 1);
        // Both accounts exist before the app starts, so the first matches load already contains
        // Bea.
        main = device.startRegistered(me);
    }

    @Test
    public void callingAPartnerDialsAndHangingUpCancelsTheCall() throws Exception {
        OutgoingVideoCallActivity dialing = dialBea();
        Store.Suggestion call = lastSuggestion();
        // A call made with the instant-call button is flagged instant and starts in state 0.
        assertTrue(call.isInstant);
        assertEquals(0, call.state);
        // The player is taken while the dialing screen is alive, so its state can still be read
        // after the activity is torn down.
        MediaPlayer sound = Harness.player(dialing);

        dialing.findViewById(R.id.outgoing_actions_call_cancel).performClick();
        // The cancel reaches the store asynchronously, so the test polls until the state becomes 3
        // rather than reading it once.
        waitForState(call, 3);
        assertEquals(me.user.userId, call.canceledBy);
        assertTrue(dialing.isFinishing());
        assertTrue(pushed(bea, "suggestion_canceled"));
        // The finishing dialing screen is destroyed here, and only after that is its player
        // expected in the END state.
        device.reapFinished();
        assertEquals("the dialing sound is released", ShadowMediaPlayer.State.END, shadowOf(sound).getState());
    }

    @Test
    public void theCallerSeesTheRoomOnceThePartnerAccepts() throws Exception {
        OutgoingVideoCallActivity dialing = dialBea();
        Store.Suggestion call = lastSuggestion();

        // Bea accepts through the backend API, and the app only learns of it through the
        // "drasalor" push awaited next.
        bea.call("acceptSuggestion&suggestionId=" + call.id);
        device.awaitPush(me, "drasalor");
        CallActivity room = device.follow(CallActivity.class);
        assertTrue(dialing.isFinishing());
        assertRoomWithBea(room, call);
        // the closing dialing screen's cancel leaves the accepted call alone
        waitForState(call, 1);
    }

    @Test
    public void anIncomingCallRingsWithTheCallerAndAcceptingOpensTheRoomWhichHangsUp() throws Exception {
        IncomingCallActivity ringing = beaCalls();
        // The ringing is expected to continue after the screen is paused.
        Harness.assertRingsOnAfterPause(ringing);

        ringing.findViewById(R.id.incoming_call_accept).performClick();
        // Accepting only shows a toast on the ringing screen; the room opens once the "drasalor"
        // push arrives.
        Harness.awaitToast("accepted suggestion");
        Store.Suggestion call = lastSuggestion();
        waitForState(call, 1);
        device.awaitPush(me, "drasalor");
        CallActivity room = device.follow(CallActivity.class);
        assertTrue(ringing.isFinishing());
        assertRoomWithBea(room, call);
        assertTrue(Harness.texts(room.getWindow().getDecorView()).contains("https://rtc-live.app.example"));
        room.findViewById(R.id.call_hangup).performClick();
        assertTrue(room.isFinishing());
    }

    @Test
    public void decliningAnIncomingCallCancelsItAndReturnsToTheMainScreen() throws Exception {
        IncomingCallActivity ringing = beaCalls();
        Store.Suggestion call = lastSuggestion();

        ringing.findViewById(R.id.incoming_call_cancel).performClick();
        // Declining returns to the main screen, and the cancel is recorded as done by Ann.
        device.follow(FullscreenActivity.class);
        assertTrue(ringing.isFinishing());
        waitForState(call, 3);
        assertEquals(me.user.userId, call.canceledBy);
        assertTrue(pushed(bea, "suggestion_canceled"));
    }

    @Test
    public void theRingingStopsWhenTheCallerHangsUp() throws Exception {
        IncomingCallActivity ringing = beaCalls();
        // Bea cancels through the backend, so the ringing screen closes only because of the
        // "suggestion_canceled" push.
        bea.call("cancelSuggestion&suggestionId=" + lastSuggestion().id);
        device.awaitPush(me, "suggestion_canceled");
        assertTrue(ringing.isFinishing());
        device.follow(FullscreenActivity.class);
    }

    @Test
    public void theDialingStopsWhenThePartnerDeclines() throws Exception {
        OutgoingVideoCallActivity dialing = dialBea();
        bea.call("cancelSuggestion&suggestionId=" + lastSuggestion().id);
        device.awaitPush(me, "suggestion_canceled");
        assertTrue(dialing.isFinishing());
    }

    // ---------------------------------------------------------------- helpers

    /** The matches grid's instant-call button for Bea opens the dialer. */
    private SuggestionActivity openDialer() {
        // The row is found by Bea's name, and the button inside that row carries her id to the
        // next screen.
        View row = Harness.row((AbsListView) main.findViewById(R.id.matchesListView), bea.user.name);
        row.findViewById(R.id.description_button_instant_call).performClick();
        SuggestionActivity dialer = device.follow(SuggestionActivity.class);
        // The dialer must show Bea as online before the connect button is clicked.
        assertTrue(Harness.texts(dialer.findViewById(R.id.suggestion_user_online)).contains(bea.user.name));
        return dialer;
    }

    private OutgoingVideoCallActivity dialBea() {
        openDialer().findViewById(R.id.suggestion_connect_button).performClick();
        OutgoingVideoCallActivity dialing = device.follow(OutgoingVideoCallActivity.class);
        // The partner's name loads asynchronously, so the test waits for it to appear rather than
        // asserting at once.
        Harness.waitForText(dialing.getWindow().getDecorView(), bea.user.name);
        // The dialing sound starts as soon as the outgoing screen opens.
        assertTrue(Harness.player(dialing).isPlaying());
        return dialing;
    }

    /** Bea calls the app's user over the replacement; GCM brings the call to the device. */
    private IncomingCallActivity beaCalls() throws Exception {
        // The backend call builds the same instant suggestion the app's dialer creates, with the
        // current time as its moment.
        bea.call("createSuggestion&idRequestedUser=" + me.user.userId + "&timeInMillis=" + System.currentTimeMillis()
                + "&isInstant=true");
        device.awaitPush(me, "suggestion");
        IncomingCallActivity ringing = device.follow(IncomingCallActivity.class);
        Harness.waitForText(ringing.getWindow().getDecorView(), bea.user.name);
        return ringing;
    }

    private void assertRoomWithBea(CallActivity room, Store.Suggestion call) {
        // The loop keeps the last drasalor carrying this call's id, which is the record created
        // when the call was accepted.
        Store.Drasalor drasalor = null;
        synchronized (Harness.store) {
            for (Store.Drasalor d : Harness.store.drasalors) {
                if (d.suggestionId == call.id) {
                    drasalor = d;
                }
            }
        }
        String shown = Harness.texts(room.getWindow().getDecorView());
        // The room screen shows the drasalor's media reference as the room name, together with the
        // partner's name.
        assertTrue(shown, shown.contains("Room " + drasalor.mediaReference));
        assertTrue(shown, shown.contains(bea.user.name));
    }

    private Store.Suggestion lastSuggestion() {
        synchronized (Harness.store) {
            Store.Suggestion last = null;
            for (Store.Suggestion s : Harness.store.suggestions) {
                // Either direction counts, so the helper serves calls made by Ann and calls made
                // by Bea. Since no break is taken, the last matching entry in the store's list
                // order wins.
                if ((s.requester == me.user.userId && s.requested == bea.user.userId)
                        || (s.requester == bea.user.userId && s.requested == me.user.userId)) {
                    last = s;
                }
            }
            return last;
        }
    }

    private void waitForState(final Store.Suggestion s, final int state) {
        Harness.waitFor("suggestion state " + state, new Callable<Boolean>() {
            public Boolean call() {
                synchronized (Harness.store) {
                    // The state is read under the store's lock because the backend changes it
                    // outside the test thread.
                    return s.state == state;
                }
            }
        });
    }

    private static boolean pushed(Account to, String type) {
        synchronized (Harness.store) {
            for (Store.Push p : Harness.store.pushLog) {
                // The push log is matched on both recipient and type, so a push of the same type
                // to Ann does not count.
                if (p.recipientUserId == to.user.userId && p.type.equals(type)) {
                    return true;
                }
            }
            return false;
        }
    }
}
