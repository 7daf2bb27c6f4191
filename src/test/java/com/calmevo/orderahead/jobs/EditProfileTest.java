/*
 * Drives the account page against the stub server. In the first test a signed-in user edits each
 * profile row through its dialog, then signs in again with the new e-mail and password. In the
 * second, a user whose seed has an empty first name is led through the profile and add-card
 * screens before the page lists the account. edit opens a row's dialog, fills its fields and
 * presses the positive button; saved waits for the result. Both helpers read the account field, so
 * each test sets it before calling them.
 */
package com.calmevo.orderahead.jobs;

import android.widget.*;

import com.calmevo.orderahead.*;
import com.calmevo.orderahead.app.AppServices;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import static android.content.DialogInterface.BUTTON_POSITIVE;
import static com.calmevo.orderahead.jobs.AccountSteps.*;
import static org.junit.Assert.*;

/** J20: the account page edits name, e-mail, phone and password on the server; a first-time account is set up first. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1600dp")
public class EditProfileTest {
    private AccountActivity account;

    /**
     * Fills the fields text_edit1 to text_edit3 in that order, so it takes at most three values,
     * and a fourth would throw. The password row takes current, new and confirmation. The toast is
     * reset before saving so that saved cannot match a toast left by an earlier edit.
     */
    private void edit(String row, String... values) throws Exception {
        clickRow((ListView) account.findViewById(R.id.account_settings_list), row);
        int[] ids = {R.id.text_edit1, R.id.text_edit2, R.id.text_edit3};
        for (int i = 0; i < values.length; i++) {
            type(dialog(), ids[i], values[i]);
        }
        ShadowToast.reset();
        press(BUTTON_POSITIVE);
    }

    private void saved(String shown) throws Exception {
        // Both checks are needed: the toast alone could come before the page redraws, and for the
        // password row the text alone is already on the page.
        TestHost.waitFor("the save", () -> "Account updated".equals(ShadowToast.getTextOfLatestToast()) && text(account).contains(shown));
    }

    @Test
    public void editsGoToTheServerAndShow() throws Exception {
        signIn("alex@example.com", "secret12");
        account = launch(AccountActivity.class);
        for (String shown : new String[]{"Alex Rivera", "alex@example.com", "5555550123", "Visa ending in 4242", "$5.00 available", "Home"}) {
            assertTrue(text(account), text(account).contains(shown));
        }
        edit("Alex Rivera", "Sam", "Lee");
        saved("Sam Lee");
        edit("alex@example.com", "sam@example.com");
        saved("sam@example.com");
        // The phone is typed formatted, but the page shows only its digits, so the check looks for
        // 5555550199.
        edit("5555550123", "(555) 555-0199");
        saved("5555550199");
        edit("Password", "secret12", "newpass9", "newpass9");
        saved("Password");

        // Mistake: a short phone shows the phone error; Try again reopens the editor.
        edit("Phone", "555-01");
        assertTrue(dialogText(), dialogText().contains("Please enter a valid phone number."));
        press(BUTTON_POSITIVE);
        assertTrue(dialogText(), dialogText().contains("Edit phone number"));

        // The server keeps the new values: the new e-mail and password sign in.
        AppServices.getSession().logout();
        logIn("sam@example.com", "newpass9");
        // After a fresh log-in, the session's first name and phone must show what the server
        // saved; joined with a space they read Sam 5555550199.
        assertEquals("Sam 5555550199", AppServices.getSession().getFirstName() + " " + AppServices.getSession().getPhoneNumber());
    }

    @Test
    public void firstTimeAccountIsSetUpFirst() throws Exception {
        // The seed's second user gets an empty first name, which leaves the account to be set up,
        // so tapping a row such as Email leads to the profile screen instead of an editor.
        startServer(seed -> seed.getAsJsonArray("users").get(1).getAsJsonObject().addProperty("first_name", ""));
        logIn("jamie@example.com", "secret34");
        // The controller is kept so that back can return from each started screen to this page.
        ActivityController<AccountActivity> page = Robolectric.buildActivity(AccountActivity.class).setup();
        account = page.get();
        clickRow((ListView) account.findViewById(R.id.account_settings_list), "Email");
        ProfileActivity profile = follow(account);
        type(profile, R.id.profile_first_name, "Jamie");
        type(profile, R.id.profile_phone, "5555550177");
        profile.findViewById(R.id.profile_save_button).performClick();
        back(page, profile);

        // Once the profile is saved the page goes on to the add-card screen; after the card,
        // nothing further is started and the page shows the new name, phone and card.
        AddCardActivity addCard = follow(account);
        fillCard(addCard);
        back(page, addCard);
        assertNull(org.robolectric.Shadows.shadowOf(account).getNextStartedActivity());
        assertTrue(text(account), text(account).contains("Jamie Chen") && text(account).contains("5555550177")
                && text(account).contains("MasterCard ending in 4444"));
    }
}
