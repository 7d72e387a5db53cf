/*
 * Drives the chat screens end to end against the in-process backend: the conversations list, text
 * chat and voice messages. Partners' messages and blocks are sent straight to the backend through
 * Account.call. The test's own account acts through the app's views. Results are read from list
 * texts, row colours, toasts and dialogs, and from Harness.store under its lock. The voice test
 * records every MediaPlayer through a create listener, and hold() stands in for a finger on the
 * record button. hold() writes the file the recorder would have produced, so upload and playback
 * can be checked byte for byte.
 */
package it.drasalor.androidapp.jobs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import backend.Store;
import it.drasalor.androidapp.Harness;
import it.drasalor.androidapp.Harness.Account;
import it.drasalor.androidapp.R;
import it.drasalor.androidapp.controller.service.BackendService;
import it.drasalor.androidapp.view.activity.ChatActivity;
import it.drasalor.androidapp.view.activity.ChatPartnerActivity;
import it.drasalor.androidapp.view.activity.FullscreenActivity;
import it.drasalor.androidapp.view.activity.LoginActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URLEncoder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** J13 conversations, J14 text chat, J15 voice message. */
@RunWith(RobolectricTestRunner.class)
public class ChatTest {

    @Rule
    public final Harness device = new Harness();

    @Test
    public void conversationsShowLastMessagesHighlightUnseenHideBlockedAndOpenTheChat() throws Exception {
        // Mia has three partners. Carl sends her a message and then blocks her, so he must not
        // appear in her conversations.
        Account me = Account.complete(Harness.unique("Mia"), 1, 2);
        Account bob = Account.complete(Harness.unique("Bob"), 2, 1);
        Account dora = Account.complete(Harness.unique("Dora"), 2, 1);
        Account carl = Account.complete(Harness.unique("Carl"), 2, 1);
        send(bob, me, "Hallo Mia");
        send(me, dora, "Ciao Dora");
        send(carl, me, "Spam");
        carl.call("blockUser&targetUserId=" + me.user.userId);

        FullscreenActivity main = device.startSignedIn(me, FullscreenActivity.class);
        // The Buddies tab is opened and awaited until it shows the block, before the conversations
        // are opened.
        Harness.withText(main.getWindow().getDecorView(), "Buddies").performClick();
        Harness.waitForText(main.getWindow().getDecorView(), "YOU ARE BLOCKED");
        main.findViewById(R.id.nav_item_chat).performClick();
        ChatPartnerActivity partners = device.follow(ChatPartnerActivity.class);
        // Dora's name is awaited because her conversation was started by Mia, not received.
        Harness.waitForText(partners.getWindow().getDecorView(), dora.user.name);

        ListView list = (ListView) partners.findViewById(R.id.chatPartnerListView);
        String shown = Harness.texts(list);
        // Each partner row shows that conversation's last message and a relative time, whoever
        // sent it.
        assertTrue(shown, shown.contains("Hallo Mia") && shown.contains("Ciao Dora") && shown.contains("a few moments ago"));
        // A blocking partner's name and messages are both hidden.
        assertFalse(shown, shown.contains(carl.user.name) || shown.contains("Spam"));
        int highlighted = partners.getResources().getColor(R.color.notification_hilighted);
        // Bob's incoming message is unseen, so his row is highlighted. Dora's last message was
        // Mia's own, so hers is not.
        assertEquals(highlighted, background(Harness.row(list, bob.user.name)));
        assertFalse(highlighted == background(Harness.row(list, dora.user.name)));

        ChatActivity chat = tapPartner(partners, bob);
        assertEquals(bob.user.name, ((TextView) chat.findViewById(R.id.chatUserName)).getText().toString());
        // The chat opens on Bob and loads the existing history.
        Harness.waitForText(chat.findViewById(R.id.userListView), "Hallo Mia");
    }

    @Test
    public void textsOfBothSidesShowAndASentTextReachesThePartner() throws Exception {
        final Account me = Account.complete(Harness.unique("Mia"), 1, 2);
        final Account bob = Account.complete(Harness.unique("Bob"), 2, 1);
        send(bob, me, "Hallo Mia");
        ChatActivity chat = openChat(me, bob);
        ListView messages = (ListView) chat.findViewById(R.id.userListView);
        Harness.waitForText(messages, "Hallo Mia");

        EditText field = (EditText) chat.findViewById(R.id.chat_text);
        field.requestFocus();
        shadowOf(chat).setCurrentFocus(field); // Robolectric's getCurrentFocus() reports only what the host sets
        field.setText("Ciao Bob");
        // Sending from the keyboard clears the field at once, before the backend has answered.
        field.onEditorAction(EditorInfo.IME_ACTION_SEND);
        assertEquals("", field.getText().toString());
        Harness.idle();
        // After one idle, the sent text is already in Mia's own list.
        assertTrue(Harness.texts(messages).contains("Ciao Bob"));
        Harness.waitFor("the text at the partner", new Callable<Boolean>() {
            public Boolean call() throws Exception {
                // Bob's view of the message timeline with Mia, from the start (fromId -1), must
                // contain the text.
                return bob.call("timelineEntries&userId=" + me.user.userId + "&typeFilter=message&fromId=-1").toString().contains("Ciao Bob");
            }
        });

        send(bob, me, "Wie geht's?");
        Harness.waitForText(messages, "Wie geht's?");
        String shown = Harness.texts(messages);
        // The first and last index are equal, so "Ciao Bob" appears only once after the next poll.
        // The locally added line and the fetched one must not both show.
        assertEquals(shown, shown.indexOf("Ciao Bob"), shown.lastIndexOf("Ciao Bob"));
        // Partner messages sit on the left and Mia's own on the right, as onLeft tells from the
        // order of each row's children.
        assertTrue(onLeft(Harness.row(messages, "Hallo Mia")));
        assertFalse(onLeft(Harness.row(messages, "Ciao Bob")));
        assertTrue(onLeft(Harness.row(messages, "Wie geht's?")));
    }

    @Test
    public void aChatWhosePartnerIsUnknownGoesBackToTheStart() {
        // No account has this id, so the chat must give up and return to the login screen.
        device.launch(ChatActivity.class, new Intent().putExtra("partnerId", 987654));
        device.follow(LoginActivity.class);
    }

    @Test
    public void aHeldRecordingIsPreviewedSentAndPlayedWhileTooShortOrLongOnesAreRefused() throws Exception {
        final List<MediaPlayer> players = new ArrayList<MediaPlayer>();
        // Collects every MediaPlayer the app creates, so the test can later find the one that
        // plays and count new ones.
        ShadowMediaPlayer.setCreateListener(new ShadowMediaPlayer.CreateListener() {
            public void onCreate(MediaPlayer player, ShadowMediaPlayer shadow) {
                players.add(player);
            }
        });
        Account me = Account.complete(Harness.unique("Mia"), 1, 2);
        final Account bob = Account.complete(Harness.unique("Bob"), 2, 1);
        send(bob, me, "Hallo Mia");
        ChatActivity chat = openChat(me, bob);

        // A hold this short only shows how to record.
        hold(chat, 500);
        assertEquals("Hold to start recording and release to send.", ShadowToast.getTextOfLatestToast());
        // A hold of 301 seconds is refused as too long. Neither refused hold opens the send
        // dialog.
        hold(chat, 301000);
        assertEquals("Your voice message is to long.", ShadowToast.getTextOfLatestToast());
        assertNull(ShadowDialog.getLatestDialog());

        // A three-second hold opens the send dialog. The bytes written for it are kept to compare
        // with the upload.
        byte[] recorded = hold(chat, 3000);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The dialog shows the 3000 ms length as minutes and seconds.
        assertEquals("00:03", ((TextView) dialog.findViewById(R.id.send_voice_message_duration)).getText().toString());
        ImageButton preview = (ImageButton) dialog.findViewById(R.id.send_voice_message_play);
        preview.performClick();
        // Previewing switches the play button to the stop drawable.
        assertEquals(R.drawable.stop_button_background, shadowOf(preview.getDrawable()).getCreatedFromResId());
        dialog.findViewById(R.id.send_message_confirmed).performClick();
        Harness.awaitToast("Your voice message has been send.");

        String reference;
        synchronized (Harness.store) {
            // The voice message is the newest stored message. Its text carries the duration in
            // milliseconds, and voiceFile names the upload.
            Store.Message voice = Harness.store.messages.get(Harness.store.messages.size() - 1);
            assertEquals(bob.user.userId, voice.to);
            assertTrue(voice.text, voice.text.contains("\"duration\":\"3000\""));
            reference = voice.voiceFile;
        }
        // Downloading the file by its reference returns exactly the bytes that hold() wrote.
        assertArrayEquals(recorded, Harness.http("GET", BackendService.getRootURL() + "voice-messages/" + reference, null, null, null));
        // The reference reaches Bob through his timeline.
        assertTrue(bob.call("timelineEntries&userId=" + me.user.userId + "&fromId=-1").toString().contains(reference));

        ListView messages = (ListView) chat.findViewById(R.id.userListView);
        Harness.media(BackendService.getRootURL() + "voice-messages/" + reference);
        Harness.row(messages, "00:03");
        // Counts players before rebinding, so a new player on rebind would raise the count.
        int created = players.size();
        ((BaseAdapter) messages.getAdapter()).notifyDataSetChanged();
        Harness.idle();
        assertEquals("a row bound again keeps its player", created, players.size());
        ImageButton play = (ImageButton) Harness.row(messages, "00:03").findViewById(R.id.voice_message_play_button);
        play.performClick();
        assertEquals(R.drawable.stop_button_background, shadowOf(play.getDrawable()).getCreatedFromResId());
        MediaPlayer playing = null;
        for (MediaPlayer p : players) {
            // If more than one player is started, the last one found is kept.
            if (shadowOf(p).getState() == ShadowMediaPlayer.State.STARTED) {
                playing = p;
            }
        }
        // After 2100 ms on the main looper, playback is expected to have ended: the button is back
        // to play and the player released.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        assertEquals(R.drawable.play_button_background, shadowOf(play.getDrawable()).getCreatedFromResId());
        assertEquals("a played voice message releases its player", ShadowMediaPlayer.State.END, shadowOf(playing).getState());
    }

    // ---------------------------------------------------------------- helpers

    /**
     * A finger holds the record button for the given time. MediaRecorder is shadowed, so the host
     * writes the file the device would have recorded, with its length known to MediaPlayer.
     */
    private static byte[] hold(ChatActivity chat, long millis) throws Exception {
        // The fixed path the app records to, on the shadowed external storage.
        File file = new File(Environment.getExternalStorageDirectory(), "drasalor_voice_message.mp3");
        file.getParentFile().mkdirs();
        byte[] audio = ("AAC audio of " + millis + " ms").getBytes("UTF-8");
        FileOutputStream out = new FileOutputStream(file);
        out.write(audio);
        out.close();
        // MediaPlayer learns the file's length from this registration, which is how the app can
        // measure the recording.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getAbsolutePath()), new ShadowMediaPlayer.MediaInfo((int) millis, 0));

        View button = chat.findViewById(R.id.chat_voice_record);
        // The down event is sent, then the main looper is advanced by the hold time, then the up
        // event is sent at the later clock time. This makes the measured hold equal millis.
        long down = SystemClock.uptimeMillis();
        button.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 0, 0, 0));
        // The recording area shows while the finger is down and hides again on release.
        assertEquals(View.VISIBLE, chat.findViewById(R.id.chat_record_voice_area).getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        button.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 0, 0, 0));
        assertEquals(View.GONE, chat.findViewById(R.id.chat_record_voice_area).getVisibility());
        return audio;
    }

    /** Starts the app signed in, opens the conversations from the main screen and taps the partner. */
    private ChatActivity openChat(Account me, Account partner) {
        FullscreenActivity main = device.startSignedIn(me, FullscreenActivity.class);
        main.findViewById(R.id.nav_item_chat).performClick();
        ChatPartnerActivity partners = device.follow(ChatPartnerActivity.class);
        Harness.waitForText(partners.getWindow().getDecorView(), partner.user.name);
        return tapPartner(partners, partner);
    }

    private ChatActivity tapPartner(ChatPartnerActivity partners, Account partner) {
        ListView list = (ListView) partners.findViewById(R.id.chatPartnerListView);
        View partnerRow = Harness.row(list, partner.user.name);
        // The click goes through the list with the row's real position, as a tap on it would.
        list.performItemClick(partnerRow, list.getPositionForView(partnerRow), 0);
        return device.follow(ChatActivity.class);
    }

    /** A partner's bubble has the avatar first (chat_line_left), one's own has it last. */
    private static boolean onLeft(View row) {
        // True when the row's first child is the avatar image.
        return ((ViewGroup) row).getChildAt(0) instanceof ImageView;
    }

    private static void send(Account from, Account to, String text) throws Exception {
        // The text is URL-encoded because it is sent as a query parameter; the apostrophe in "Wie
        // geht's?" is one such case.
        from.call("sendMessage&userTarget=" + to.user.userId + "&text=" + URLEncoder.encode(text, "UTF-8"));
    }

    private static int background(View view) {
        // Rows are expected to have a plain colour background; any other drawable would fail the
        // cast.
        return ((ColorDrawable) view.getBackground()).getColor();
    }
}
