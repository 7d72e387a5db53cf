package it.drasalor.androidapp;

import android.app.Activity;

import it.drasalor.androidapp.view.activity.LoginActivity;
import it.drasalor.androidapp.view.activity.RegistrationActivity;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start (README): the app from SplashActivity, with the backend replacement running, a new
 * user signing in through its login page; prints each screen reached. Not part of the test run:
 * mvn -B test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        Harness device = new Harness();
        System.out.println("backend replacement on 127.0.0.1:" + Harness.server.getPort());
        print(device.start());
        LoginActivity login = device.follow(LoginActivity.class);
        print(login);
        device.signInThroughLoginPage(login, "Newcomer");
        final RegistrationActivity registration = device.follow(RegistrationActivity.class);
        Harness.waitFor("the sign-up form", new Callable<Boolean>() {
            public Boolean call() {
                return Harness.texts(registration.getWindow().getDecorView()).length() > 0;
            }
        });
        print(registration);
        device.finishAll();
    }

    private static void print(Activity activity) {
        System.out.println("== " + activity.getClass().getSimpleName());
        System.out.print(Harness.texts(activity.getWindow().getDecorView()));
    }
}
