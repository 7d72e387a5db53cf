package it.drasalor.androidapp.jobs;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import it.drasalor.androidapp.Harness;

import java.util.ArrayList;
import java.util.concurrent.Callable;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** What the job tests do on screens, as a user would: tap by text, open by a tap, read a toast. */
final class Screens {

    private Screens() {
    }

    /** A name no other user of the shared backend has (e-mail addresses derive from it). */
    static String unique(String name) {
        return name + System.nanoTime() % 1000000;
    }

    /** Taps the view showing exactly this text (the page tabs have no id). */
    static void click(Activity activity, String text) {
        ArrayList<View> found = new ArrayList<View>();
        activity.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        for (View view : found) {
            if (((TextView) view).getText().toString().equals(text)) {
                view.performClick();
                return;
            }
        }
        throw new AssertionError("no view shows " + text);
    }

    /** Taps the view and returns the screen it asked Android to open (not brought up). */
    static Intent opened(View view, Class<? extends Activity> screen) {
        view.performClick();
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return intent;
    }

    static void awaitToast(final String text) {
        Harness.waitFor("the toast " + text, new Callable<Boolean>() {
            public Boolean call() {
                return ShadowToast.showedToast(text);
            }
        });
    }
}
