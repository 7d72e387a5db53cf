/*
 * Parses a dateTimeSelector reply into DateTimeSelector objects. The reply is a JSON array holding
 * one object whose keys are day strings, each mapped to an array of slots. The test checks the
 * number of days, each day's midnight date, the slot count per day, and one slot's two qualities
 * and two local times.
 */
package it.drasalor.androidapp.model;

import static org.junit.Assert.assertEquals;

import it.drasalor.androidapp.Harness;

import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The dateTimeSelector reply: one selector per day key, each slot with both users' local times. */
@RunWith(RobolectricTestRunner.class)
public class DateTimeSelectorTest {

    @Rule
    public final Harness device = new Harness();

    @Test
    public void eachDayKeyGivesItsDateAndSlotsWithTheTimesOfBothUsers() throws Exception {
        // The two date strings have different forms. This user's has seconds and a fraction, while
        // the other user's stops at minutes, and both must still parse to a plain minute-level
        // Date.
        String slot = "{\"thisQuality\":1,\"otherQuality\":2,\"thisDateTime\":{\"date\":\"2030-03-05 10:00:00.000000\"},"
                + "\"otherDateTime\":{\"date\":\"2030-03-05 19:00\"}}";
        List<DateTimeSelector> days = DateTimeSelector.getDateTimeSelectorsFromJSON(new JSONArray(
                "[{\"05 Mar 2030\":[" + slot + "],\"06 Mar 2030\":[" + slot + "," + slot + "]}]"));

        // The order of the parsed days is never asserted, so each day is looked up by its key
        // string.
        Map<String, DateTimeSelector> byKey = new HashMap<String, DateTimeSelector>();
        for (DateTimeSelector day : days) {
            byKey.put(day.getDay(), day);
        }
        assertEquals(2, days.size());
        SimpleDateFormat minutes = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        // SimpleDateFormat without a zone parses in the default time zone, so the expected value
        // is midnight of the key's day in that same zone.
        assertEquals(minutes.parse("2030-03-05 00:00"), byKey.get("05 Mar 2030").getDayDateTime());
        assertEquals(2, byKey.get("06 Mar 2030").getCalendarEntries().size());

        QualifiedCalendarDayEntry entry = byKey.get("05 Mar 2030").getCalendarEntries().get(0);
        assertEquals(1, entry.getThisUserQuality());
        assertEquals(2, entry.getOtherUserQuality());
        assertEquals(minutes.parse("2030-03-05 10:00"), entry.getThisUserDateTime());
        assertEquals(minutes.parse("2030-03-05 19:00"), entry.getOtherUserDateTime());
    }
}
