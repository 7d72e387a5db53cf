/*
 * Checks how BackendService reacts when the backend rejects a session and when it returns an empty
 * success. The first test deletes the signed-in account's session from the store behind a running
 * main screen, then expects the next backend request to bring up the login activity. The second
 * test uses an unknown cookie from the application context. The third test serves a zero-byte
 * voice message and expects an empty string.
 */
package it.drasalor.androidapp.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import backend.Store;
import it.drasalor.androidapp.Harness;
import it.drasalor.androidapp.controller.service.BackendService;
import it.drasalor.androidapp.model.UserSettings;
import it.drasalor.androidapp.view.activity.FullscreenActivity;
import it.drasalor.androidapp.view.activity.LoginActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** J05: a call the backend answers with 401 brings the login page back; a 200 without a body is no crash. */
@RunWith(RobolectricTestRunner.class)
public class SessionExpiredTest {

    @Rule
    public final Harness device = new Harness();
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void aSessionTheBackendNoLongerKnowsBringsTheLoginPageBack() throws Exception {
        Harness.Account me = Harness.Account.complete(Harness.unique("Expired"), 1, 2);
        Activity main = device.startSignedIn(me, FullscreenActivity.class);
        synchronized (Harness.store) {
            // Sessions are keyed by the cookie's value after the first '='. For example,
            // "SESSION=abc" removes the key "abc".
            Harness.store.sessions.remove(me.cookie.substring(me.cookie.indexOf('=') + 1));
        }
        // Opening Buddies sends a request that the backend now refuses.
        Harness.withText(main.getWindow().getDecorView(), "Buddies").performClick();
        LoginActivity login = device.follow(LoginActivity.class);
        Harness.loginPage(login); // fails unless it loaded the backend's login page
    }

    @Test
    public void a401ForACallFromTheApplicationContextAlsoOpensTheLoginPage() {
        UserSettings.setSessionCookie(app, "SESSION=unknown");
        // The refused request yields null. Even though it was made from the application context
        // rather than an activity, it still starts LoginActivity.
        assertNull(BackendService.getResultFromURL(app, BackendService.getProfileURL()));
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void a200WithoutABodyGivesAnEmptyAnswer() {
        // A zero-byte file served as audio/mp4 makes the backend answer 200 with an empty body.
        Store.StoredFile empty = new Store.StoredFile();
        empty.data = new byte[0];
        empty.contentType = "audio/mp4";
        synchronized (Harness.store) {
            Harness.store.voiceMessages.put("empty.mp4", empty);
        }
        assertEquals("", BackendService.getResultFromURL(app, BackendService.getRootURL() + "voice-messages/empty.mp4"));
    }
}
