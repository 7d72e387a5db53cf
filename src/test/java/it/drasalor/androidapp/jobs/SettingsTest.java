/*
 * Exercises the profile, notifications and communication pages of SettingsActivity. Each test
 * reaches them through openSettings, which signs an account in and presses Settings on the main
 * screen. Each test then checks the result in the shared backend store under its lock, or waits
 * for the toast the page shows. The profile test also takes the account's session out of the store
 * and puts it back, so that one upload is refused while the session is missing.
 */
package it.drasalor.androidapp.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Switch;

import backend.Store;
import it.drasalor.androidapp.Harness;
import it.drasalor.androidapp.Harness.Account;
import it.drasalor.androidapp.R;
import it.drasalor.androidapp.view.activity.FullscreenActivity;
import it.drasalor.androidapp.view.activity.SettingsActivity;

import java.util.Arrays;
import java.util.concurrent.Callable;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** J26-J28: the three settings pages, opened from the main screen's settings button. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    @Rule
    public final Harness device = new Harness();

    @Test
    public void profilePageSavesPictureFieldsAndLanguages() throws Exception {
        final Account ada = Account.complete("SetProfAda", 1, 2);
        final SettingsActivity settings = openSettings(ada);
        final EditText name = (EditText) settings.findViewById(R.id.settings_profile_name);
        // The name field fills only after the profile has loaded from the backend.
        Harness.waitForText(name, "SetProfAda");

        settings.findViewById(R.id.settings_profile_change_pic).performClick();
        // Change picture must launch ACTION_PICK. Its result is fed back as though the user had
        // picked Harness.pickedImage.
        Intent pick = shadowOf(settings).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        shadowOf(settings).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Harness.pickedImage(settings)));
        // Passes only once the store holds an image under the user's profilePic key and the saved
        // toast has been shown.
        Harness.waitFor("the picture on the backend", new Callable<Boolean>() {
            public Boolean call() {
                synchronized (Harness.store) {
                    return Harness.store.profileImages.containsKey(ada.user.profilePic)
                            && ShadowToast.showedToast("profile pic has been saved.");
                }
            }
        });
        // An upload the backend refuses is not reported saved; a picture without a gallery row is not sent.
        String session = ada.cookie.substring(ada.cookie.indexOf('=') + 1);
        Integer signedIn;
        synchronized (Harness.store) {
            // Without its session the account's next upload is refused. The removed value is kept
            // so the same entry can be put back.
            signedIn = Harness.store.sessions.remove(session);
        }
        // The toast count before the refused upload and the unsent picture. Neither may add a
        // toast.
        int toasts = ShadowToast.shownToastCount();
        settings.findViewById(R.id.settings_profile_change_pic).performClick();
        pick = shadowOf(settings).getNextStartedActivity();
        shadowOf(settings).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Harness.pickedImage(settings)));
        // The latest dialog is taken as the upload's progress dialog, and its closing marks the
        // end of the refused request.
        final Dialog progress = ShadowDialog.getLatestDialog();
        Harness.waitFor("the refused upload", new Callable<Boolean>() {
            public Boolean call() {
                return !progress.isShowing();
            }
        });
        synchronized (Harness.store) {
            Harness.store.sessions.put(session, signedIn);
        }
        settings.findViewById(R.id.settings_profile_change_pic).performClick();
        pick = shadowOf(settings).getNextStartedActivity();
        // A picked URI for image row 8 with no gallery row behind it must not lead to any upload
        // toast.
        shadowOf(settings).receiveResult(pick, Activity.RESULT_OK,
                new Intent().setData(Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "8")));
        assertEquals(toasts, ShadowToast.shownToastCount());

        // The last language to teach cannot go.
        ListView teach = (ListView) settings.findViewById(R.id.settings_profile_languages_teach);
        // Removing the only teach entry must raise the alert. Its positive button closes the alert
        // and leaves the list as it was.
        teach.getChildAt(0).findViewById(R.id.language_remove_button).performClick();
        assertEquals("One entry is required!", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        name.setText("SetProfAdele");
        ((EditText) settings.findViewById(R.id.settings_profile_description)).setText("Likes trains");
        ((Spinner) settings.findViewById(R.id.settings_profile_country)).setSelection(3); // France
        ((Spinner) settings.findViewById(R.id.settings_profile_preferred_time)).setSelection(5); // 8-10
        settings.findViewById(R.id.setting_profile_language_learn_add_row).performClick(); // English, the first not chosen
        // Runs pending work so the added learn row exists before save collects the form.
        Harness.idle();
        settings.findViewById(R.id.settings_profile_save).performClick();

        Harness.awaitToast("Saved profile.");
        synchronized (Harness.store) {
            Store.User u = ada.user;
            assertEquals("SetProfAdele", u.name);
            assertEquals("Likes trains", u.description);
            // Country position 3 is stored as countryId 3, and preferred-time position 5 as the
            // range 8 to 10. Learn keeps its entry 2 and gains 1, English, at the end. Teach keeps
            // only 1.
            assertEquals(3, u.countryId);
            assertEquals(8, u.preferredTimeMin);
            assertEquals(10, u.preferredTimeMax);
            assertEquals(Arrays.asList(2, 1), u.learn);
            assertEquals(Arrays.asList(1), u.teach);
        }
    }

    @Test
    public void notificationsPageSwitchesOffAKindOfPush() throws Exception {
        final Account bea = Account.complete("SetNotiBea", 1, 2);
        SettingsActivity settings = openSettings(bea);
        Harness.withText(settings.getWindow().getDecorView(), "Notifications").performClick();
        View page = settings.findViewById(R.id.settings_notifications_list);
        Harness.waitForText(page, "Message");
        // The page lists exactly these three kinds, in this order, one switch each.
        assertEquals("Message\nSuggestion\nDrasalor\n", Harness.texts(page));

        // The first switch is Message. It starts checked, and one click turns it off.
        Switch messages = (Switch) ((ViewGroup) page).getChildAt(0);
        assertTrue(messages.isChecked());
        messages.performClick();
        Harness.awaitToast("Saved notification Setting");
        synchronized (Harness.store) {
            // Only the message setting's state drops to 0 while suggestion stays 1, so the click
            // saves just its own kind.
            assertEquals(0, bea.user.setting("message").state);
            assertEquals(1, bea.user.setting("suggestion").state);
        }
    }

    @Test
    public void communicationPageSavesTheAddressAndSendsTheConfirmationAgain() throws Exception {
        final Account cem = Account.complete("SetComCem", 1, 2);
        SettingsActivity settings = openSettings(cem);
        Harness.withText(settings.getWindow().getDecorView(), "Communication").performClick();
        EditText email = (EditText) settings.findViewById(R.id.settings_communication_email);
        Harness.waitForText(email, "setcomcem@example.org");
        View save = settings.findViewById(R.id.settings_communication_save_email);

        // An address without '@' must give the error toast and leave the stored email unchanged.
        email.setText("setcomcem-at-example.org");
        save.performClick();
        Harness.awaitToast("Error saving email");
        synchronized (Harness.store) {
            assertEquals("setcomcem@example.org", cem.user.email);
        }

        email.setText("cem.new@example.org");
        save.performClick();
        Harness.awaitToast("Saved email. Please confirm your address by validating the link in your inbox.");
        int mails;
        synchronized (Harness.store) {
            assertEquals("cem.new@example.org", cem.user.email);
            // The mail count is taken before the resend, so the new mail's index is known.
            mails = Harness.store.mails.size();
        }

        View resend = settings.findViewById(R.id.settings_communication_send_confirmation);
        // The resend button must be visible once the new address is saved.
        assertEquals(View.VISIBLE, resend.getVisibility());
        resend.performClick();
        Harness.awaitToast("Sent confirmation mail. Please check your inbox.");
        synchronized (Harness.store) {
            // Exactly one new mail is appended, at index mails, and it is addressed to the new
            // email.
            assertEquals(mails + 1, Harness.store.mails.size());
            assertEquals("cem.new@example.org", Harness.store.mails.get(mails).to);
        }
    }

    /**
     * Signs the account in on the main screen, presses Settings, and returns the SettingsActivity
     * that this starts.
     */
    private SettingsActivity openSettings(Account account) {
        FullscreenActivity main = device.startSignedIn(account, FullscreenActivity.class);
        Harness.withText(main.getWindow().getDecorView(), "Settings").performClick();
        return device.follow(SettingsActivity.class);
    }
}
