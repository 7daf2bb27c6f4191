package com.calmevo.orderahead.jobs;

import android.content.Intent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ListView;

import com.calmevo.orderahead.AccountActivity;
import com.calmevo.orderahead.R;
import com.calmevo.orderahead.TestHost;
import com.calmevo.orderahead.app.AppServices;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.Map;

import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** J21: the account screen's notification switches are kept; the messages switch reaches the server's client devices. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1600dp")
public class NotificationSettingsTest {
    private ListView list;

    private CompoundButton switchOf(String row) {
        for (int i = 0; i < list.getChildCount(); i++) {
            View child = list.getChildAt(i);
            if (AccountSteps.texts(child).startsWith(row + "\n")) {
                return (CompoundButton) child.findViewById(R.id.compound_button);
            }
        }
        throw new AssertionError("no switch row " + row);
    }

    private ListView open() {
        ActivityController<AccountActivity> controller = Robolectric.buildActivity(AccountActivity.class,
                new Intent(TestHost.context(), AccountActivity.class)).setup();
        TestHost.idle();
        list = (ListView) controller.get().findViewById(R.id.account_settings_list);
        return list;
    }

    @SuppressWarnings("unchecked")
    private static Boolean serverDeviceEnabled() throws Exception {
        Field devices = StubServer.class.getDeclaredField("devices");
        devices.setAccessible(true);
        synchronized (StubServer.class) {
            for (JsonObject device : ((Map<String, JsonObject>) devices.get(null)).values()) {
                if (device.has("enabled")) {
                    return device.get("enabled").getAsBoolean();
                }
            }
        }
        return null;
    }

    @Test
    public void switchesAreKeptAndMessagesReachTheServer() throws Exception {
        AccountSteps.signIn("alex@example.com", "secret12");
        open();
        assertTrue(switchOf("Pickup reminders").isChecked() && switchOf("Messages").isChecked() && switchOf("Feedback requests").isChecked());

        AccountSteps.clickRow(list, "Pickup reminders");
        assertEquals("Pickup reminders off", ShadowToast.getTextOfLatestToast());
        AccountSteps.clickRow(list, "Feedback requests");
        assertEquals("Feedback requests off", ShadowToast.getTextOfLatestToast());
        AccountSteps.clickRow(list, "Messages");
        assertEquals("Message notifications off", ShadowToast.getTextOfLatestToast());
        TestHost.waitFor("the device switched off on the server", () -> Boolean.FALSE.equals(serverDeviceEnabled()));
        assertFalse(AppServices.getSession().isNotificationEnabled(0) || AppServices.getSession().isNotificationEnabled(2)
                || AppServices.getSession().isNotificationEnabled(3));

        // Mistake: rebinding the rows never toggles them.
        ShadowToast.reset();
        list.invalidateViews();
        TestHost.idle();
        assertEquals(0, ShadowToast.shownToastCount());
        assertFalse(AppServices.getSession().isNotificationEnabled(0));

        // Kept: the screen opened again shows them off; messages back on reaches the server.
        open();
        assertFalse(switchOf("Pickup reminders").isChecked() || switchOf("Messages").isChecked() || switchOf("Feedback requests").isChecked());
        AccountSteps.clickRow(list, "Messages");
        TestHost.waitFor("the device switched on on the server", () -> Boolean.TRUE.equals(serverDeviceEnabled()));
        assertTrue(AppServices.getSession().isNotificationEnabled(2) && !AppServices.getSession().isNotificationEnabled(0));
    }
}
