/*
 * Starts the app and checks where the splash screen leads, depending on the minimum version code
 * the test server reports. With minVersionCode 11 the app must show the force-update screen, whose
 * button opens this package's store page. tearDown puts the value back to 0 because the server is
 * static and shared by later tests.
 */
package it.drasalor.androidapp.jobs;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import it.drasalor.androidapp.Harness;
import it.drasalor.androidapp.R;
import it.drasalor.androidapp.view.activity.ForceUpdateActivity;
import it.drasalor.androidapp.view.activity.LoginActivity;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J01: the start and its force-update check. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Rule
    public final Harness device = new Harness();

    @After
    public void tearDown() {
        Harness.server.minVersionCode = 0;
    }

    @Test
    public void splashLeadsToLoginWhenNoUpdateIsNeeded() {
        device.start();
        device.follow(LoginActivity.class);
    }

    @Test
    public void splashLeadsToForceUpdateWhoseButtonOpensTheStorePage() {
        // 11 has to be above this build's version code for the update screen to appear.
        Harness.server.minVersionCode = 11;
        device.start();
        ForceUpdateActivity update = device.follow(ForceUpdateActivity.class);
        update.findViewById(R.id.force_update_button).performClick();
        Intent store = shadowOf(update).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=it.drasalor.androidapp", store.getDataString());
    }
}
