package it.drasalor.androidapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Instrumentation;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import backend.BackendServer;
import backend.Store;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import it.drasalor.androidapp.config.Config;
import it.drasalor.androidapp.controller.backendtask.profiletasks.IsUserLoggedInTask;
import it.drasalor.androidapp.controller.service.BackendService;
import it.drasalor.androidapp.controller.service.notification.GcmIntentService;
import it.drasalor.androidapp.model.UserSettings;
import it.drasalor.androidapp.view.activity.FullscreenActivity;
import it.drasalor.androidapp.view.activity.LoginActivity;
import it.drasalor.androidapp.view.activity.SplashActivity;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * The tests' host: starts the backend replacement and points the app at it (DEVELOPMENT root
 * through the JVM's HTTP proxy), starts activities as Android would, waits for background work,
 * signs users in through the replacement's login page and delivers queued pushes as GCM would.
 * A test class holds it as its @Rule, which ends every activity after each test.
 */
public class Harness extends ExternalResource {

    public static BackendServer server;
    public static Store store;
    private static final long WAIT_MS = 15000;
    private static int names;

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<ActivityController<? extends Activity>> controllers = new ArrayList<ActivityController<? extends Activity>>();
    private final Set<ActivityController<? extends Activity>> paused = new HashSet<ActivityController<? extends Activity>>();

    /** Before each test: the backend runs, the app's root is the DEVELOPMENT one and reaches it. */
    public Harness() {
        Config.environment = Config.Environment.DEVELOPMENT;
        if (server == null) {
            server = BackendServer.start(0);
            store = server.store();
        }
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
        UserSettings.init(app);
        resetRunningFlags();
        newGcmInstall();
        for (int raw : new int[]{R.raw.ringtone, R.raw.dialing}) {
            media("android.resource://" + app.getPackageName() + "/" + raw);
        }
    }

    /** MediaPlayer under Robolectric plays a data source only once its media info is known. */
    public static void media(String dataSource) {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(dataSource), new ShadowMediaPlayer.MediaInfo(2000, 0));
    }

    /**
     * A task still in flight when the previous test ended never ran its onPostExecute, so its
     * one-per-type running flag would stay set in this sandbox and drop the next go().
     */
    private static void resetRunningFlags() {
        for (String name : new String[]{"AcceptSuggestionTask", "BecomeTeacherTask", "CancelDrasalorTask", "CancelSuggestionTask",
                "CheckNeedsForceUpdateTask", "CompleteSignupTask", "CreateSuggestionTask", "GetBuddiesTask", "GetChatMessagesTask",
                "GetChatPartnersTask", "GetDateTimeSelectorsTask", "GetDrasalorByIdTask", "GetMatchesTask", "GetMissedCallsTask",
                "GetProfileDataTask", "GetTeachersTask", "GetUnseenMessagesTask", "GetUnseenSuggestionsTask", "GetUpcomingQuazzelsTask",
                "GetUpcomingSuggestionsTask", "InitDataTask", "JoinDrasalorTask", "ReportErrorTask", "SendConfirmationMailTask",
                "SendMessageTask", "SetGCMRegistrationIdTask", "UploadVoiceMessageTask", "profiletasks.BlockUserTask",
                "profiletasks.GetNotificationSettingsTask", "profiletasks.GetUserProfileByIdTask", "profiletasks.GetUserProfileTask",
                "profiletasks.IsUserLoggedInTask", "profiletasks.UnblockUserTask", "profiletasks.UpdateCountryTask",
                "profiletasks.UpdateDescriptionTask", "profiletasks.UpdateEmailTask", "profiletasks.UpdateLanguagesToLearnTask",
                "profiletasks.UpdateLanguagesToTeachTask", "profiletasks.UpdateNotificationSettingTask", "profiletasks.UpdatePreferredTimeTask",
                "profiletasks.UpdateProfileTask", "profiletasks.UpdateUsernameTask", "profiletasks.UpdateYearOfBirthTask",
                "profiletasks.UploadProfilePicTask", "..controller.service.notification.GCMRegistrationService"}) {
            try {
                String cls = name.startsWith("..") ? "it.drasalor.androidapp" + name.substring(1)
                        : "it.drasalor.androidapp.controller.backendtask." + name;
                for (Field f : Class.forName(cls).getDeclaredFields()) {
                    if (Modifier.isStatic(f.getModifiers()) && f.getType() == AtomicBoolean.class) {
                        f.setAccessible(true);
                        ((AtomicBoolean) f.get(null)).set(false);
                    }
                }
            } catch (Exception e) {
                throw new AssertionError(name, e);
            }
        }
    }

    /**
     * Each test is a fresh install, but the GCM client is a singleton that kept the previous
     * test's application and so its registration id: pushes queued for an earlier test's user
     * would reach this device.
     */
    private static void newGcmInstall() {
        try {
            Field instance = GoogleCloudMessaging.class.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    // ---------------------------------------------------------------- activities

    /** Creates, starts and resumes the activity, as Android does for a started intent. */
    public <T extends Activity> T launch(Class<T> cls, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(cls, intent).setup();
        controllers.add(controller);
        idle();
        return controller.get();
    }

    /** Starts the app from its launcher activity. */
    public SplashActivity start() {
        return launch(SplashActivity.class, new Intent(Intent.ACTION_MAIN));
    }

    /**
     * Waits until the app starts an activity of the given class and brings it up; the activities
     * started before it on the way are brought up too, and the ones below are paused.
     */
    @SuppressWarnings("unchecked")
    public <T extends Activity> T follow(final Class<T> cls) {
        final Activity[] found = new Activity[1];
        waitFor("an activity " + cls.getSimpleName(), new Callable<Boolean>() {
            public Boolean call() throws Exception {
                Intent next;
                while ((next = shadowOf(app).getNextStartedActivity()) != null) {
                    Activity a = bringUp(next);
                    if (cls.isInstance(a)) {
                        found[0] = a;
                    }
                }
                return found[0] != null;
            }
        });
        return (T) found[0];
    }

    /**
     * Delivers a started intent as Android would: to the live instance on top for a singleTop
     * activity, or to the live instance below for FLAG_ACTIVITY_CLEAR_TOP (the ones above it
     * finish); otherwise a new instance comes up and the one below is paused.
     */
    private Activity bringUp(Intent intent) throws Exception {
        Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        boolean singleTop = app.getPackageManager().getActivityInfo(intent.getComponent(), 0).launchMode == ActivityInfo.LAUNCH_SINGLE_TOP;
        List<ActivityController<? extends Activity>> live = new ArrayList<ActivityController<? extends Activity>>();
        for (ActivityController<? extends Activity> c : controllers) {
            if (!c.get().isFinishing() && !c.get().isDestroyed()) {
                live.add(c);
            }
        }
        for (int i = live.size() - 1; i >= 0; i--) {
            ActivityController<? extends Activity> c = live.get(i);
            boolean top = i == live.size() - 1;
            if (c.get().getClass() == cls && ((top && singleTop) || (intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0)) {
                for (ActivityController<? extends Activity> above : live.subList(i + 1, live.size())) {
                    above.get().finish();
                }
                reapFinished();
                pause(c);
                c.newIntent(intent);
                c.resume();
                paused.remove(c);
                return c.get();
            }
        }
        for (ActivityController<? extends Activity> c : live) {
            pause(c);
        }
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent).setup();
        controllers.add(controller);
        reapFinished();
        return controller.get();
    }

    private void pause(ActivityController<? extends Activity> c) {
        if (paused.add(c)) {
            c.pause();
        }
    }

    private void end(ActivityController<? extends Activity> c) {
        if (!c.get().isDestroyed()) {
            pause(c);
            c.stop().destroy();
        }
    }

    /** Pauses and destroys every activity still alive: the end of a test. */
    public void finishAll() {
        for (ActivityController<? extends Activity> c : controllers) {
            end(c);
        }
        idle();
    }

    /** As the test class's @Rule: after each test (and its @After methods), the activities end. */
    @Override
    protected void after() {
        finishAll();
    }

    /** Brings finished activities to their end (onDestroy), as Android does after finish(). */
    public void reapFinished() {
        for (ActivityController<? extends Activity> c : controllers) {
            if (c.get().isFinishing()) {
                end(c);
            }
        }
        idle();
    }

    // ---------------------------------------------------------------- waiting

    /** Runs the main looper's due work, the clock moved on a little as on a device (frames, delays). */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    }

    /** Idles the main looper while background threads work, until the condition holds. */
    public static void waitFor(String what, Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + WAIT_MS;
        try {
            while (true) {
                idle();
                if (condition.call()) {
                    return;
                }
                if (System.currentTimeMillis() > end) {
                    throw new AssertionError("timed out waiting for " + what);
                }
                Thread.sleep(20);
            }
        } catch (AssertionError e) {
            throw e;
        } catch (Exception e) {
            throw new AssertionError(what, e);
        }
    }

    /** Waits until the view shows the text (anywhere below it). */
    public static void waitForText(final View root, final String text) {
        waitFor("text \"" + text + "\"", new Callable<Boolean>() {
            public Boolean call() {
                return texts(root).contains(text);
            }
        });
    }

    /**
     * Waits until the list or grid holds an item showing the text, scrolls it into view as the
     * user would and returns its row on screen.
     */
    public static View row(final AbsListView list, final String text) {
        final View[] found = new View[1];
        waitFor("a row \"" + text + "\"", new Callable<Boolean>() {
            public Boolean call() {
                for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
                    if (texts(list.getAdapter().getView(i, null, list)).contains(text)) {
                        list.setSelection(i);
                        idle();
                        found[0] = list.getChildAt(i - list.getFirstVisiblePosition());
                        return found[0] != null && texts(found[0]).contains(text);
                    }
                }
                return false;
            }
        });
        return found[0];
    }

    /** The visible texts under a view, one per line. */
    public static String texts(View view) {
        StringBuilder out = new StringBuilder();
        collect(view, out);
        return out.toString();
    }

    private static void collect(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    // ---------------------------------------------------------------- screens, as a user would

    /**
     * The view under the root that shows exactly the text, it and all the views above it visible
     * (the page tabs have no id); fails if there is none. A tap is withText(...).performClick().
     */
    public static View withText(View root, String text) {
        View found = find(root, text);
        assertNotNull("no view shows " + text, found);
        return found;
    }

    private static View find(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Taps the view and returns the screen it asked Android to open (not brought up). */
    public static Intent opened(View view, Class<? extends Activity> screen) {
        view.performClick();
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** Waits until the latest toast shows exactly the text. */
    public static void awaitToast(final String text) {
        waitFor("the toast " + text, new Callable<Boolean>() {
            public Boolean call() {
                return text.equals(ShadowToast.getTextOfLatestToast());
            }
        });
    }

    // ---------------------------------------------------------------- call sounds

    /** The ringtone or dialing sound of a call screen. */
    public static MediaPlayer player(Activity screen) {
        try {
            Field f = screen.getClass().getDeclaredField("mp");
            f.setAccessible(true);
            return (MediaPlayer) f.get(screen);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /**
     * The call screen rings, and the ringtone goes on after the screen was paused (e.g. screen off
     * and on); as on a device, a player cannot start again once stopped.
     */
    public static void assertRingsOnAfterPause(Activity screen) {
        MediaPlayer ringtone = player(screen);
        assertTrue(ringtone.isPlaying());
        shadowOf(ringtone).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
        Instrumentation instrumentation = InstrumentationRegistry.getInstrumentation();
        instrumentation.callActivityOnPause(screen);
        instrumentation.callActivityOnResume(screen);
        assertTrue(ringtone.isPlaying());
    }

    // ---------------------------------------------------------------- the gallery

    /**
     * A picture in the gallery, as the picker hands it back: its PNG file under the app's files dir
     * and its MediaStore Uri, which Gallery resolves to that file.
     */
    public static Uri pickedImage(Context context) throws Exception {
        ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", new File(context.getFilesDir(), "7.png"));
        Robolectric.setupContentProvider(Gallery.class, MediaStore.AUTHORITY);
        return Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "7");
    }

    /** The gallery's part: a MediaStore row whose DATA column names the picture's file, none without the file. */
    public static class Gallery extends ContentProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            File picture = new File(getContext().getFilesDir(), uri.getLastPathSegment() + ".png");
            MatrixCursor row = new MatrixCursor(new String[]{MediaStore.Images.Media.DATA});
            if (picture.exists()) {
                row.addRow(new Object[]{picture.getPath()});
            }
            return row;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return "image/png";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    // ---------------------------------------------------------------- sign-in and pushes

    /**
     * A name no other user of the shared backend has (e-mail addresses derive from it): the backend
     * lives through the whole run, and the count of names handed out makes each one new.
     */
    public static synchronized String unique(String name) {
        return name + ++names;
    }

    /**
     * Does the WebView's part of the login: fetches the replacement's login page, submits its
     * form as a new user would, puts the session cookie into the CookieManager and hands the
     * redirect to the activity's WebViewClient.
     */
    public Account signInThroughLoginPage(LoginActivity login, String name) throws Exception {
        String page = new String(http("GET", BackendService.getLoginURL(), null, null, null), "UTF-8");
        assertTrue(page, page.contains("name=\"email\""));
        Account account = Account.submitLoginForm(name);
        CookieManager.getInstance().setCookie(BackendService.getRootURL(), account.cookie);
        WebView webView = loginPage(login);
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, account.redirect);
        return account;
    }

    /**
     * The login page's WebView once the resume-time session check has answered (the app drops a
     * second check while one runs, and a "not signed in" answer rebuilds the page); it must have
     * loaded the backend's login page.
     */
    public static WebView loginPage(LoginActivity login) {
        awaitTaskDone(IsUserLoggedInTask.class);
        WebView page = (WebView) login.findViewById(R.id.loginView);
        assertEquals(BackendService.getLoginURL(), shadowOf(page).getLastLoadedUrl());
        return page;
    }

    /** Waits until no task of the given type runs (its one-per-type running flag is clear). */
    public static void awaitTaskDone(final Class<?> task) {
        waitFor(task.getSimpleName() + " done", new Callable<Boolean>() {
            public Boolean call() throws Exception {
                Field running = task.getDeclaredField("isRunning");
                running.setAccessible(true);
                return !((AtomicBoolean) running.get(null)).get();
            }
        });
    }

    /** Starts the app with a stored session of the account, as after an earlier sign-in. */
    public <T extends Activity> T startSignedIn(Account account, Class<T> expected) {
        UserSettings.setSessionCookie(app, account.cookie);
        start();
        return follow(expected);
    }

    /** Starts the app signed in on the main screen and waits until it registered the device for pushes. */
    public FullscreenActivity startRegistered(Account account) {
        FullscreenActivity main = startSignedIn(account, FullscreenActivity.class);
        awaitRegistration(account);
        return main;
    }

    /** Waits until the backend holds the push registration of the account's device; returns its id. */
    public static String awaitRegistration(final Account account) {
        waitFor("the device registered for " + account.user.name, new Callable<Boolean>() {
            public Boolean call() {
                return account.registrationId() != null;
            }
        });
        return account.registrationId();
    }

    /**
     * Takes the pushes the replacement queued for the account's device and delivers each as GCM
     * would: a broadcast to the app's receiver, which starts GcmIntentService.
     */
    public int deliverPushes(Account account) throws Exception {
        String regId = account.registrationId();
        if (regId == null) {
            return 0;
        }
        JSONArray pushes = new JSONArray(new String(http("GET", BackendService.getRootURL() + "debug/pushes?registrationId=" + regId, null, null, null), "UTF-8"));
        for (int i = 0; i < pushes.length(); i++) {
            JSONObject push = pushes.getJSONObject(i);
            Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE");
            intent.setPackage(app.getPackageName());
            for (String key : new String[]{"type", "title", "message", "userSource", "infoJSON"}) {
                intent.putExtra(key, push.getString(key));
            }
            app.sendOrderedBroadcast(intent, null);
            idle();
            Intent service;
            do {
                service = shadowOf(app).getNextStartedService();
                assertNotNull("push not handed to GcmIntentService", service);
            } while (!service.getComponent().getClassName().equals(GcmIntentService.class.getName()));
            Robolectric.buildIntentService(GcmIntentService.class, service).create().handleIntent();
            idle();
        }
        return pushes.length();
    }

    /** Delivers pushes until at least one of the given type came, within the wait. */
    public void awaitPush(final Account account, final String type) {
        waitFor("a push " + type, new Callable<Boolean>() {
            public Boolean call() throws Exception {
                boolean queued;
                synchronized (store) {
                    queued = false;
                    for (Store.Push p : store.pushQueues.getOrDefault(account.registrationId(), new ArrayList<Store.Push>())) {
                        queued |= p.type.equals(type);
                    }
                }
                return queued && deliverPushes(account) > 0;
            }
        });
    }

    // ---------------------------------------------------------------- plain HTTP, as a browser or the other person

    /** One HTTP exchange through the proxy; returns the body (also of an error status). */
    public static byte[] http(String method, String url, String cookie, String form, String[] responseHeaders) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setInstanceFollowRedirects(false);
        c.setRequestMethod(method);
        if (cookie != null) {
            c.setRequestProperty("Cookie", cookie);
        }
        if (form != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            OutputStream out = c.getOutputStream();
            out.write(form.getBytes("UTF-8"));
            out.close();
        }
        int status = c.getResponseCode();
        if (responseHeaders != null) {
            responseHeaders[0] = c.getHeaderField("Set-Cookie");
            responseHeaders[1] = c.getHeaderField("Location");
            responseHeaders[2] = String.valueOf(status);
        }
        InputStream in = status >= 400 ? c.getErrorStream() : c.getInputStream();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        if (in != null) {
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) > 0; ) {
                body.write(buf, 0, n);
            }
            in.close();
        }
        return body.toByteArray();
    }

    /** A user of the replacement acting over its HTTP API with their own session cookie. */
    public static class Account {
        public String cookie;
        public String redirect;
        public Store.User user;

        /** Submits the login page's form (name and e-mail): a new address signs up. */
        public static Account submitLoginForm(String name) throws Exception {
            Account a = new Account();
            String email = name.toLowerCase() + "@example.org";
            String[] headers = new String[3];
            http("POST", BackendService.getLoginURL(), null,
                    "name=" + URLEncoder.encode(name, "UTF-8") + "&email=" + URLEncoder.encode(email, "UTF-8"), headers);
            assertTrue("login answered " + headers[2], "302".equals(headers[2]));
            a.cookie = headers[0].split(";")[0];
            a.redirect = headers[1];
            a.user = store.userByEmail(email);
            return a;
        }

        /** Signs up and completes the profile: country, year, languages to teach and to learn. */
        public static Account complete(String name, int teach, int learn) throws Exception {
            Account a = submitLoginForm(name);
            a.call("updateUsername&username=" + name);
            a.call("updateEmail&email=" + name.toLowerCase() + "%40example.org");
            a.call("updateCountry&country=1");
            a.call("updateBirthyear&birthyear=1990");
            a.call("updateLanguagesToTeach&languagesIds=" + teach);
            a.call("updateLanguagesToLearn&languagesIds=" + learn);
            a.call("completeSignup");
            return a;
        }

        /** GETs an appcontroller action ("name&param=value") and returns the parsed reply. */
        public JSONArray call(String actionAndParams) throws Exception {
            String body = new String(http("GET", BackendService.getRootURL() + "appcontroller/?action=" + actionAndParams, cookie, null, null), "UTF-8");
            return new JSONArray(body);
        }

        public String registrationId() {
            synchronized (store) {
                return user.devices.isEmpty() ? null : user.devices.values().iterator().next();
            }
        }
    }
}
