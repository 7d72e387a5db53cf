/*
 * Opens a partner's UserpageActivity from the main screen's grids and checks what it shows and
 * where its buttons lead. The first test comes from the matches grid: the page hides blocking, and
 * its contact buttons start SuggestionActivity or ChatActivity for the partner's profile ID. The
 * second test comes from the Buddies grid. There each block or unblock is stored in the backend
 * and the page is started again with the opposite state. assertPage checks the block label and the
 * three contact buttons together.
 */
package it.drasalor.androidapp.jobs;

import static it.drasalor.androidapp.Harness.awaitToast;
import static it.drasalor.androidapp.Harness.opened;
import static it.drasalor.androidapp.Harness.unique;
import static it.drasalor.androidapp.Harness.withText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;

import it.drasalor.androidapp.Harness;
import it.drasalor.androidapp.R;
import it.drasalor.androidapp.view.activity.ChatActivity;
import it.drasalor.androidapp.view.activity.FullscreenActivity;
import it.drasalor.androidapp.view.activity.SuggestionActivity;
import it.drasalor.androidapp.view.activity.UserpageActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J11 and J12: a partner's page, opened from the main screen's grids; block and unblock there. */
@RunWith(RobolectricTestRunner.class)
public class UserPageTest {

    @Rule
    public final Harness device = new Harness();

    @Test
    public void partnersPageShowsTheProfileAndItsButtonsOpenChatAndInvitations() throws Exception {
        Harness.Account me = Harness.Account.complete(unique("Visitor"), 8, 5);
        Harness.Account partner = Harness.Account.complete(unique("Aaapartner"), 5, 8);
        // The description is sent through the API with '+' for spaces, and the page must show
        // "Happy to talk".
        partner.call("updateDescription&description=Happy+to+talk");
        Activity main = device.startSignedIn(me, FullscreenActivity.class);
        // The partner's row in the matches grid, whose image opens the page.
        View row = Harness.row((GridView) main.findViewById(R.id.matchesListView), partner.user.name);
        row.findViewById(R.id.description_user_image).performClick();
        UserpageActivity page = device.follow(UserpageActivity.class);

        String shown = Harness.texts(page.getWindow().getDecorView());
        for (String text : new String[]{partner.user.name, "Germany", "1990", "Spanish", "Chinese", "Happy to talk"}) {
            // The trailing newline makes each value match a whole line of the page's text.
            assertTrue(shown, shown.contains(text + "\n"));
        }
        // Opened from matches, the page hides the block button entirely.
        assertEquals(View.GONE, page.findViewById(R.id.profile_user_button_block).getVisibility());
        int id = partner.user.profileId;
        // Both invitation buttons open SuggestionActivity for the partner's profile ID. Only the
        // instant call sets ShowDialer.
        Intent invite = opened(page.findViewById(R.id.profile_user_button_drasalor), SuggestionActivity.class);
        assertEquals(id, invite.getIntExtra("partnerId", 0));
        assertFalse(invite.getBooleanExtra("ShowDialer", false));
        Intent call = opened(page.findViewById(R.id.profile_user_button_instant_call), SuggestionActivity.class);
        assertEquals(id, call.getIntExtra("partnerId", 0));
        assertTrue(call.getBooleanExtra("ShowDialer", false));
        // The invitation buttons leave the page open, while chat closes it.
        assertFalse(page.isFinishing());
        assertEquals(id, opened(page.findViewById(R.id.profile_user_button_chat), ChatActivity.class).getIntExtra("partnerId", 0));
        assertTrue("the page closes for the chat", page.isFinishing());
    }

    @Test
    public void blockAndUnblockChangeTheRelationAndRebuildThePage() throws Exception {
        Harness.Account me = Harness.Account.complete(unique("Owner"), 1, 2);
        Harness.Account buddy = Harness.Account.complete(unique("Pest"), 3, 4);
        // After this message the buddy is listed on the Buddies tab.
        buddy.call("sendMessage&userTarget=" + me.user.userId + "&text=Hey");
        Activity main = device.startSignedIn(me, FullscreenActivity.class);
        withText(main.getWindow().getDecorView(), "Buddies").performClick();
        View row = Harness.row((GridView) main.findViewById(R.id.matchesByBuddiesListView), buddy.user.name);
        row.findViewById(R.id.description_user_image).performClick();
        UserpageActivity page = device.follow(UserpageActivity.class);
        // Before any block, the label reads BLOCK and the contact buttons are visible.
        assertPage(page, "BLOCK", View.VISIBLE);

        page.findViewById(R.id.profile_user_button_block).performClick();
        awaitToast("blocked user");
        synchronized (Harness.store) {
            // The block is stored as Ann blocking the buddy. The page is then started again with
            // UNBLOCK and the contact buttons invisible.
            assertTrue(Harness.store.isBlocking(me.user.userId, buddy.user.userId));
        }
        page = device.follow(UserpageActivity.class);
        assertPage(page, "UNBLOCK", View.INVISIBLE);

        page.findViewById(R.id.profile_user_button_block).performClick();
        awaitToast("unblocked user");
        synchronized (Harness.store) {
            // After unblocking, there is no block in either direction.
            assertFalse(Harness.store.blockedEither(me.user.userId, buddy.user.userId));
        }
        assertPage(device.follow(UserpageActivity.class), "BLOCK", View.VISIBLE);
    }

    /**
     * Checks the block button's label and that the chat, invitation and instant-call buttons all
     * have the given visibility.
     */
    private static void assertPage(UserpageActivity page, String blockLabel, int contacts) {
        assertEquals(blockLabel, ((Button) page.findViewById(R.id.profile_user_button_block)).getText().toString());
        for (int button : new int[]{R.id.profile_user_button_chat, R.id.profile_user_button_drasalor,
                R.id.profile_user_button_instant_call}) {
            assertEquals(contacts, page.findViewById(button).getVisibility());
        }
    }
}
