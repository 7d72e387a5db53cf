/*
 * Covers the main screen after sign-in: push registration and the heartbeat service, the chat and
 * appointments buttons highlighted for unseen items, and the matches grid with its buttons. It
 * also covers the buddies page with its block labels and the teachers page, which appears only
 * while Config.TEACHER_FEATURE_TOGGLE_STATE is on. Each test first creates accounts and their
 * interactions through backend calls, then starts the signed-in screen and reads the views.
 * tearDown closes the screens before it resets the static toggle.
 */
package it.drasalor.androidapp.jobs;

import static it.drasalor.androidapp.Harness.opened;
import static it.drasalor.androidapp.Harness.unique;
import static it.drasalor.androidapp.Harness.withText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import it.drasalor.androidapp.Harness;
import it.drasalor.androidapp.R;
import it.drasalor.androidapp.config.Config;
import it.drasalor.androidapp.controller.service.notification.GCMHeartbeatUpdateService;
import it.drasalor.androidapp.view.activity.ChatActivity;
import it.drasalor.androidapp.view.activity.FullscreenActivity;
import it.drasalor.androidapp.view.activity.SuggestionActivity;
import it.drasalor.androidapp.view.activity.UserpageActivity;
import it.drasalor.androidapp.view.fragment.TeacherFragment;

import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** J06-J10: the main screen: push registration, unseen badges, matches, buddies, teachers. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    @Rule
    public final Harness device = new Harness();
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        device.finishAll(); // before the rule's end: the screens go while the toggle they were built with holds
        // The toggle is static, so it is switched off again after every test to keep the teacher
        // test's setting from reaching the others.
        Config.TEACHER_FEATURE_TOGGLE_STATE = false;
    }

    @Test
    public void registersTheDeviceForPushesAndStartsTheHeartbeat() throws Exception {
        final Harness.Account me = Harness.Account.complete(unique("Pushy"), 1, 2);
        device.startRegistered(me);
        // The id stored for the account must be the one the messaging client returns on
        // registration.
        assertEquals(GoogleCloudMessaging.getInstance(app).register(), me.registrationId());
        Intent service;
        // The queue of started services is drained until the heartbeat service turns up. When the
        // queue runs out first, the next call returns null and the assertNotNull fails.
        do {
            service = shadowOf(app).getNextStartedService();
            assertNotNull("the heartbeat service was not started", service);
        } while (!service.getComponent().getClassName().equals(GCMHeartbeatUpdateService.class.getName()));
    }

    @Test
    public void chatAndAppointmentsAreHighlightedWhileAMessageAndAnInvitationAreUnseen() throws Exception {
        Harness.Account me = Harness.Account.complete(unique("Badge"), 1, 2);
        Harness.Account other = Harness.Account.complete(unique("Writer"), 2, 1);
        other.call("sendMessage&userTarget=" + me.user.userId + "&text=Hello");
        // The current time is rounded down to a whole hour and 48 hours are added. For example, 5
        // hours plus 1234 ms becomes 53 hours exactly.
        long inTwoDays = (System.currentTimeMillis() / 3600000 + 48) * 3600000;
        // The new invitation is expected to start in state 0.
        assertEquals(0, other.call("createSuggestion&idRequestedUser=" + me.user.userId + "&timeInMillis=" + inTwoDays
                + "&isInstant=false").getJSONObject(0).getInt("state"));

        final Activity main = device.startSignedIn(me, FullscreenActivity.class);
        // The badges depend on data loaded after start, so the test polls until both buttons use
        // the highlighted drawable.
        Harness.waitFor("both buttons highlighted", new Callable<Boolean>() {
            public Boolean call() {
                return background(main, R.id.nav_item_chat) == R.drawable.nav_button_highlighted
                        && background(main, R.id.nav_item_drasalor) == R.drawable.nav_button_highlighted;
            }
        });
    }

    private static int background(Activity activity, int button) {
        // The check compares the resource id the background drawable was created from, not the
        // drawable object.
        return shadowOf(activity.findViewById(button).getBackground()).getCreatedFromResId();
    }

    @Test
    public void matchesShowUsersWhoseLanguagesMatchAndTheirButtonsOpenTheirScreens() throws Exception {
        // Seeker and Aaamatch have mirrored language ids, and Nomatch shares none with Seeker, so
        // only Aaamatch is expected in the grid.
        Harness.Account me = Harness.Account.complete(unique("Seeker"), 8, 7);
        Harness.Account match = Harness.Account.complete(unique("Aaamatch"), 7, 8);
        Harness.Account other = Harness.Account.complete(unique("Nomatch"), 3, 4);
        Activity main = device.startSignedIn(me, FullscreenActivity.class);

        GridView grid = (GridView) main.findViewById(R.id.matchesListView);
        View row = Harness.row(grid, match.user.name);
        assertFalse(Harness.texts(grid).contains(other.user.name));
        // The row's texts are joined with a newline after each one: name, 1990, country, then two
        // languages.
        assertEquals(match.user.name + "\n1990\nGermany\nJapanese\nChinese\n", Harness.texts(row));
        assertEquals(R.mipmap.user_online_circle,
                shadowOf(((ImageView) row.findViewById(R.id.description_user_online)).getDrawable()).getCreatedFromResId());

        int id = match.user.profileId;
        // The profile id is passed under "userId" to the user page and under "partnerId" to the
        // chat and suggestion screens.
        assertEquals(id, opened(row.findViewById(R.id.description_user_image), UserpageActivity.class).getIntExtra("userId", 0));
        assertEquals(id, opened(row.findViewById(R.id.description_button_chat), ChatActivity.class).getIntExtra("partnerId", 0));
        Intent invite = opened(row.findViewById(R.id.description_button_drasalor), SuggestionActivity.class);
        assertEquals(id, invite.getIntExtra("partnerId", 0));
        // The invitation and instant-call buttons open the same activity and differ only in the
        // ShowDialer extra.
        assertFalse(invite.getBooleanExtra("ShowDialer", false));
        Intent call = opened(row.findViewById(R.id.description_button_instant_call), SuggestionActivity.class);
        assertEquals(id, call.getIntExtra("partnerId", 0));
        assertTrue(call.getBooleanExtra("ShowDialer", false));
    }

    @Test
    public void buddiesShowEveryoneWithAnInteractionAndMarkBlocks() throws Exception {
        Harness.Account me = Harness.Account.complete(unique("Buddy"), 1, 2);
        Harness.Account writer = Harness.Account.complete(unique("Writer"), 3, 4);
        Harness.Account blocker = Harness.Account.complete(unique("Blocker"), 3, 4);
        Harness.Account blocked = Harness.Account.complete(unique("Blocked"), 3, 4);
        // The writer has sent a message, the blocker has blocked Seeker, and Seeker has blocked
        // the third user, so each one counts as an interaction.
        writer.call("sendMessage&userTarget=" + me.user.userId + "&text=Hi");
        blocker.call("blockUser&targetUserId=" + me.user.userId);
        me.call("blockUser&targetUserId=" + blocked.user.userId);
        Activity main = device.startSignedIn(me, FullscreenActivity.class);

        withText(main.getWindow().getDecorView(), "Buddies").performClick();
        GridView grid = (GridView) main.findViewById(R.id.matchesByBuddiesListView);
        // A row with no block has an empty label and visible buttons; either block direction hides
        // all three buttons and shows its own label.
        assertContacts(Harness.row(grid, writer.user.name), "", View.VISIBLE);
        assertContacts(Harness.row(grid, blocker.user.name), "YOU ARE BLOCKED", View.INVISIBLE);
        assertContacts(Harness.row(grid, blocked.user.name), "BLOCKED", View.INVISIBLE);
    }

    private static void assertContacts(View row, String label, int visibility) {
        assertEquals(label, Harness.texts(row.findViewById(R.id.description_blocked_text)).trim());
        for (int button : new int[]{R.id.description_button_chat, R.id.description_button_drasalor,
                R.id.description_button_instant_call}) {
            assertEquals(visibility, row.findViewById(button).getVisibility());
        }
    }

    @Test
    public void withTheTeacherFeatureTeachersShowAndTheButtonMakesTheUserATeacher() throws Exception {
        // The toggle must be set before the main screen starts, because the screens are built with
        // the value it has at that moment.
        Config.TEACHER_FEATURE_TOGGLE_STATE = true;
        Harness.Account me = Harness.Account.complete(unique("Student"), 1, 6);
        Harness.Account teacher = Harness.Account.complete(unique("Teacher"), 6, 1);
        teacher.call("becomeTeacher");
        FullscreenActivity main = device.startSignedIn(me, FullscreenActivity.class);

        withText(main.getWindow().getDecorView(), "Teachers").performClick();
        GridView teachers = null;
        // The teachers page reuses the matchesListView id, so the grid is searched inside the
        // TeacherFragment's own view rather than across the whole activity.
        for (Fragment page : main.getSupportFragmentManager().getFragments()) {
            if (page instanceof TeacherFragment) {
                teachers = (GridView) page.getView().findViewById(R.id.matchesListView);
            }
        }
        // The teacher's row lists a single language.
        assertEquals(teacher.user.name + "\n1990\nGermany\nPortuguese\n", Harness.texts(Harness.row(teachers, teacher.user.name)));

        main.findViewById(R.id.become_teacher_button).performClick();
        Harness.awaitToast("You are a teacher");
        synchronized (Harness.store) {
            // The flag belongs to the backend store's user object, so it is read under the store's
            // lock.
            assertTrue(me.user.isTeacher);
        }
    }
}
