package it.drasalor.androidapp.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import it.drasalor.androidapp.Harness;
import it.drasalor.androidapp.Harness.Account;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The Suggestion and Drasalor mappers, on the replacement's replies and with keys missing. */
@RunWith(RobolectricTestRunner.class)
public class SuggestionDrasalorMappingTest {

    @Rule
    public final Harness device = new Harness();

    @Test
    public void aCallMapsWithTheOtherParticipantAsSeenByEachSide() throws Exception {
        Account ann = Account.complete(Harness.unique("Ann"), 1, 2);
        Account bea = Account.complete(Harness.unique("Bea"), 2, 1);
        long start = Harness.store.now() + 24 * 3600 * 1000L;
        int suggestionId = ann.call("createSuggestion&idRequestedUser=" + bea.user.userId + "&timeInMillis=" + start
                + "&isInstant=false").getJSONObject(0).getInt("suggestionId");
        int drasalorId = bea.call("acceptSuggestion&suggestionId=" + suggestionId).getJSONObject(0).getInt("drasalorId");

        for (Account[] viewerAndOther : new Account[][]{{ann, bea}, {bea, ann}}) {
            Drasalor call = Drasalor.mapJSONObject(viewerAndOther[0].call("drasalorById&drasalorId=" + drasalorId).getJSONObject(0));
            assertEquals(drasalorId, call.getId());
            assertEquals(Harness.store.drasalor(drasalorId).mediaReference, call.getMediaReference());
            Suggestion invitation = call.getSuggestion();
            assertEquals(suggestionId, invitation.getId());
            assertEquals(1, invitation.getState());
            assertEquals(ann.user.userId, invitation.getRequestingUserId());
            assertEquals(bea.user.userId, invitation.getRequestedUserId());
            assertEquals(start, invitation.getSuggestedTime());
            UserProfile other = invitation.getOtherUser();
            assertEquals(viewerAndOther[1].user.profileId, other.getId());
            assertEquals(viewerAndOther[1].user.userId, other.getUserId());
            assertEquals(viewerAndOther[1].user.name, other.getName());
        }
    }

    @Test
    public void optionalKeysMayBeMissingAndEntriesWithoutRequiredOnesAreDropped() throws Exception {
        JSONObject bare = new JSONObject("{\"id\":7,\"state\":0,\"requestingUserId\":1,\"requestedUserId\":2,"
                + "\"created\":1000,\"suggestedDateTime\":2000}");
        Suggestion invitation = Suggestion.mapJSONObject(bare);
        assertNull(invitation.getOtherUser());
        assertFalse(invitation.isSeen());
        assertEquals(2000, invitation.getSuggestedTime());

        JSONObject withoutTime = new JSONObject(bare.toString());
        withoutTime.remove("suggestedDateTime");
        JSONObject withBrokenPartner = new JSONObject(bare.toString()).put("otherUser", new JSONObject("{\"id\":1001}"));
        List<Suggestion> invitations = Suggestion.getSuggestionsFromJSON(new JSONArray()
                .put(withoutTime).put(bare).put(withBrokenPartner));
        assertEquals(1, invitations.size());
        assertEquals(7, invitations.get(0).getId());

        JSONObject call = new JSONObject().put("id", 3).put("state", 0).put("mediaReference", "room-a").put("created", 1000)
                .put("suggestion", bare);
        JSONObject withoutSuggestion = new JSONObject(call.toString());
        withoutSuggestion.remove("suggestion");
        try {
            Drasalor.mapJSONObject(withoutSuggestion);
            fail("a call without its invitation mapped");
        } catch (JSONException expected) {
        }
        List<Drasalor> calls = Drasalor.getQuazzelsFromJSON(new JSONArray().put(withoutSuggestion).put(call));
        assertEquals(1, calls.size());
        assertEquals("room-a", calls.get(0).getMediaReference());
    }
}
