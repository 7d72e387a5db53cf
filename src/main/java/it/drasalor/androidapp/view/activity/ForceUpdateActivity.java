package it.drasalor.androidapp.view.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import it.drasalor.androidapp.R;

/**
 * Shown instead of the login when the backend says this version is too old. It tells the user to
 * update, and its button opens the app's page in the store.
 */
public class ForceUpdateActivity extends Activity {

	private static final String MARKET_URL = "market://details?id=it.drasalor.androidapp";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_force_update);

		Button updateButton = (Button) findViewById(R.id.force_update_button);
		updateButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(MARKET_URL)));
			}
		});
	}
}
