package com.calmevo.orderahead.jobs;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.widget.ListView;

import com.calmevo.orderahead.AccountActivity;
import com.calmevo.orderahead.CreditActivity;
import com.calmevo.orderahead.R;
import com.calmevo.orderahead.TestHost;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J23: balance and free deliveries from the server, promo codes, invitations to contacts. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1600dp")
public class CreditAndReferralsTest {
    /** The phone's contacts: one friend with two numbers (one twice, formatted differently) and an e-mail address (twice). */
    public static class Contacts extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] p, String selection, String[] args, String order) {
            MatrixCursor cursor;
            if (uri.getPath().equals("/data/phones/7")) {
                cursor = new MatrixCursor(new String[]{"lookup", "display_name"});
                cursor.addRow(new Object[]{"robin", "Robin Park"});
            } else if (uri.getPath().equals("/data/phones")) {
                cursor = new MatrixCursor(new String[]{"data1", "data2"});
                cursor.addRow(new Object[]{"555-555-0142", 2});
                cursor.addRow(new Object[]{"(555) 555-0142", 2});
                cursor.addRow(new Object[]{"5555550143", 1});
            } else {
                cursor = new MatrixCursor(new String[]{"data1", "data2"});
                cursor.addRow(new Object[]{"robin@example.com", 1});
                cursor.addRow(new Object[]{"robin@example.com", 1});
            }
            return cursor;
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    private ActivityController<CreditActivity> credit;

    private String shown() {
        return TestHost.screenText(credit.get());
    }

    private ListView rows() {
        return (ListView) credit.get().findViewById(R.id.shared_view_group);
    }

    private void applyPromo(String code) throws Exception {
        ShadowToast.reset();
        AccountSteps.clickRow(rows(), "Enter a promo code");
        AlertDialog dialog = AccountSteps.dialog();
        AccountSteps.type(dialog, R.id.text_edit1, code);
        AccountSteps.press(dialog, DialogInterface.BUTTON_POSITIVE);
    }

    /** Picks the friend in the contact picker and taps the entry at the index. */
    private void inviteContact(int entry, List<String> entries) throws Exception {
        AccountSteps.clickRow(rows(), "Invite contacts");
        Intent pick = shadowOf(credit.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        credit.pause();
        shadowOf(credit.get()).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://com.android.contacts/data/phones/7")));
        credit.resume();
        AlertDialog choice = AccountSteps.dialog();
        entries.clear();
        for (int i = 0; i < choice.getListView().getAdapter().getCount(); i++) {
            entries.add(String.valueOf(choice.getListView().getAdapter().getItem(i)));
        }
        choice.getListView().performItemClick(null, entry, entry);
        TestHost.idle();
    }

    @SuppressWarnings("unchecked")
    private static String serverInvitations() throws Exception {
        Field invitations = StubServer.class.getDeclaredField("invitations");
        invitations.setAccessible(true);
        synchronized (StubServer.class) {
            return String.valueOf(new ArrayList<>((List<JsonObject>) invitations.get(null)));
        }
    }

    @Test
    public void creditPromoCodesAndInvitations() throws Exception {
        AccountSteps.signIn("alex@example.com", "secret12");
        AccountActivity account = TestHost.launch(new Intent(TestHost.context(), AccountActivity.class));
        AccountSteps.clickRow((ListView) account.findViewById(R.id.account_settings_list), "Credit");
        credit = AccountSteps.open(account);
        assertTrue(shown(), shown().contains("$5.00") && shown().contains("1 free"));

        applyPromo("WELCOME5");
        TestHost.waitFor("the new balance", () -> shown().contains("$10.00"));
        assertEquals("$5.00 of credit was added to your account.", ShadowToast.getTextOfLatestToast());
        applyPromo("FREEDELIVERY");
        TestHost.waitFor("the free deliveries", () -> shown().contains("3 free deliveries"));

        // Mistake: an unknown code shows the failure dialog with the server's text.
        applyPromo("NOSUCHCODE");
        TestHost.waitFor("the failure", () -> AccountSteps.dialogText(AccountSteps.dialog()).contains("That promo code isn't valid."));
        assertTrue(shown().contains("$10.00"));

        // Share sheet, e-mail and text message carry the referral link.
        AccountSteps.clickRow(rows(), "Invite by email");
        assertTrue(String.valueOf(shadowOf(credit.get()).getNextStartedActivity().getData()).contains("/r/alex"));
        AccountSteps.clickRow(rows(), "Invite by text message");
        assertTrue(shadowOf(credit.get()).getNextStartedActivity().getStringExtra("sms_body").contains("/r/alex?m=14"));

        // Contacts: after the permission, the friend's entries (duplicates dropped) and the chosen ones reach the server.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        Robolectric.setupContentProvider(Contacts.class, "com.android.contacts");
        List<String> entries = new ArrayList<>();
        inviteContact(0, entries);
        assertEquals(entries.toString(), 3, entries.size());
        TestHost.waitFor("the phone invitation", () -> serverInvitations().contains("555-0142"));
        inviteContact(2, entries);
        TestHost.waitFor("the e-mail invitation", () -> serverInvitations().contains("robin@example.com"));
        assertEquals(credit.get().getString(R.string.invite_success_message), ShadowToast.getTextOfLatestToast());
    }
}
