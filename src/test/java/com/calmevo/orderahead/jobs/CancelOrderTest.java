/*
 * Signs in, places a pickup order through OrderFlows and opens its status screen from the home
 * strip, then cancels the order from the menu after confirming. The test checks the server's copy
 * of the order for cancelled_at, then cancels again and expects the already-cancelled toast.
 */
package com.calmevo.orderahead.jobs;

import android.content.DialogInterface;
import com.calmevo.orderahead.*;
import com.google.gson.JsonObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.*;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** J11: cancel from the status screen's menu, confirmed; cancelling again shows the already-cancelled notice. */
@RunWith(RobolectricTestRunner.class)
public class CancelOrderTest {
    @Test
    public void cancelConfirmedThenAgain() throws Exception {
        TestHost.startServer();
        OrderFlows.signIn();
        JsonObject order = OrderFlows.placePickup(60, "11:1", "14:2");
        OrderInformationActivity status = OrderFlows.openFromHomeStrip();

        assertTrue(shadowOf(status).clickMenuItem(R.id.cancel_order));
        android.app.AlertDialog confirm = (android.app.AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Cancel this order?", shadowOf(confirm).getMessage().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The reply toast and the updated status text both arrive asynchronously, so each is
        // awaited before the server's copy is read.
        TestHost.waitFor("the cancel reply", () -> "Your order was canceled.".equals(ShadowToast.getTextOfLatestToast()));
        TestHost.waitFor("the cancelled status", () -> TestHost.screenText(status).contains("Your order was canceled."));
        assertTrue(OrderFlows.serverOrder(order.get("id").getAsString()).has("cancelled_at"));

        // Clearing the toasts makes the next assertion see the toast from the second cancel, not
        // the earlier reply.
        ShadowToast.reset();
        assertTrue(shadowOf(status).clickMenuItem(R.id.cancel_order));
        assertEquals(status.getString(R.string.order_information_cancel_already_canceled), ShadowToast.getTextOfLatestToast());
    }
}
