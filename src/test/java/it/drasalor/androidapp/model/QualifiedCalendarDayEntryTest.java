/*
 * Checks the combined quality of a calendar slot for eighteen pairs of quality codes, one from
 * this user and one from the other user.
 */
package it.drasalor.androidapp.model;

import static org.junit.Assert.assertEquals;

import it.drasalor.androidapp.Harness;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** How a slot's colour follows from both users' qualities (0 good, 1 normal, 2 bad, 3 expired, 4 busy, 5 own invitation). */
@RunWith(RobolectricTestRunner.class)
public class QualifiedCalendarDayEntryTest {

    @Rule
    public final Harness device = new Harness();

    @Test
    public void theWorseSideDecidesWithExpiredFirstThenOwnBusyOrInvitedThenThePartnersBusy() {
        // Each row is this user's code, the other user's code, then the expected combined code.
        // Expired on either side wins first. Next comes this side's busy or invitation, then the
        // other side's busy. Otherwise the worse of good, normal and bad decides, and the other
        // side's invitation counts as bad.
        int[][] thisOtherCombined = {
                {0, 3, 3}, {3, 0, 3}, {4, 3, 3}, {5, 3, 3},
                {4, 0, 4}, {5, 4, 5}, {5, 0, 5}, {0, 4, 4}, {2, 4, 4},
                {0, 0, 0}, {1, 0, 1}, {0, 1, 1}, {1, 1, 1},
                {2, 0, 2}, {2, 1, 2}, {0, 2, 2}, {1, 2, 2}, {0, 5, 2},
        };
        for (int[] c : thisOtherCombined) {
            // The message names the pair, so a failing row can be told apart from the others.
            assertEquals("this " + c[0] + ", other " + c[1], c[2],
                    new QualifiedCalendarDayEntry(null, null, c[0], c[1]).getQuality());
        }
    }
}
