/*
 * Checks the account screen's notification switches for pickup reminders, messages and feedback
 * requests. Each toggle is a tap on a row that must show a matching toast. on finds a row by its
 * label among the laid-out children and reads its switch, so the tall screen keeps all three rows
 * laid out. Turning messages off, and later back on, must reach the server's device record.
 * Rebinding must not toggle anything, and a new screen must show the stored states.
 */
package com.calmevo.orderahead.jobs;

import android.view.*;
import android.widget.*;

import com.calmevo.orderahead.*;
import com.calmevo.orderahead.model.AccountManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import static com.calmevo.orderahead.jobs.AccountSteps.*;
import static org.junit.Assert.*;

/** J21: the account screen's notification switches are kept; the messages switch reaches the server's client devices. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1600dp")
public class NotificationSettingsTest {
    private ListView list;

    private boolean on(String row) {
        // Only laid-out children are scanned, and a row matches when its text starts with the
        // label followed by a newline. It fails instead of returning false when no row matches.
        for (int i = 0; i < list.getChildCount(); i++) {
            View child = list.getChildAt(i);
            if (texts(child).startsWith(row + "\n")) {
                return ((CompoundButton) child.findViewById(R.id.compound_button)).isChecked();
            }
        }
        throw new AssertionError("no switch row " + row);
    }

    /**
     * Each tap must show exactly the given toast, which confirms which way the switch went.
     */
    private void toggle(String row, String toast) {
        clickRow(list, row);
        assertEquals(toast, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void switchesAreKeptAndMessagesReachTheServer() throws Exception {
        signIn("alex@example.com", "secret12");
        AccountManager session = com.calmevo.orderahead.app.AppServices.getSession();
        list = (ListView) launch(AccountActivity.class).findViewById(R.id.account_settings_list);
        assertTrue(on("Pickup reminders") && on("Messages") && on("Feedback requests"));
        toggle("Pickup reminders", "Pickup reminders off");
        toggle("Feedback requests", "Feedback requests off");
        toggle("Messages", "Message notifications off");
        TestHost.waitFor("the device off on the server", () -> serverState("devices").contains("\"enabled\":false"));
        // All three stored settings must read off after the toggles.
        assertFalse(session.isNotificationEnabled(0) || session.isNotificationEnabled(2) || session.isNotificationEnabled(3));

        // Mistake: rebinding the rows never toggles them.
        ShadowToast.reset();
        // invalidateViews rebinds every row. Zero toasts afterwards shows the rebinding fired no
        // toggle listener.
        list.invalidateViews();
        TestHost.idle();
        assertEquals(0, ShadowToast.shownToastCount());
        assertFalse(on("Pickup reminders") || session.isNotificationEnabled(0));

        // Kept: the screen opened again shows them off; messages back on reaches the server.
        list = (ListView) launch(AccountActivity.class).findViewById(R.id.account_settings_list);
        assertFalse(on("Pickup reminders") || on("Messages") || on("Feedback requests"));
        toggle("Messages", "Message notifications on");
        TestHost.waitFor("the device on on the server", () -> serverState("devices").contains("\"enabled\":true"));
    }
}
