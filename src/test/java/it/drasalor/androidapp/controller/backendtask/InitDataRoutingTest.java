/*
 * Stands up a local HTTP server that answers each backend action with a body chosen per test,
 * points the http.proxyPort system property at it, and runs InitDataTask with
 * LoadInitialActivityTask from a bare Activity. The handler reads the action name from the query,
 * so a test sets replies by action and every other action gets an empty JSON array. opened runs
 * one start-up load and returns the class of the screen started next. The tests check the routing
 * on the profile-complete flag and which profile and config replies end up in UserProfileService
 * and UserSettings.
 */
package it.drasalor.androidapp.controller.backendtask;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import it.drasalor.androidapp.Harness;
import it.drasalor.androidapp.controller.service.UserProfileService;
import it.drasalor.androidapp.controller.util.LoadInitialActivityTask;
import it.drasalor.androidapp.model.UserSettings;
import it.drasalor.androidapp.view.activity.FullscreenActivity;
import it.drasalor.androidapp.view.activity.RegistrationActivity;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * InitDataTask's reading of the start-up replies and the screen it then opens. The replies are
 * set per action here, by a backend that answers exactly those, so the edge cases can be had.
 */
@RunWith(RobolectricTestRunner.class)
public class InitDataRoutingTest {

    @Rule
    public final Harness device = new Harness();
    /**
     * Reply bodies keyed by the value of action= in the query; tests change it between loads, and
     * the handler reads it on the server's own thread.
     */
    private final Map<String, String> replies = new HashMap<String, String>();
    private HttpServer backend;
    private String replacementPort;

    @Before
    public void answerFromTheseReplies() throws IOException {
        // Port 0 lets the system pick a free port, which is read back at the end of setup.
        backend = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        backend.createContext("/", new HttpHandler() {
            public void handle(HttpExchange ex) throws IOException {
                // getRawQuery is null for a request without a query; String.valueOf turns that
                // into text with no action= in it, so it gets the default reply.
                Matcher action = Pattern.compile("action=(\\w+)").matcher(String.valueOf(ex.getRequestURI().getRawQuery()));
                // Unmatched or unset actions get [], an empty list; for example action=config with
                // no config entry put.
                String body = action.find() && replies.containsKey(action.group(1)) ? replies.get(action.group(1)) : "[]";
                byte[] bytes = body.getBytes("UTF-8");
                // The declared length is the UTF-8 byte count rather than the character count, so
                // non-ASCII replies are framed correctly.
                ex.sendResponseHeaders(200, bytes.length);
                OutputStream out = ex.getResponseBody();
                out.write(bytes);
                out.close();
            }
        });
        backend.start();
        // Keeps the previous proxy port so tearDown can put it back for later tests.
        replacementPort = System.getProperty("http.proxyPort");
        // Points the proxy port at this server; the tests rely on the app's backend requests then
        // reaching this handler.
        System.setProperty("http.proxyPort", String.valueOf(backend.getAddress().getPort()));
    }

    @After
    public void tearDown() {
        System.setProperty("http.proxyPort", replacementPort);
        backend.stop(0);
    }

    /** Runs the start-up load from a screen and returns the screen it opens next. */
    private String opened() {
        // A fresh host on every call, since the task finishes the screen it starts from.
        Activity host = device.launch(Activity.class, new Intent());
        new InitDataTask(host, new LoadInitialActivityTask(host)).go();
        Harness.awaitTaskDone(InitDataTask.class);
        assertTrue("the calling screen closes", host.isFinishing());
        // getNextStartedActivity gives the Intent the host started; its component class name is
        // what the tests compare.
        return shadowOf(host).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void onlyAnExplicitIncompleteProfileLeadsToTheSignUpForm() {
        replies.put("isProfileComplete", "[{\"isProfileComplete\":false}]");
        assertEquals(RegistrationActivity.class.getName(), opened());
        replies.put("isProfileComplete", "[{\"isProfileComplete\":true}]");
        assertEquals(FullscreenActivity.class.getName(), opened());
        // Forces the stored flag to false first; FullscreenActivity opening anyway shows that an
        // empty reply is not read as an incomplete profile.
        UserProfileService.setIsProfileComplete(false);
        replies.put("isProfileComplete", "[]");
        assertEquals(FullscreenActivity.class.getName(), opened());
        UserProfileService.setIsProfileComplete(false);
        // A row without the isProfileComplete key is treated the same way as no row at all.
        replies.put("isProfileComplete", "[{\"complete\":false}]");
        assertEquals(FullscreenActivity.class.getName(), opened());
    }

    @Test
    public void profileAndConfigAreStoredAndAnIncompleteConfigChangesNothing() {
        // Two profile rows; the asserts show the first row is used, and its id field, 1042, not
        // its userId 42, becomes the stored user id.
        replies.put("userProfile", "[{\"id\":1042,\"userId\":42,\"profilePic\":\"a.png\",\"description\":\"\",\"name\":\"Ann\","
                + "\"email\":\"ann@example.org\"},{\"id\":1043,\"userId\":43,\"profilePic\":\"b.png\",\"description\":\"\","
                + "\"name\":\"Bob\",\"email\":\"\"}]");
        replies.put("config", "[{\"drasalorAccessibleBeforeTime\":120,\"drasalorAccessibleAfterTime\":900,"
                + "\"suggestionInstantLockAfterTime\":45}]");
        opened();
        // Any launched Activity serves as the Context for reading the stored settings.
        Activity any = device.launch(Activity.class, new Intent());
        assertEquals(1042, UserSettings.getUserId(any));
        assertEquals("Ann", UserProfileService.getUserProfile().getName());
        assertEquals(120, UserSettings.getDrasalorAccessibleBeforeTime(any));
        assertEquals(900, UserSettings.getDrasalorAccessibleAfterTime(any));
        assertEquals(45, UserSettings.getSuggestionInstantLockAfterTimeInSeconds(any));

        replies.put("userProfile", "[]");
        // This config lacks suggestionInstantLockAfterTime; the asserts below show none of its
        // fields are applied, so 1 and 2 are not stored either.
        replies.put("config", "[{\"drasalorAccessibleBeforeTime\":1,\"drasalorAccessibleAfterTime\":2}]");
        // Kept to check that an empty profile reply leaves the very same object in place.
        Object profile = UserProfileService.getUserProfile();
        opened();
        assertSame(profile, UserProfileService.getUserProfile());
        assertEquals(120, UserSettings.getDrasalorAccessibleBeforeTime(any));
        assertEquals(900, UserSettings.getDrasalorAccessibleAfterTime(any));
        assertEquals(45, UserSettings.getSuggestionInstantLockAfterTimeInSeconds(any));
    }
}
