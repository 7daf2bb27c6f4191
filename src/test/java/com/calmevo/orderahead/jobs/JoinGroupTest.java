package com.calmevo.orderahead.jobs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;

import com.calmevo.orderahead.GroupOrderActivity;
import com.calmevo.orderahead.R;
import com.calmevo.orderahead.StoreListActivity;
import com.calmevo.orderahead.TestHost;
import com.calmevo.orderahead.app.AppServices;
import com.calmevo.orderahead.model.BagGroup;
import com.calmevo.orderahead.model.Group;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J24: the link group/{id} fetches the group and a guest joins it under a name. */
@RunWith(RobolectricTestRunner.class)
public class JoinGroupTest {
    /** The newest shown alert other than previous (progress dialogs and announcements aside). */
    static AlertDialog latestAlert(AlertDialog previous) {
        AlertDialog found = null;
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d instanceof AlertDialog && !(d instanceof ProgressDialog) && d != previous && d.isShowing()) {
                found = (AlertDialog) d;
            }
        }
        return found;
    }

    static AlertDialog waitForDialog(String what, AlertDialog previous) throws Exception {
        TestHost.waitFor(what, () -> latestAlert(previous) != null);
        return latestAlert(previous);
    }

    static String message(AlertDialog d) {
        return String.valueOf(shadowOf(d).getMessage());
    }

    @Test
    public void guestJoinsByLinkAfterABlankName() throws Exception {
        TestHost.startServer();
        Intent link = TestHost.launcherIntent().setAction(Intent.ACTION_VIEW)
                .setData(Uri.parse("http://www.mealpickup.example/group/5001"));
        StoreListActivity home = TestHost.launch(link);

        AlertDialog name = waitForDialog("the name dialog", null);
        assertTrue(message(name), message(name).contains("Sam"));
        name.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AlertDialog error = waitForDialog("the no-name error", name);
        assertEquals(home.getString(R.string.join_group_error_no_name), message(error));
        error.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AlertDialog again = waitForDialog("the name dialog again", error);
        assertTrue(message(again), message(again).contains("Sam"));

        ((EditText) again.findViewById(R.id.text_edit1)).setText("Robin");
        again.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestHost.waitFor("the group screen", () -> {
            Intent next = shadowOf(home).peekNextStartedActivity();
            return next != null && GroupOrderActivity.class.getName().equals(next.getComponent().getClassName());
        });
        assertNotNull(AppServices.getDataStore().getGroup());
        assertEquals("5001", AppServices.getDataStore().getGroup().getId());
        Group onServer = new Group("5001");
        onServer.fetch();
        TestHost.waitFor("Robin's bag in the group", () -> onServer.getBags() != null && onServer.getBags().size() == 2
                && "Robin".equals(BagGroup.readUserName(onServer.getBags().getJsonObject(1))));
    }
}
