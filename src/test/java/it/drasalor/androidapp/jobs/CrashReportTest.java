/*
 * Checks that an uncaught exception stores its stack trace in the user settings. It also checks
 * that the report sent on the next application start removes that trace only after the backend has
 * stored it. crashAThread throws on a fresh thread while a security manager blocks the exit, and
 * reported searches the shared backend store for this crash's report. The start through the
 * unreachable proxy port must come first, so that the second start delivers the trace the first
 * one kept.
 */
package it.drasalor.androidapp.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import backend.Store;
import it.drasalor.androidapp.Harness;
import it.drasalor.androidapp.controller.backendtask.ReportErrorTask;
import it.drasalor.androidapp.model.UserSettings;

import java.net.ServerSocket;
import java.security.Permission;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** J02: a crash stores its trace; the next start reports it and clears it only on success. */
@RunWith(RobolectricTestRunner.class)
public class CrashReportTest {

    @Rule
    public final Harness device = new Harness();
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void crashIsReportedOnTheNextStartAndClearedOnlyOnSuccess() throws Exception {
        // The nanosecond suffix makes the message unique, so reported finds this crash and not an
        // older report in the shared store.
        final String marker = "crash-" + System.nanoTime();
        crashAThread(new IllegalStateException(marker));
        String trace = UserSettings.getLastError(app);
        // Throwable's string form is the class name, a colon and the message, so the stored trace
        // must begin with exactly this text.
        assertTrue(trace, trace.startsWith("java.lang.IllegalStateException: " + marker));
        assertTrue(trace, trace.contains("\tat "));

        // The next start cannot reach the backend: the trace is kept for the start after.
        String port = System.getProperty("http.proxyPort");
        // Binding port 0 takes a free port, and closing it at once leaves a port nothing listens
        // on, so proxied connections to it are refused.
        ServerSocket closed = new ServerSocket(0);
        closed.close();
        System.setProperty("http.proxyPort", String.valueOf(closed.getLocalPort()));
        try {
            app.onCreate();
            Harness.awaitTaskDone(ReportErrorTask.class);
        } finally {
            System.setProperty("http.proxyPort", port);
        }
        // The failed report leaves the stored trace untouched and adds nothing to the store.
        assertEquals(trace, UserSettings.getLastError(app));
        assertNull(reported(marker));

        app.onCreate();
        Harness.awaitTaskDone(ReportErrorTask.class);
        assertNull(UserSettings.getLastError(app));
        assertEquals(trace, reported(marker).message);
    }

    /** An exception nobody catches ends a thread; the app's handler then stops the process. */
    private static void crashAThread(final RuntimeException e) throws InterruptedException {
        SecurityManager previous = System.getSecurityManager();
        // Both checkPermission overrides allow everything, so only the exit check changes: its
        // exception keeps the handler's exit call from ending the test JVM.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkPermission(Permission perm, Object context) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("the process would exit with " + status);
            }
        });
        try {
            Thread thread = new Thread(new Runnable() {
                public void run() {
                    throw e;
                }
            });
            thread.start();
            // join returns only after the thread has ended, and that is after its
            // uncaught-exception handler has run, so the trace is already stored when the test
            // reads it.
            thread.join();
        } finally {
            System.setSecurityManager(previous);
        }
    }

    private static Store.ErrorReport reported(String marker) {
        synchronized (Harness.store) {
            for (Store.ErrorReport r : Harness.store.errors) {
                if (r.message.contains(marker)) {
                    return r;
                }
            }
        }
        return null;
    }
}
