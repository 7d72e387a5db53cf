/*
 * Opens Bob's calendar from Mia's matches grid and checks how the slots of a day are coloured
 * against Bob's preferred hours. It then checks that clicking a free slot and confirming the
 * dialog creates a non-instant invitation at that exact moment. Bob's time offset and preferred
 * hours are set through the backend before the calendar is opened. invitation finds the created
 * suggestion by partner and millisecond timestamp, and slot finds an hour's text view in the day
 * grid.
 */
package it.drasalor.androidapp.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.TextView;

import backend.Store;
import it.drasalor.androidapp.Harness;
import it.drasalor.androidapp.Harness.Account;
import it.drasalor.androidapp.R;
import it.drasalor.androidapp.view.activity.FullscreenActivity;
import it.drasalor.androidapp.view.activity.SuggestionActivity;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.concurrent.Callable;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** J16: schedule an invitation on the partner's calendar. */
@RunWith(RobolectricTestRunner.class)
public class InvitationTest {

    /**
     * These are ARGB colour values compared with each slot's current text colour: grey, green, red
     * and purple as named.
     */
    private static final int GREY = 0xffaaaaaa;
    private static final int GREEN = 0xff008017;
    private static final int RED = 0xffff0000;
    private static final int PURPLE = 0xff60004d;

    @Rule
    public final Harness device = new Harness();

    @Test
    public void theCalendarShowsQualitiesPerDayAndASlotCreatesTheInvitation() throws Exception {
        Account me = Account.complete(Harness.unique("Mia"), 1, 2);
        final Account bob = Account.complete(Harness.unique("Bob"), 2, 1);
        FullscreenActivity main = device.startSignedIn(me, FullscreenActivity.class);
        // Bob gets Mia's UTC offset, so his preferred hours fall on the same clock hours in her
        // calendar.
        bob.call("setUTCDelta&utcDelta=" + me.user.utcDelta);
        // With a preference of hours 10 to 12, tomorrow's 10 AM and 11 AM slots are expected
        // green, and 9 AM and 12 PM red.
        bob.call("updatePreferredTime&minHour=10&maxHour=12");

        AbsListView matches = (AbsListView) main.findViewById(R.id.matchesListView);
        Harness.row(matches, bob.user.name).findViewById(R.id.description_button_drasalor).performClick();
        SuggestionActivity calendar = device.follow(SuggestionActivity.class);
        final TextView day = (TextView) calendar.findViewById(R.id.suggestion_calendar_day);
        Harness.waitForText(day, "Today");
        final GridView grid = (GridView) calendar.findViewById(R.id.qualified_calendar_day_entry_gridview);
        // Today's midnight slot is expected grey.
        assertEquals(GREY, slot(grid, "12 AM").getCurrentTextColor());

        // Two Next clicks move from Today to the day after tomorrow, which is shown as a date
        // instead of a word.
        Harness.withText(calendar.getWindow().getDecorView(), "Next").performClick();
        Harness.withText(calendar.getWindow().getDecorView(), "Next").performClick();
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DATE, 1);
        // Tomorrow is built at exactly 10:00:00.000 local time, because invitation compares
        // suggestedAt with this value using ==.
        tomorrow.set(Calendar.HOUR_OF_DAY, 10);
        tomorrow.set(Calendar.MINUTE, 0);
        tomorrow.set(Calendar.SECOND, 0);
        tomorrow.set(Calendar.MILLISECOND, 0);
        Calendar afterTomorrow = (Calendar) tomorrow.clone();
        afterTomorrow.add(Calendar.DATE, 1);
        // Only today and tomorrow get words; other days use the "d MMM y" English date format.
        assertEquals(new SimpleDateFormat("d MMM y", Locale.ENGLISH).format(afterTomorrow.getTime()), day.getText().toString());
        Harness.withText(calendar.getWindow().getDecorView(), "Previous").performClick();
        Harness.idle(); // the grid lays out the day's slots on the next frame
        assertEquals("Tomorrow", day.getText().toString());
        assertEquals(RED, slot(grid, "09 AM").getCurrentTextColor());
        assertEquals(GREEN, slot(grid, "10 AM").getCurrentTextColor());
        assertEquals(GREEN, slot(grid, "11 AM").getCurrentTextColor());
        assertEquals(RED, slot(grid, "12 PM").getCurrentTextColor());

        slot(grid, "10 AM").performClick();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        // The dialog names the partner, tomorrow's date in the same format, and the slot time
        // written as 10:00 AM.
        assertEquals("Do you want to invite " + bob.user.name + " for a language learning tandem on "
                + new SimpleDateFormat("d MMM y", Locale.ENGLISH).format(tomorrow.getTime()) + " at 10:00 AM ?",
                shadowOf(ask).getMessage().toString());
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        final long at = tomorrow.getTimeInMillis();
        // The suggestion is created asynchronously after confirming, so the test polls the store
        // for it.
        Harness.waitFor("the invitation", new Callable<Boolean>() {
            public Boolean call() {
                return invitation(bob, at) != null;
            }
        });
        Store.Suggestion created = invitation(bob, at);
        assertEquals(me.user.userId, created.requester);
        assertFalse(created.isInstant);
        // Once invited, the 10 AM slot is expected to turn purple.
        Harness.waitFor("the slot marked as invited", new Callable<Boolean>() {
            public Boolean call() {
                return slot(grid, "10 AM").getCurrentTextColor() == PURPLE;
            }
        });
    }

    private static Store.Suggestion invitation(Account to, long at) {
        synchronized (Harness.store) {
            for (Store.Suggestion s : Harness.store.suggestions) {
                // The match needs both the requested user and the exact millisecond, so another
                // invitation to Bob at a different time is not found.
                if (s.requested == to.user.userId && s.suggestedAt == at) {
                    return s;
                }
            }
            return null;
        }
    }

    private static TextView slot(GridView grid, String hour) {
        // The slot is found by its hour label, such as "10 AM", and cast to the TextView that
        // carries the colour.
        return (TextView) Harness.withText(grid, hour);
    }
}
