/*
 * Drives the list of languages to learn on the settings profile page. It starts an account at five
 * languages and removes one through a confirmation dialog, checking that cancelling keeps it and
 * confirming deletes it. It then adds one through the add row. After each save, the test polls the
 * account's stored list under the Harness.store lock and waits for the saved toast.
 */
package it.drasalor.androidapp.view.adapter;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import it.drasalor.androidapp.Harness;
import it.drasalor.androidapp.Harness.Account;
import it.drasalor.androidapp.R;
import it.drasalor.androidapp.model.UserSettings;
import it.drasalor.androidapp.view.activity.SettingsActivity;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The language lists of the settings profile page: at most five entries, removal asks first. */
@RunWith(RobolectricTestRunner.class)
public class MultiLanguageAdapterTest {

    @Rule
    public final Harness device = new Harness();

    @Test
    public void fiveAtMostAndARemovalIsConfirmedThenSaved() throws Exception {
        final Account eve = Account.complete("LangListEve", 1, 2);
        // The account starts at five languages, ids 2 to 6, which is the cap, so the page must
        // open with the add row hidden.
        eve.call("updateLanguagesToLearn&languagesIds=2,3,4,5,6");
        // The session cookie is stored before launch so the page is loaded as eve.
        UserSettings.setSessionCookie(RuntimeEnvironment.getApplication(), eve.cookie);
        SettingsActivity settings = device.launch(SettingsActivity.class, new Intent());
        final ListView learn = (ListView) settings.findViewById(R.id.settings_profile_languages_learn);
        View addRow = settings.findViewById(R.id.setting_profile_language_learn_add_row);
        // The list fills in later, so the test polls until an adapter exists and holds all five
        // rows.
        Harness.waitFor("five languages to learn", new Callable<Boolean>() {
            public Boolean call() {
                return learn.getAdapter() != null && learn.getAdapter().getCount() == 5;
            }
        });
        assertEquals(View.GONE, addRow.getVisibility());

        // Row 1 holds id 3, named Italian in the dialog. Cancelling the dialog must leave all five
        // rows in place.
        learn.getChildAt(1).findViewById(R.id.language_remove_button).performClick();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Are you sure you want to delete Italian?", shadowOf(ask).getMessage());
        ask.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertEquals(5, learn.getAdapter().getCount());

        learn.getChildAt(1).findViewById(R.id.language_remove_button).performClick();
        // Confirming deletes id 3, so the stored list becomes 2, 4, 5, 6. The add row shows again
        // because the count is now below five.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        awaitLearn(eve, Arrays.asList(2, 4, 5, 6));
        assertEquals(4, learn.getAdapter().getCount());
        assertEquals(View.VISIBLE, addRow.getVisibility());

        // The new row holds the first language not chosen yet, English, and is saved at once.
        ShadowToast.reset();
        // English, id 1, is added at the end of the stored list, bringing the count back to five
        // and hiding the add row.
        addRow.performClick();
        awaitLearn(eve, Arrays.asList(2, 4, 5, 6, 1));
        assertEquals(View.GONE, addRow.getVisibility());
    }

    /**
     * Waits until the stored list equals ids in the same order and the language-saved toast has
     * been shown. The account is read under the Harness.store lock.
     */
    private static void awaitLearn(final Account account, final List<Integer> ids) {
        Harness.waitFor("languages to learn " + ids, new Callable<Boolean>() {
            public Boolean call() {
                synchronized (Harness.store) {
                    return account.user.learn.equals(ids) && ShadowToast.showedToast("Saved language to learn");
                }
            }
        });
    }
}
