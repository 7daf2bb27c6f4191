/*
 * Signs in, opens the credit screen from the account settings and checks the balance and
 * free-delivery count it shows. It then applies promo codes, shares the referral link by mail and
 * by text, and invites a contact. Contacts is a content provider registered under the contacts
 * authority for this test. It serves one contact's lookup row, or its phone or e-mail rows,
 * depending on the path queried. The credit field is set in the test before the helpers use it,
 * and inviteContact fakes the contact picker's result.
 */
package com.calmevo.orderahead.jobs;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.*;
import android.database.*;
import android.net.Uri;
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
import static org.robolectric.Shadows.shadowOf;

/** J23: balance and free deliveries from the server, promo codes, referral link, invitations to contacts. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1600dp")
public class CreditAndReferralsTest {
    /** The phone's contacts: a friend with a number stored twice in two forms, another number and an e-mail stored twice. */
    public static class Contacts extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }

        @Override
        public Cursor query(Uri uri, String[] p, String selection, String[] args, String order) {
            String path = uri.getPath();
            // A path ending in /7 is the contact lookup that the picker result points at, and it
            // gets lookup and display_name columns; any other path gets data1 and data2 columns.
            MatrixCursor c = new MatrixCursor(path.endsWith("/7") ? new String[]{"lookup", "display_name"} : new String[]{"data1", "data2"});
            // Phone paths return three rows, two of them one number in different forms; other
            // paths return the same address twice, so duplicate dropping is exercised for both
            // kinds.
            Object[][] rows = path.endsWith("/7") ? new Object[][]{{"robin", "Robin Park"}} : path.endsWith("phones")
                    ? new Object[][]{{"555-555-0142", 2}, {"(555) 555-0142", 2}, {"5555550143", 1}} : new Object[][]{{"robin@example.com", 1}, {"robin@example.com", 1}};
            for (Object[] row : rows) {
                c.addRow(row);
            }
            return c;
        }
    }

    /**
     * Assigned once the credit screen opens; rows, promo and inviteContact all read it, so they
     * only work after that assignment.
     */
    private ActivityController<CreditActivity> credit;

    private ListView rows() {
        return (ListView) credit.get().findViewById(R.id.shared_view_group);
    }

    /**
     * Enters the code through the promo row's text dialog and confirms it; the caller waits for
     * the outcome.
     */
    private void promo(String code) throws Exception {
        clickRow(rows(), "Enter a promo code");
        type(dialog(), R.id.text_edit1, code);
        press(BUTTON_POSITIVE);
    }

    /** Picks the friend in the contact picker and taps the entry at the index; gives the entries shown. */
    private int inviteContact(int entry) throws Exception {
        clickRow(rows(), "Invite contacts");
        Intent pick = shadowOf(credit.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // The picker's result is delivered between pause and resume, as it would be while the
        // picker covers the screen.
        credit.pause();
        shadowOf(credit.get()).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://com.android.contacts/data/phones/7")));
        credit.resume();
        AlertDialog choice = dialog();
        // With a null view, performItemClick selects the entry at that position directly.
        choice.getListView().performItemClick(null, entry, entry);
        TestHost.idle();
        return choice.getListView().getAdapter().getCount();
    }

    @Test
    public void creditPromoCodesAndInvitations() throws Exception {
        signIn("alex@example.com", "secret12");
        AccountActivity account = launch(AccountActivity.class);
        clickRow((ListView) account.findViewById(R.id.account_settings_list), "Credit");
        credit = open(account);
        assertTrue(text(credit.get()), text(credit.get()).contains("$5.00") && text(credit.get()).contains("1 free"));

        promo("WELCOME5");
        // Adding WELCOME5's $5.00 to the starting $5.00 gives $10.00.
        TestHost.waitFor("the new balance", () -> text(credit.get()).contains("$10.00"));
        assertEquals("$5.00 of credit was added to your account.", ShadowToast.getTextOfLatestToast());
        promo("FREEDELIVERY");
        TestHost.waitFor("the free deliveries", () -> text(credit.get()).contains("3 free deliveries"));

        // Mistake: an unknown code shows the failure dialog with the server's text.
        promo("NOSUCHCODE");
        TestHost.waitFor("the failure", () -> dialogText().contains("That promo code isn't valid."));
        // The rejected code leaves the balance at $10.00.
        assertTrue(text(credit.get()).contains("$10.00"));

        clickRow(rows(), "Invite by email");
        String mail = shadowOf(credit.get()).getNextStartedActivity().getDataString(); // the link whole, its "?" and "=" encoded
        assertTrue(mail, mail.contains("body=" + Uri.encode(AppServices.getSession().getReferralLink(15))));
        clickRow(rows(), "Invite by text message");
        assertTrue(shadowOf(credit.get()).getNextStartedActivity().getStringExtra("sms_body").contains("/r/alex?m=14"));

        // Contacts: the friend's three entries (duplicates dropped); the chosen number and address reach the server.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        Robolectric.setupContentProvider(Contacts.class, "com.android.contacts");
        // Three entries: the three phone rows hold two distinct numbers, and the two e-mail rows
        // hold one address, so 2 + 1 = 3.
        assertEquals(3, inviteContact(0));
        TestHost.waitFor("the phone invitation", () -> serverState("invitations").contains("555-0142"));
        // Entry 2 is the e-mail address, while entry 0 was the first number.
        inviteContact(2);
        TestHost.waitFor("the e-mail invitation", () -> serverState("invitations").contains("robin@example.com"));
        assertEquals("Invite sent", ShadowToast.getTextOfLatestToast());
    }
}
