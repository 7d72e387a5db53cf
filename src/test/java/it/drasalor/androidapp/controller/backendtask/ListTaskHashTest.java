/*
 * Exercises the hash check used by GetMatchesTask and GetBuddiesTask against the test backend:
 * each call is run and awaited, and a shared counter shows whether the callback ran. A stub
 * ExtendedFragment whose visibility the test toggles stands in for the page. State carries from
 * call to call within a test through UserProfileService, BuddyService and the cached JSON in
 * UserSettings, so the order of calls is the scenario. Each test resets the relevant hash first,
 * so a hash left by an earlier test cannot skip the first load.
 */
package it.drasalor.androidapp.controller.backendtask;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import it.drasalor.androidapp.Harness;
import it.drasalor.androidapp.controller.service.BuddyService;
import it.drasalor.androidapp.controller.service.UserProfileService;
import it.drasalor.androidapp.controller.util.CustomTask;
import it.drasalor.androidapp.model.Buddy;
import it.drasalor.androidapp.model.UserProfile;
import it.drasalor.androidapp.model.UserSettings;
import it.drasalor.androidapp.view.fragment.ExtendedFragment;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The hash protocol of the list tasks: a new hash replaces the list, caches the reply and runs the
 * callback; the same hash changes nothing; a hidden page asks nothing; a reset hash loads again.
 */
@RunWith(RobolectricTestRunner.class)
public class ListTaskHashTest {

    @Rule
    public final Harness device = new Harness();
    private final AtomicInteger updates = new AtomicInteger();
    /**
     * Shared callback: it fails the test on an unsuccessful run and counts the runs, which is what
     * every assertion on updates measures.
     */
    private final CustomTask countUpdates = new CustomTask() {
        @Override
        public void execute(boolean success) {
            assertTrue(success);
            updates.incrementAndGet();
        }
    };
    private boolean visible = true;
    /**
     * Only isFragmentVisible is overridden, returning the visible field, so a test can hide the
     * page between calls.
     */
    private final ExtendedFragment page = new ExtendedFragment() {
        public boolean isFragmentVisible() {
            return visible;
        }
    };

    private Activity signedIn(Harness.Account account) {
        Activity host = device.launch(Activity.class, new Intent());
        // Stores the account's cookie in the app's settings, so tasks started from this host send
        // it.
        UserSettings.setSessionCookie(host, account.cookie);
        return host;
    }

    private void matches(Activity host) {
        GetMatchesTask.processMatches(host, countUpdates, page);
        Harness.awaitTaskDone(GetMatchesTask.class);
    }

    private static boolean contains(List<UserProfile> profiles, Harness.Account account) {
        for (UserProfile p : profiles) {
            // Compares against the profile id, not the user id, since the matches list holds
            // profiles.
            if (p.getId() == account.user.profileId) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void matchesFollowTheHash() throws Exception {
        Harness.Account me = Harness.Account.complete(Harness.unique("Hasher"), 4, 6);
        // First's two numbers are Hasher's swapped, and the first load is expected to list it as a
        // match.
        Harness.Account first = Harness.Account.complete(Harness.unique("First"), 6, 4);
        Activity host = signedIn(me);
        UserProfileService.resetMatchesHash();

        matches(host);
        assertEquals(1, updates.get());
        List<UserProfile> loaded = UserProfileService.getMatchingProfiles();
        assertTrue(contains(loaded, first));
        String hash = UserProfileService.getMatchesHash();
        // The cached reply carries the hash itself, written as "hash":"<value>".
        assertTrue(UserSettings.getMatchesJson(host).contains("\"hash\":\"" + hash + "\""));

        matches(host);
        assertEquals("the same hash runs no callback", 1, updates.get());
        // The same list object is returned, so an unchanged hash skips the replacement as well as
        // the callback.
        assertSame(loaded, UserProfileService.getMatchingProfiles());

        // Created while the page is hidden; the backend now has a new match, but the hidden call
        // below must not fetch it.
        Harness.Account second = Harness.Account.complete(Harness.unique("Second"), 6, 4);
        visible = false;
        matches(host);
        assertEquals("a hidden page asks nothing", 1, updates.get());
        assertSame(loaded, UserProfileService.getMatchingProfiles());

        visible = true;
        // Visible again, the changed backend data yields a new hash, a new list with Second in it
        // and a refreshed cache.
        matches(host);
        assertEquals(2, updates.get());
        assertTrue(contains(UserProfileService.getMatchingProfiles(), second));
        assertNotEquals(hash, UserProfileService.getMatchesHash());
        assertTrue(UserSettings.getMatchesJson(host).contains(second.user.name));

        // Clearing the stored hash makes the next call treat the reply as new even though the
        // backend data is unchanged.
        UserProfileService.resetMatchesHash();
        matches(host);
        assertEquals("a reset hash loads the list again", 3, updates.get());
    }

    @Test
    public void buddiesFollowTheHash() throws Exception {
        Harness.Account me = Harness.Account.complete(Harness.unique("Hasher"), 1, 2);
        Harness.Account writer = Harness.Account.complete(Harness.unique("Writer"), 3, 4);
        // A message from Writer to Hasher is what makes Writer Hasher's single buddy.
        writer.call("sendMessage&userTarget=" + me.user.userId + "&text=Hi");
        Activity host = signedIn(me);
        BuddyService.resetBuddiesHash();

        GetBuddiesTask.processBuddies(host, countUpdates, page);
        Harness.awaitTaskDone(GetBuddiesTask.class);
        assertEquals(1, updates.get());
        List<Buddy> loaded = BuddyService.getBuddies();
        assertEquals(1, loaded.size());
        // Lookup by profile id returns the very object held in the list.
        assertSame(loaded.get(0), BuddyService.getBuddy(writer.user.profileId));
        assertTrue(UserSettings.getBuddiesJson(host).contains(writer.user.name));

        GetBuddiesTask.processBuddies(host, countUpdates, page);
        Harness.awaitTaskDone(GetBuddiesTask.class);
        assertEquals("the same hash runs no callback", 1, updates.get());
        assertSame(loaded, BuddyService.getBuddies());
    }
}
