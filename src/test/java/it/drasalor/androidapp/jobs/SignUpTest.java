/*
 * Walks a newcomer through the registration form. Every field is saved to the backend on its own,
 * and a green label marks each save. The test then checks that completing signup opens the main
 * screen. Before that, an earlier user signs in on the same device so that a push registration is
 * already stored. The end of the test checks that this registration moves to the new account.
 * select and uploadPicture drive the spinners and the image picker as a user would, waiting for
 * each save to land.
 */
package it.drasalor.androidapp.jobs;

import static it.drasalor.androidapp.Harness.awaitToast;
import static it.drasalor.androidapp.Harness.unique;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import backend.Store;
import it.drasalor.androidapp.Harness;
import it.drasalor.androidapp.R;
import it.drasalor.androidapp.controller.service.BackendService;
import it.drasalor.androidapp.view.activity.FullscreenActivity;
import it.drasalor.androidapp.view.activity.RegistrationActivity;

import java.util.concurrent.Callable;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** J04: the sign-up form, field by field, then complete signup; with J06's registration again. */
@RunWith(RobolectricTestRunner.class)
public class SignUpTest {

    @Rule
    public final Harness device = new Harness();

    @Test
    public void eachFieldIsSavedThenCompleteSignupLeadsToTheMainScreen() throws Exception {
        // An earlier user of this device registered it for pushes.
        Harness.Account earlier = Harness.Account.complete(unique("Earlier"), 1, 2);
        device.startSignedIn(earlier, FullscreenActivity.class);
        // The push registration ID the earlier user's session stored, which is compared again at
        // the end.
        final String regId = Harness.awaitRegistration(earlier);
        device.finishAll();

        final Harness.Account account = Harness.Account.submitLoginForm(unique("Newcomer"));
        final Store.User user = account.user;
        final RegistrationActivity form = device.startSignedIn(account, RegistrationActivity.class);
        // The form saves the account's email when it starts, and the email label turns green.
        awaitToast("Saved email.");
        assertEquals(user.email, ((EditText) form.findViewById(R.id.registration_email)).getText().toString());
        assertColor(form, R.id.registration_email_label, R.color.drasalor_ci_text_green);

        EditText name = (EditText) form.findViewById(R.id.registration_user_name);
        name.requestFocus();
        // Two characters must give "Username too short" and a red label. IME_ACTION_DONE submits
        // the field.
        name.setText("ab");
        name.onEditorAction(EditorInfo.IME_ACTION_DONE);
        awaitToast("Username too short");
        assertColor(form, R.id.registration_user_name_label, R.color.drasalor_ci_text_red);
        // Adding the user ID keeps the name distinct in the shared store.
        final String chosen = "Linguist" + user.userId;
        name.requestFocus();
        name.setText(chosen);
        name.onEditorAction(EditorInfo.IME_ACTION_DONE);
        awaitToast("Saved username");
        assertColor(form, R.id.registration_user_name_label, R.color.drasalor_ci_text_green);

        select(form, R.id.registration_country, "Italy", R.id.registration_country_label);
        select(form, R.id.registration_year_of_birth, "1990", R.id.registration_year_of_birth_label);
        select(form, R.id.registration_language_teach, "German", R.id.registration_language_teach_label);
        // The complete-signup section stays hidden while the learn language and the picture are
        // still missing.
        assertEquals(View.INVISIBLE, form.findViewById(R.id.registration_complete_signup_section).getVisibility());
        select(form, R.id.registration_language_learn, "English", R.id.registration_language_learn_label);
        synchronized (Harness.store) {
            assertEquals(chosen, user.name);
            // Italy is stored as country 2, German as teach language 2 and English as learn
            // language 1.
            assertEquals(2, user.countryId);
            assertEquals(Integer.valueOf(1990), user.yearOfBirth);
            assertEquals("[2]", user.teach.toString());
            assertEquals("[1]", user.learn.toString());
        }

        form.findViewById(R.id.registration_terms_and_conditions).performClick();
        // The terms link must open a VIEW intent for the backend's terms URL.
        Intent terms = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, terms.getAction());
        assertEquals(BackendService.getTermsAndConditionsURL(), terms.getDataString());

        uploadPicture(form);
        synchronized (Harness.store) {
            assertTrue(Harness.store.profileImages.containsKey(user.profilePic));
        }

        assertEquals(View.VISIBLE, form.findViewById(R.id.registration_complete_signup_section).getVisibility());
        form.findViewById(R.id.registration_complete_signup).performClick();
        device.follow(FullscreenActivity.class);
        synchronized (Harness.store) {
            assertTrue(user.profileComplete);
        }
        // The stored push registration was removed on completion: the main screen registers this
        // device again, now for the new user.
        assertEquals(regId, Harness.awaitRegistration(account));
        synchronized (Harness.store) {
            // The same ID is now the new account's, and the earlier user's devices no longer
            // contain it.
            assertFalse(earlier.user.devices.containsValue(regId));
        }
    }

    /**
     * The label's current text color is how the form reports a field: green when saved and red
     * when refused.
     */
    private static void assertColor(Activity form, int label, int color) {
        assertEquals(form.getResources().getColor(color), ((TextView) form.findViewById(label)).getCurrentTextColor());
    }

    /** Picks the entry shown as the given text, as the user does in the spinner's list. */
    private static void select(final Activity form, int spinnerId, String entry, final int label) {
        Spinner spinner = (Spinner) form.findViewById(spinnerId);
        // position stays -1 when no entry matches, and the last match wins when several match.
        int position = -1;
        for (int i = 0; i < spinner.getCount(); i++) {
            if (spinner.getItemAtPosition(i).toString().equals(entry)) {
                position = i;
            }
        }
        spinner.setSelection(position);
        final int green = form.getResources().getColor(R.color.drasalor_ci_text_green);
        // The label turning green is the sign that the backend saved the selection.
        Harness.waitFor(entry + " saved", new Callable<Boolean>() {
            public Boolean call() {
                return ((TextView) form.findViewById(label)).getCurrentTextColor() == green;
            }
        });
    }

    /** The picture button opens the picker; the picked image comes back as the picker returns it. */
    private static void uploadPicture(RegistrationActivity form) throws Exception {
        // The picked image's intent is built before the click, so it is ready to return as the
        // picker's result.
        Intent picked = new Intent().setData(Harness.pickedImage(form));
        form.findViewById(R.id.registration_change_profile_pic).performClick();
        Intent pick = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        shadowOf(form).receiveResult(pick, Activity.RESULT_OK, picked);
        awaitToast("profile pic has been saved.");
    }
}
