/*
 * Sends any stack trace saved by an earlier crash to the backend through ReportErrorTask at
 * startup, and clears it only when SentLastError is told the send succeeded. It then installs a
 * process-wide uncaught-exception handler that saves the new crash's stack trace in UserSettings
 * and ends the process, so the next launch reports it. It also gives out one lazily created
 * analytics tracker.
 */
package it.drasalor.androidapp;

import android.app.Application;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import it.drasalor.androidapp.controller.backendtask.ReportErrorTask;
import it.drasalor.androidapp.controller.util.CustomTask;
import it.drasalor.androidapp.model.UserSettings;
import it.drasalor.androidapp.view.util.Helpers;

public class DrasalorApplication extends Application {

    private Tracker mTracker;

    /**
     * Synchronized so that concurrent first callers cannot each create a tracker; every call after
     * the first returns the same instance.
     */
    synchronized public Tracker getDefaultTracker() {
        if (mTracker == null) {
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
            mTracker = analytics.newTracker(R.xml.global_tracker);
        }
        return mTracker;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        String lastError = UserSettings.getLastError(getApplicationContext());
        if (lastError != null) {
            ReportErrorTask.processReportError(getApplicationContext(), lastError, new SentLastError());
        }

        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {

            public void uncaughtException(Thread thread, Throwable e) {
                handleUncaughtException(thread, e);
            }
        });
    }

    public void handleUncaughtException(Thread thread, Throwable e) {
        e.printStackTrace();
        String stackTrace = Helpers.stackTraceToString(e);
        UserSettings.setLastError(getApplicationContext(), stackTrace);
        // Exiting right after saving means the stored trace is the last thing written; the next
        // onCreate finds it and reports it.
        System.exit(1); // kill off the crashed app
    }

    private class SentLastError extends CustomTask {
        @Override
        public void execute(boolean success) {
            if (success) {
                // Only a confirmed send clears the trace, so a failed report is retried on the
                // next launch.
                UserSettings.setLastError(getApplicationContext(), null);
            }
        }
    }
}
