/*
 * Walks through the drawer's Log in, Account and Sign up screens against the stub server. type
 * fills a field by id; submit presses the authentication button, waits for the screen's answer and
 * returns the dialog text. The local checks for an empty email and a short password show their
 * dialog at once, without submit's wait, while a wrong password brings back the server's refusal.
 * Each screen's result is handed back to home with deliverResult so that the drawer follows the
 * session.
 */
package com.calmevo.orderahead.jobs;

import android.app.Activity;
import android.widget.EditText;

import com.calmevo.orderahead.AccountActivity;
import com.calmevo.orderahead.AuthenticationActivity;
import com.calmevo.orderahead.R;
import com.calmevo.orderahead.TestHost;
import com.calmevo.orderahead.app.AppServices;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J19: sign in, sign out and sign up from the home screen's drawer. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h2000dp")
public class SignInTest {
    private static void type(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    private static String submit(Activity screen) throws Exception {
        BagSteps.click(screen.findViewById(R.id.authentication_button));
        BagSteps.waitForAnswer(screen);
        return BagSteps.dialogText();
    }

    @Test
    public void signsInOutAndUp() throws Exception {
        TestHost.startServer();
        Activity home = BagSteps.home();
        BagSteps.drawerEntry(home, "Log in");
        Activity login = BagSteps.follow(home);
        assertTrue(login instanceof AuthenticationActivity);

        // the mistake: an empty email is refused at once, before any request
        type(login, R.id.authentication_password, "secret12");
        BagSteps.click(login.findViewById(R.id.authentication_button));
        assertTrue(BagSteps.dialogText().contains("Please enter a valid email address."));
        BagSteps.dialogButton("(?i)ok(ay)?");
        type(login, R.id.authentication_email, "alex@example.com");
        // An empty password with a valid email trips the length check instead.
        type(login, R.id.authentication_password, "");
        BagSteps.click(login.findViewById(R.id.authentication_button));
        assertTrue(BagSteps.dialogText().contains("The password is too short."));
        BagSteps.dialogButton("(?i)ok(ay)?");

        type(login, R.id.authentication_password, "wrong-password");
        assertTrue(submit(login).contains("Invalid email or password."));
        BagSteps.dialogButton("(?i)ok(ay)?");
        assertFalse(AppServices.getSession().isLoggedIn());

        type(login, R.id.authentication_password, "secret12");
        submit(login);
        // A successful sign-in ends the screen with result code 4, which is then delivered to the
        // home screen.
        assertEquals(4, shadowOf(login).getResultCode());
        assertTrue(AppServices.getSession().isLoggedIn());
        BagSteps.deliverResult(login, home);

        // sign out from the account screen
        BagSteps.drawerEntry(home, "Account");
        Activity account = BagSteps.follow(home);
        assertTrue(account instanceof AccountActivity);
        shadowOf(account).clickMenuItem(R.id.menu_sign_out);
        TestHost.idle();
        // The confirm button's text is matched loosely by pattern.
        BagSteps.dialogButton("(?i)ok|okay|yes|sign out");
        // Signing out ends the account screen with result code 19, and Log in is looked for in the
        // drawer only after that result reaches home.
        assertEquals(19, shadowOf(account).getResultCode());
        BagSteps.deliverResult(account, home);
        assertFalse(AppServices.getSession().isLoggedIn());
        assertTrue(BagSteps.find(home.findViewById(R.id.left_drawer), "Log in") != null);

        // sign up
        BagSteps.drawerEntry(home, "Sign up");
        Activity signup = BagSteps.follow(home);
        type(signup, R.id.authentication_first_name, "Robin");
        type(signup, R.id.authentication_last_name, "Park");
        type(signup, R.id.authentication_email, "robin@example.com");
        type(signup, R.id.authentication_password, "secret56");
        type(signup, R.id.authentication_confirm_password, "secret56");
        // Sign-up both signs the new user in and stores the first name that was given.
        submit(signup);
        assertTrue(AppServices.getSession().isLoggedIn());
        assertTrue(AppServices.getSession().hasFirstName());
    }
}
