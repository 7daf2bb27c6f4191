package com.calmevo.orderahead.jobs;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.ListView;

import com.calmevo.orderahead.AccountActivity;
import com.calmevo.orderahead.AddCardActivity;
import com.calmevo.orderahead.ProfileActivity;
import com.calmevo.orderahead.R;
import com.calmevo.orderahead.TestHost;
import com.calmevo.orderahead.app.AppServices;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;


import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J20: the account page edits name, email, phone and password on the server; a first-time account is set up first. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1600dp")
public class EditProfileTest {
    private AccountActivity account;

    private void edit(String row, int[] ids, String... values) throws Exception {
        AccountSteps.clickRow((ListView) account.findViewById(R.id.account_settings_list), row);
        AlertDialog dialog = AccountSteps.dialog();
        for (int i = 0; i < ids.length; i++) {
            AccountSteps.type(dialog, ids[i], values[i]);
        }
        ShadowToast.reset();
        AccountSteps.press(dialog, DialogInterface.BUTTON_POSITIVE);
    }

    private void waitSaved() throws Exception {
        String saved = account.getString(R.string.account_save_success);
        TestHost.waitFor("the save", () -> saved.equals(ShadowToast.getTextOfLatestToast()));
    }

    private void waitShown(String text) throws Exception {
        waitSaved();
        TestHost.waitFor(text, () -> TestHost.screenText(account).contains(text));
    }

    @Test
    public void editsGoToTheServerAndShow() throws Exception {
        AccountSteps.signIn("alex@example.com", "secret12");
        account = TestHost.launch(new Intent(TestHost.context(), AccountActivity.class));
        String screen = TestHost.screenText(account);
        System.out.println("=== account ===\n" + screen);
        for (String shown : new String[]{"Alex Rivera", "alex@example.com", "5555550123", "Visa ending in 4242", "$5.00 available"}) {
            assertTrue(screen, screen.contains(shown));
        }

        edit("Alex Rivera", new int[]{R.id.text_edit1, R.id.text_edit2}, "Sam", "Lee");
        waitShown("Sam Lee");
        edit("alex@example.com", new int[]{R.id.text_edit1}, "sam@example.com");
        waitShown("sam@example.com");
        edit("5555550123", new int[]{R.id.text_edit1}, "(555) 555-0199");
        waitShown("5555550199");
        edit("Password", new int[]{R.id.text_edit1, R.id.text_edit2, R.id.text_edit3}, "secret12", "newpass9", "newpass9");
        waitSaved();

        // Mistake: a short phone shows the phone error; Try again reopens the editor, nothing is sent.
        edit("Phone", new int[]{R.id.text_edit1}, "555-01");
        AlertDialog error = AccountSteps.dialog();
        assertTrue(AccountSteps.dialogText(error), AccountSteps.dialogText(error).contains(account.getString(R.string.account_phone_error_message)));
        AccountSteps.press(error, DialogInterface.BUTTON_POSITIVE);
        AlertDialog again = AccountSteps.dialog();
        assertTrue(AccountSteps.dialogText(again), AccountSteps.dialogText(again).contains(account.getString(R.string.account_edit_phone)));

        // The server holds the new values: the new e-mail and password sign in.
        AppServices.getSession().logout();
        AccountSteps.logIn("sam@example.com", "newpass9");
        assertEquals("Sam", AppServices.getSession().getFirstName());
        assertEquals("5555550199", AppServices.getSession().getPhoneNumber());
    }

    @Test
    public void firstTimeAccountIsSetUpFirst() throws Exception {
        // A seed whose second user has no name yet and no card.
        AccountSteps.startServer(seed -> seed.getAsJsonArray("users").get(1).getAsJsonObject().addProperty("first_name", ""));
        AccountSteps.logIn("jamie@example.com", "secret34");

        ActivityController<AccountActivity> controller = Robolectric.buildActivity(AccountActivity.class,
                new Intent(TestHost.context(), AccountActivity.class)).setup();
        account = controller.get();
        AccountSteps.clickRow((ListView) account.findViewById(R.id.account_settings_list), "Email");
        Intent toProfile = shadowOf(account).peekNextStartedActivityForResult().intent;
        ProfileActivity profile = AccountSteps.follow(account);
        ((android.widget.EditText) profile.findViewById(R.id.profile_first_name)).setText("Jamie");
        ((android.widget.EditText) profile.findViewById(R.id.profile_phone)).setText("5555550177");
        profile.findViewById(R.id.profile_save_button).performClick();
        TestHost.waitFor("the profile saved", profile::isFinishing);
        assertEquals(4, shadowOf(profile).getResultCode());
        shadowOf(account).receiveResult(toProfile, 4, null);

        Intent toCard = shadowOf(account).peekNextStartedActivityForResult().intent;
        AddCardActivity addCard = AccountSteps.follow(account);
        int[] ids = {R.id.add_card_number, R.id.add_card_expiration_month, R.id.add_card_expiration_year, R.id.add_card_cvc, R.id.add_card_zipcode};
        String[] values = {"5555 5555 5555 4444", "08", "2031", "123", "94110"};
        for (int i = 0; i < ids.length; i++) {
            ((android.widget.EditText) addCard.findViewById(ids[i])).setText(values[i]);
        }
        addCard.findViewById(R.id.add_card_button).performClick();
        TestHost.waitFor("the card saved", addCard::isFinishing);
        assertEquals(4, shadowOf(addCard).getResultCode());
        shadowOf(account).receiveResult(toCard, 4, null);
        controller.pause().resume();
        TestHost.idle();

        assertEquals(null, shadowOf(account).getNextStartedActivity());
        String screen = TestHost.screenText(account);
        assertTrue(screen, screen.contains("Jamie Chen") && screen.contains("5555550177") && screen.contains("MasterCard ending in 4444"));
    }
}
