/*
 * Drives CreateSuggestionTask.processCreateSuggestion against the shared test backend as one
 * signed-in account, and checks case by case the toast each backend refusal produces, or that no
 * toast appears when the invitation is created. Every call goes through invite, which clears the
 * toast log, waits for the task's callback and reads the latest toast. suggestionId is shared
 * across calls and receives the id the task reports for a created invitation.
 */
package it.drasalor.androidapp.controller.backendtask;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;

import it.drasalor.androidapp.Harness;
import it.drasalor.androidapp.Harness.Account;
import it.drasalor.androidapp.controller.util.CustomTask;
import it.drasalor.androidapp.model.UserSettings;

import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The backend's answer to an invitation, state by state, and what the user is told. */
@RunWith(RobolectricTestRunner.class)
public class CreateSuggestionTaskTest {

    private static final long HOUR = 3600 * 1000L;

    @Rule
    public final Harness device = new Harness();
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Handed to every task call; after a created invitation the test looks its value up in the
     * backend store, so the task must write the new suggestion's id into it.
     */
    private final AtomicInteger suggestionId = new AtomicInteger();

    @Test
    public void eachRefusalStateHasItsToastAndACreatedInvitationReportsItsId() throws Exception {
        Account me = Account.complete(Harness.unique("Mia"), 1, 2);
        // Bob's and Dora's two numbers are Mia's swapped and Carl's share neither; the asserts
        // below expect only Carl to fail on languages.
        Account bob = Account.complete(Harness.unique("Bob"), 2, 1);
        Account carl = Account.complete(Harness.unique("Carl"), 3, 4);
        Account dora = Account.complete(Harness.unique("Dora"), 2, 1);
        // Dora blocks Mia before any invitation, so inviting Dora later gets the blocked reply.
        dora.call("blockUser&targetUserId=" + me.user.userId);
        // Base time one day ahead, so the first invitation lies in the future and the later
        // offsets fall on either side of it.
        long tomorrow = System.currentTimeMillis() + 24 * HOUR;
        UserSettings.setSessionCookie(app, me.cookie);

        assertNull(invite(bob, tomorrow, false));
        // Reads the store while holding its monitor, in step with any other code that synchronizes
        // on Harness.store.
        synchronized (Harness.store) {
            assertEquals(me.user.userId, Harness.store.suggestion(suggestionId.get()).requester);
        }
        // Half an hour after the accepted invitation to Bob, so it falls inside that slot.
        assertEquals("the time overlaps with another invitation", invite(bob, tomorrow + HOUR / 2, false));
        // Tomorrow minus two days lands about a day before now.
        assertEquals("You cannot schedule in the past", invite(bob, tomorrow - 2 * 24 * HOUR, false));
        assertEquals("You are blocked", invite(dora, tomorrow, false));
        assertEquals("Your languages do not match", invite(carl, tomorrow, false));
        // An instant invitation passes 0 as its time; the first one to Bob is accepted and the
        // immediate repeat is refused as busy.
        assertNull(invite(bob, 0, true));
        assertEquals("The user is busy", invite(bob, 0, true));
        // Inviting oneself gets the task's generic failure text rather than a specific backend
        // reason.
        assertEquals("could not send invitation", invite(me, tomorrow, false));

        // Swaps in the cookie of an account that only went through the login form, not
        // Account.complete, which the task reports as not logged in.
        UserSettings.setSessionCookie(app, Account.submitLoginForm(Harness.unique("Newcomer")).cookie);
        assertEquals("You are not logged in", invite(bob, tomorrow, false));
    }

    /** Sends the invitation as the app does and returns the toast it showed, null for none. */
    private String invite(Account to, long at, boolean instant) {
        // Clears earlier toasts so the returned text belongs to this call only.
        ShadowToast.reset();
        final AtomicBoolean done = new AtomicBoolean();
        // The callback only flips done, whatever success it reports; the outcome is judged from
        // the toast alone.
        CreateSuggestionTask.processCreateSuggestion(app, to.user.userId, at, instant, new CustomTask() {
            public void execute(boolean success) {
                done.set(true);
            }
        }, suggestionId);
        // Blocks until the callback has run, so reading the toast does not race the task.
        Harness.waitFor("the invitation's answer", new Callable<Boolean>() {
            public Boolean call() {
                return done.get();
            }
        });
        return ShadowToast.getTextOfLatestToast();
    }
}
