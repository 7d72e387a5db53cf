/*
 * Maps Suggestion and Drasalor objects from JSON with keys left out. Optional keys must fall back
 * to defaults. The list parsers must drop entries that lack a required key or carry a partner that
 * cannot be mapped. Mapping a single Drasalor without its suggestion must throw JSONException.
 */
package it.drasalor.androidapp.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import it.drasalor.androidapp.Harness;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The Suggestion and Drasalor mappers with keys missing. */
@RunWith(RobolectricTestRunner.class)
public class SuggestionDrasalorMappingTest {

    @Rule
    public final Harness device = new Harness();

    @Test
    public void optionalKeysMayBeMissingAndEntriesWithoutRequiredOnesAreDropped() throws Exception {
        // This is the smallest set of keys that maps: it has no otherUser and no seen flag.
        JSONObject bare = new JSONObject("{\"id\":7,\"state\":0,\"requestingUserId\":1,\"requestedUserId\":2,"
                + "\"created\":1000,\"suggestedDateTime\":2000}");
        Suggestion invitation = Suggestion.mapJSONObject(bare);
        // A missing otherUser gives null, and a missing seen flag gives false.
        assertNull(invitation.getOtherUser());
        assertFalse(invitation.isSeen());
        assertEquals(2000, invitation.getSuggestedTime());

        // Copies are made through toString, so changing them leaves bare intact for its later use
        // inside call.
        JSONObject withoutTime = new JSONObject(bare.toString());
        withoutTime.remove("suggestedDateTime");
        // An otherUser that has only an id lacks the required profile keys. That suggestion is
        // therefore dropped instead of being kept with a null partner.
        JSONObject withBrokenPartner = new JSONObject(bare.toString()).put("otherUser", new JSONObject("{\"id\":1001}"));
        List<Suggestion> invitations = Suggestion.getSuggestionsFromJSON(new JSONArray()
                .put(withoutTime).put(bare).put(withBrokenPartner));
        // Only bare is kept, which shows that suggestedDateTime is required as well.
        assertEquals(1, invitations.size());
        assertEquals(7, invitations.get(0).getId());

        JSONObject call = new JSONObject().put("id", 3).put("state", 0).put("mediaReference", "room-a").put("created", 1000)
                .put("suggestion", bare);
        JSONObject withoutSuggestion = new JSONObject(call.toString());
        withoutSuggestion.remove("suggestion");
        // Mapping a single call without its invitation throws, whereas the list parser below
        // simply skips such an entry.
        try {
            Drasalor.mapJSONObject(withoutSuggestion);
            fail("a call without its invitation mapped");
        } catch (JSONException expected) {
        }
        // The first entry lacks its suggestion and is dropped; the complete call is kept.
        List<Drasalor> calls = Drasalor.getQuazzelsFromJSON(new JSONArray().put(withoutSuggestion).put(call));
        assertEquals(1, calls.size());
        assertEquals("room-a", calls.get(0).getMediaReference());
    }
}
