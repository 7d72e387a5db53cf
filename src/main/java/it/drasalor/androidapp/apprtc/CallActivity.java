package it.drasalor.androidapp.apprtc;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import it.drasalor.androidapp.R;
import it.drasalor.androidapp.controller.service.DrasalorService;
import it.drasalor.androidapp.model.Drasalor;
import it.drasalor.androidapp.model.UserProfile;

/**
 * The call screen. It stands in for the WebRTC call of the AppRTC client: the camera, microphone,
 * peer connection and video renderer, and the room server at BackendService.getAppRtcURL(),
 * cannot be had here and are not rebuilt. The screen takes the same intent as that client (room
 * URL as data, extras under "org.appspot.apprtc."), shows the room and the partner of the current
 * drasalor when the room is that drasalor's, and hangs up on its button.
 */
public class CallActivity extends Activity {

	private static final String EXTRA_ROOMID = "org.appspot.apprtc.ROOMID";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Uri roomUri = getIntent().getData();
		String roomId = getIntent().getStringExtra(EXTRA_ROOMID);

		setContentView(R.layout.activity_call);

		TextView room = (TextView) findViewById(R.id.call_room);
		room.setText(roomUri != null ? "Room " + roomId + "\n" + roomUri : "Room " + roomId);

		UserProfile partner = getPartner(roomId);
		if (partner != null) {
			TextView partnerName = (TextView) findViewById(R.id.call_partner_name);
			partnerName.setText(partner.getName());
			partnerName.setVisibility(View.VISIBLE);
		}

		Button hangUp = (Button) findViewById(R.id.call_hangup);
		hangUp.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	/**
	 * The other user of the current drasalor, but only when the room is that drasalor's (its media
	 * reference is the room id), so the test room never shows a stale partner. Null otherwise.
	 */
	private UserProfile getPartner(String roomId) {
		Drasalor drasalor = DrasalorService.getCurrentDrasalor();
		if (drasalor != null && roomId.equals(drasalor.getMediaReference())
				&& drasalor.getSuggestion() != null) {
			return drasalor.getSuggestion().getOtherUser();
		}
		return null;
	}
}
