/*
 * Checks which backend requests UpdateProfileTask builds when the settings page saves an edited
 * profile. UserProfileService.setUserProfile stores a baseline profile first, and every later
 * requests() call compares its edited profile against that baseline. The test builds the task and
 * reads getURLs() without running it. Both profiles are parsed from JSON by profile(), so they go
 * through the same parser. The expected lists fix the order of requests as well as their content.
 */
package it.drasalor.androidapp.controller.backendtask.profiletasks;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;

import it.drasalor.androidapp.Harness;
import it.drasalor.androidapp.controller.service.BackendService;
import it.drasalor.androidapp.controller.service.UserProfileService;
import it.drasalor.androidapp.model.UserProfile;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The settings page's save: UpdateProfileTask requests only what changed. */
@RunWith(RobolectricTestRunner.class)
public class UpdateProfileTaskTest {

    @Rule
    public final Harness device = new Harness();

    @Test
    public void requestsOnlyWhatDiffersFromTheCachedProfile() throws Exception {
        // The baseline must be cached before any task is built, because each comparison below is
        // made against it.
        UserProfileService.setUserProfile(profile("Ann", "Hi", 1, 8, "2,4", "1"));
        // An identical profile yields an empty list, not a null one.
        assertEquals(new ArrayList<String>(), requests(profile("Ann", "Hi", 1, 8, "2,4", "1")));

        // No country or time chosen is no change; the same languages in another order are.
        UserProfile edited = profile("Ann", "Hello you", 1, 8, "4,2", "1,3");
        // Country and preferred time set to null count as "not chosen" and must produce no
        // request, even though they differ from the cached 1 and 8.
        edited.setCountry(null);
        edited.setPreferredTime(null);
        // Languages come first (learn, then teach), then the description, whose space is sent
        // form-encoded as "+".
        assertEquals(Arrays.asList("updateLanguagesToLearn&languagesIds=4,2", "updateLanguagesToTeach&languagesIds=1,3",
                "updateDescription&description=Hello+you"), requests(edited));

        // setUserProfile is not called again, so this is still compared with Ann/Hi/1/8. Country
        // 1→3 and name Ann→Bob change, and the hours 8..10 become 10..12 because profile() sets
        // the maximum to fromHour + 2.
        assertEquals(Arrays.asList("updateCountry&country=3", "updateUsername&username=Bob", "updatePreferredTime&minHour=10&maxHour=12"),
                requests(profile("Bob", "Hi", 3, 10, "2,4", "1")));
    }

    /**
     * Launched on first use and then reused by every requests() call within one test.
     */
    private Activity activity;

    private Activity activity() {
        if (activity == null) {
            activity = device.launch(Activity.class, new Intent());
        }
        return activity;
    }

    /** The requests the task would send for the edited profile, without the root. */
    private List<String> requests(UserProfile edited) {
        // Cuts the fixed prefix by length without checking it. For example, root +
        // "appcontroller/?action=updateUsername&username=Bob" becomes
        // "updateUsername&username=Bob".
        List<String> out = new ArrayList<String>();
        for (String url : new UpdateProfileTask(activity(), null, edited, null).getURLs()) {
            out.add(url.substring((BackendService.getRootURL() + "appcontroller/?action=").length()));
        }
        return out;
    }

    private static UserProfile profile(String name, String description, int country, int fromHour, String learn, String teach)
            throws Exception {
        // Name and description are pasted into the JSON unescaped, so they must not contain quotes
        // or backslashes. preferredTimeMax is always two hours after preferredTimeMin.
        String json = "{\"id\":1001,\"userId\":1,\"profilePic\":\"a.png\",\"email\":\"\",\"name\":\"" + name
                + "\",\"description\":\"" + description + "\",\"country\":{\"id\":" + country + ",\"name\":\"C\"},"
                + "\"preferredTimeMin\":" + fromHour + ",\"preferredTimeMax\":" + (fromHour + 2)
                + ",\"languagesToLearn\":" + languages(learn) + ",\"languagesToTeach\":" + languages(teach) + "}";
        // The parser takes an array, so the single object is wrapped in one and the first result
        // is returned.
        return UserProfile.getProfilesFromJSON(new JSONArray("[" + json + "]")).get(0);
    }

    /**
     * Turns "2,4" into [{"id":2,"name":"L"},{"id":4,"name":"L"}]. The ids are spliced in raw, so
     * each must be a non-empty number.
     */
    private static String languages(String ids) {
        StringBuilder out = new StringBuilder("[");
        for (String id : ids.split(",")) {
            // The builder holds only "[" (length 1) before the first item, so no comma is written
            // ahead of it.
            out.append(out.length() > 1 ? "," : "").append("{\"id\":").append(id).append(",\"name\":\"L\"}");
        }
        return out.append("]").toString();
    }
}
