/*
 * Covers the login activity's three paths. A new user signs in on the backend's login page inside
 * a WebView and is sent to the registration form. A stored session of a complete profile skips the
 * page and goes to the main screen. A page load error shows a retry box. The tests check the
 * results in UserSettings, in UserProfileService and in the shared store. The retry test calls the
 * WebView's client directly to stand for the page's load events.
 */
package it.drasalor.androidapp.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import it.drasalor.androidapp.Harness;
import it.drasalor.androidapp.R;
import it.drasalor.androidapp.controller.service.BackendService;
import it.drasalor.androidapp.controller.service.UserProfileService;
import it.drasalor.androidapp.model.UserSettings;
import it.drasalor.androidapp.view.activity.FullscreenActivity;
import it.drasalor.androidapp.view.activity.LoginActivity;
import it.drasalor.androidapp.view.activity.RegistrationActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** J03: sign in through the backend's login page, the stored-session skip and the retry box. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {

    @Rule
    public final Harness device = new Harness();
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void newUserSignsInOnTheLoginPageAndLandsOnTheSignUpForm() throws Exception {
        device.start();
        LoginActivity login = device.follow(LoginActivity.class);
        // Harness.loginPage returns the login WebView.
        Harness.loginPage(login);
        // The account is created through the page. Because its profile is not yet finished, the
        // registration form follows.
        Harness.Account account = device.signInThroughLoginPage(login, Harness.unique("Signin"));
        device.follow(RegistrationActivity.class);

        // The captured cookie is the session; the start-up load reached the backend and came back.
        assertEquals(account.cookie, UserSettings.getSessionCookie(app));
        assertEquals(account.user.profileId, UserProfileService.getUserProfile().getId());
        synchronized (Harness.store) {
            // Exactly one login is counted, and the access is not limited.
            assertEquals(1, account.user.loginCount);
            assertFalse(account.user.limitedAccess);
        }
        // Both timing values the backend sent must have been saved in UserSettings.
        assertEquals(Harness.store.suggestionInstantLockAfterTime, UserSettings.getSuggestionInstantLockAfterTimeInSeconds(app));
        assertEquals(Harness.store.drasalorAccessibleAfterTime, UserSettings.getDrasalorAccessibleAfterTime(app));
    }

    @Test
    public void storedSessionOfACompleteProfileSkipsTheLoginPage() throws Exception {
        Harness.Account account = Harness.Account.complete(Harness.unique("Skipper"), 1, 2);
        // The cookie is stored before start, so the login activity finds it on launch.
        UserSettings.setSessionCookie(app, account.cookie);
        device.start();
        LoginActivity login = device.follow(LoginActivity.class);
        WebView page = (WebView) login.findViewById(R.id.loginView);
        // The login activity still opens first, then the main screen follows. Its WebView must be
        // destroyed and the activity must be finishing.
        device.follow(FullscreenActivity.class);
        assertTrue("the login page is dropped unused", shadowOf(page).wasDestroyCalled());
        assertTrue(login.isFinishing());
        assertEquals(account.user.profileId, UserProfileService.getUserProfile().getId());
    }

    @Test
    public void loadErrorShowsTheRetryBoxWhoseButtonReloadsThePage() {
        device.start();
        LoginActivity login = device.follow(LoginActivity.class);
        WebView page = Harness.loginPage(login);
        WebViewClient client = shadowOf(page).getWebViewClient();
        View retryBox = login.findViewById(R.id.try_again_box);

        // A host lookup failure followed by the page finishing must replace the WebView with the
        // retry box and its message.
        client.onReceivedError(page, WebViewClient.ERROR_HOST_LOOKUP, "net::ERR_NAME_NOT_RESOLVED", BackendService.getLoginURL());
        client.onPageFinished(page, BackendService.getLoginURL());
        assertEquals(View.VISIBLE, retryBox.getVisibility());
        assertEquals(View.INVISIBLE, page.getVisibility());
        assertTrue(Harness.texts(login.getWindow().getDecorView()).contains("The login page could not be loaded."));

        page.loadUrl("about:blank"); // the error page the WebView shows instead
        login.findViewById(R.id.try_again_button).performClick();
        // Retry must reload the login URL itself, not the error page. When that load finishes, the
        // box hides and the WebView shows again.
        assertEquals(BackendService.getLoginURL(), shadowOf(page).getLastLoadedUrl());
        client.onPageFinished(page, BackendService.getLoginURL());
        assertEquals(View.INVISIBLE, retryBox.getVisibility());
        assertEquals(View.VISIBLE, page.getVisibility());
    }
}
