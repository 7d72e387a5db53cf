/*
 * Maps user profiles, buddies, teachers and languages from JSON and checks several rules. A
 * missing or null optional key must give a fixed default. A list parser must drop only the entries
 * that lack a required key and keep the others. Two language lists compare equal only by id and in
 * the same order. Every JSON text is built from REQUIRED, with keys added or removed for each
 * case.
 */
package it.drasalor.androidapp.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import it.drasalor.androidapp.Harness;
import it.drasalor.androidapp.controller.service.BackendService;

import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The mappers' rules for missing and null keys, and when two language lists are equal. */
@RunWith(RobolectricTestRunner.class)
public class ModelMappingTest {

    @Rule
    public final Harness device = new Harness();

    /**
     * These are the keys a profile must have; removing email makes the list parsers drop the
     * profile. Empty description and email strings are accepted.
     */
    private static final String REQUIRED = "\"id\":1007,\"userId\":7,\"profilePic\":\"p.png\",\"description\":\"\",\"name\":\"Ann\",\"email\":\"\"";

    @Test
    public void profileWithoutOptionalKeysOrWithNullsGetsTheDefaults() throws Exception {
        // Two variants must give the same defaults: one with the keys left out and one with them
        // present but null. The second also gives preferredTimeMin without a max.
        for (String json : new String[]{"{" + REQUIRED + "}", "{" + REQUIRED + ",\"country\":null,\"yearOfBirth\":null,"
                + "\"languagesToTeach\":null,\"languagesToLearn\":null,\"isOnline\":null,\"utcDelta\":null,\"preferredTimeMin\":8}"}) {
            UserProfile p = UserProfile.mapJSONObject(new JSONObject(json));
            // assertSame checks that a missing country maps to the one shared empty Country
            // instance rather than to a fresh object.
            assertSame(Country.getEmptyCountry(), p.getCountry());
            assertEquals("", p.getCountry().getDisplayName());
            // A missing or null year of birth defaults to 1985, not to null.
            assertEquals(Integer.valueOf(1985), p.getYearOfBirth());
            // The two language defaults differ: languages to teach stay null, while languages to
            // learn only have to render as an empty string.
            assertNull(p.getLanguagesToTeach());
            assertEquals("", Language.fromLanguagesToString(p.getLanguagesToLearn()));
            assertFalse(p.getIsOnline());
            assertNull("one bound alone is no preferred time", p.getPreferredTime());
            // The stored file name is returned prefixed with the backend root URL and the
            // profile-images/ path.
            assertEquals(BackendService.getRootURL() + "profile-images/p.png", p.getProfilePic());
        }
        UserProfile full = UserProfile.mapJSONObject(new JSONObject("{" + REQUIRED + ",\"country\":{\"id\":2,\"name\":\"Italy\"},"
                + "\"yearOfBirth\":1990,\"languagesToTeach\":[{\"id\":1,\"name\":\"English\"},{\"id\":2,\"name\":\"German\"}],"
                + "\"isOnline\":true,\"preferredTimeMin\":8,\"preferredTimeMax\":10}"));
        assertEquals("Italy", full.getCountry().getDisplayName());
        assertEquals(Integer.valueOf(1990), full.getYearOfBirth());
        assertEquals("English, German", Language.fromLanguagesToString(full.getLanguagesToTeach()));
        assertTrue(full.getIsOnline());
        // Only when both bounds are present does the profile get a preferred time, holding them as
        // the min and max hours.
        assertEquals(8, full.getPreferredTime().getMinHour());
        assertEquals(10, full.getPreferredTime().getMaxHour());
    }

    @Test
    public void listParsersDropOnlyTheEntriesMissingARequiredKey() throws Exception {
        String profile = "{" + REQUIRED + "}";
        // Removing email from an otherwise valid profile gives a profile that lacks a required
        // key.
        String noEmail = profile.replace(",\"email\":\"\"", "");
        // Of the two profiles, only the one with email is kept. A null array gives an empty list
        // rather than null.
        assertEquals(1, UserProfile.getProfilesFromJSON(new JSONArray("[" + noEmail + "," + profile + "]")).size());
        assertTrue(UserProfile.getProfilesFromJSON(null).isEmpty());

        String flags = "\"buddyValue\":3,\"isBlocked\":true,\"didBlock\":false,\"hasUnseenMessages\":false,"
                + "\"hasUnseenSuggestions\":false,\"hasUnseenQuazzels\":false";
        // Three buddies are given: a full one, one without didBlock, and one whose nested profile
        // lacks email. Only the first is kept, so didBlock is required and a broken nested profile
        // drops the whole buddy.
        List<Buddy> buddies = Buddy.getBuddiesFromJSON(new JSONArray("[{\"userProfile\":" + profile + "," + flags + "},"
                + "{\"userProfile\":" + profile + "," + flags.replace(",\"didBlock\":false", "") + "},"
                + "{\"userProfile\":" + noEmail + "," + flags + "}]"));
        assertEquals(1, buddies.size());
        assertTrue(buddies.get(0).isBlocked());
        assertFalse(buddies.get(0).didBlock());
        assertEquals("Ann", buddies.get(0).getUserProfile().getName());

        // A teacher with an empty teaches array is kept. An empty object and a teacher whose
        // profile lacks email are dropped.
        List<Teacher> teachers = Teacher.getTeachersFromJSON(new JSONArray("[{\"userProfile\":" + profile
                + ",\"teaches\":[]},{},{\"userProfile\":" + noEmail + "}]"));
        assertEquals(1, teachers.size());
        assertEquals(1007, teachers.get(0).getUserProfile().getId());
    }

    @Test
    public void languageListsAreEqualByIdInTheSameOrder() throws Exception {
        List<Language> languages = Language.getLanguagesFromJSON(new JSONArray("[{\"id\":1,\"name\":\"English\"},{\"id\":2,\"name\":\"German\"}]"));
        // The ids match but the names differ, so equality depends on ids alone.
        List<Language> again = Language.getLanguagesFromJSON(new JSONArray("[{\"id\":1,\"name\":\"Englisch\"},{\"id\":2,\"name\":\"Deutsch\"}]"));
        assertTrue(Language.listsEqual(languages, again));
        assertFalse("the order counts", Language.listsEqual(languages, Arrays.asList(again.get(1), again.get(0))));
        // A null list differs from a real list, but two nulls count as equal.
        assertFalse(Language.listsEqual(languages, null));
        assertTrue(Language.listsEqual(null, null));
    }
}
