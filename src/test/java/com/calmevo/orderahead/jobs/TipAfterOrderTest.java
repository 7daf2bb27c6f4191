/*
 * Covers tipping after an order. A signed-in user places a pickup order on the test server, opens
 * it from the home strip and opens the tip screen from the status screen's menu. The test checks
 * the preset percentages, validation of a custom amount, the split slider and what the server
 * keeps for each share. It then hands the tip screen's result back to the status screen, whose
 * receipt must show the tip while a second tip is refused. Money values are in cents.
 */
package com.calmevo.orderahead.jobs;

import android.content.Intent;
import android.widget.*;
import com.calmevo.orderahead.*;
import com.google.gson.JsonObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** J15: a tip after the order, by percentage or custom amount, split with the store, kept by the server and shown on the order. */
@RunWith(RobolectricTestRunner.class)
public class TipAfterOrderTest {
    @Test
    public void percentagesCustomAmountSplitAndSubmit() throws Exception {
        TestHost.startServer();
        OrderFlows.signIn();
        JsonObject placed = OrderFlows.placePickup(30, "11:2", "14:1");
        // The order total is read in cents from the server's reply and is the base for every
        // expected tip below.
        int total = placed.get("total").getAsInt();
        OrderInformationActivity status = OrderFlows.openFromHomeStrip();

        // clickMenuItem returns whether the activity handled the item, so this also checks that
        // the Tip item is offered.
        assertTrue(shadowOf(status).clickMenuItem(R.id.tip));
        Intent open = shadowOf(status).getNextStartedActivity();
        TipActivity tip = TestHost.launch(open);
        // The form appears only after loading, so the test waits for the percentage view before
        // reading any field.
        TestHost.waitFor("the tip form", () -> tip.findViewById(R.id.tip_percentage) != null);
        EditText amount = (EditText) tip.findViewById(R.id.tip_amount);
        int[] ids = {R.id.tip_ten_percent, R.id.tip_fifteen_percent, R.id.tip_twenty_percent, R.id.tip_twenty_five_percent};
        double[] shares = {.10, .15, .20, .25};
        for (int i = 0; i < ids.length; i++) {
            tip.findViewById(ids[i]).performClick();
            // Expected text is cents times the share, cut to whole cents by the int cast, then
            // shown as dollars with two decimals; a 1234 cent total at 15% gives 185.1, cut to
            // 185, shown as 1.85.
            assertEquals(String.format(java.util.Locale.US, "%.2f", (int) (total * shares[i]) / 100.0), amount.getText().toString());
        }

        tip.findViewById(R.id.tip_custom).performClick();
        amount.setText(".");
        // A lone point is no amount, so the submit button stays disabled.
        assertFalse(tip.findViewById(R.id.bottom_button).isEnabled());
        amount.setText("4.35");
        assertTrue(tip.findViewById(R.id.bottom_button).isEnabled());
        // The total line adds the 435 cents of the custom tip to the order total.
        assertTrue(TestHost.screenText(tip).contains("Total $" + String.format(java.util.Locale.US, "%.2f", (total + 435) / 100.0)));
        ((SeekBar) tip.findViewById(R.id.tip_split)).setProgress(15);

        tip.findViewById(R.id.bottom_button).performClick();
        // Sending goes through the server, so the test waits for the screen to finish before
        // reading the toast and result.
        TestHost.waitFor("the tip sent", tip::isFinishing);
        assertEquals("Thanks for the tip!", ShadowToast.getTextOfLatestToast());
        assertEquals(15, shadowOf(tip).getResultCode());
        JsonObject kept = OrderFlows.serverOrder(placed.get("id").getAsString()).getAsJsonObject("tip");
        // The server splits the 435 cents into two shares that add back to the whole: 326 + 109.
        assertEquals(326, kept.get("store_amount").getAsInt());
        assertEquals(109, kept.get("orderahead_amount").getAsInt());

        // Hand-launched activities get no results from Robolectric, so the tip screen's result is
        // delivered to the status screen by hand, with the same intent that opened it.
        shadowOf(status).receiveResult(open, 15, shadowOf(tip).getResultIntent());
        OrderFlows.pass(1);
        // The receipt list sits in the pager page tagged order-adapter-view-1.
        String rows = OrderFlows.rows((ListView) status.findViewById(R.id.view_pager).findViewWithTag("order-adapter-view-1")
                .findViewById(R.id.past_order_receipt));
        assertTrue(rows, rows.contains("|Tip\n$4.35\n|"));
        // Earlier toasts are cleared, so the toast read next can only come from the second tip
        // attempt.
        ShadowToast.reset();
        assertTrue(shadowOf(status).clickMenuItem(R.id.tip));
        assertEquals(status.getString(R.string.order_information_tip_already_given), ShadowToast.getTextOfLatestToast());
    }
}
