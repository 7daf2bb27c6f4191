/*
 * Places a pickup order through the stub server, then orders it again from its receipt: once as it
 * was, and once after an item's price is raised on the server. reorder() opens the receipt page,
 * presses Order again, places the order on the checkout screen that opens, and returns the
 * checkout button's text. lastOrder() reads the user's orders from the server, checks how many
 * there are, and returns the first.
 */
package com.calmevo.orderahead.jobs;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.widget.Button;
import com.calmevo.orderahead.*;
import com.google.gson.*;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import java.lang.reflect.Method;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** J14: order again from a receipt fills the bag from the past order and goes through checkout; a changed price shows the notice and goes on. */
@RunWith(RobolectricTestRunner.class)
public class ReorderTest {
    /** Receipt → order again → checkout → order placed; gives the order button's text. */
    static String reorder(OrderInformationActivity info) throws Exception {
        info.findViewById(R.id.order_information_receipt).performClick();
        ViewPager pager = (ViewPager) info.findViewById(R.id.view_pager);
        // The receipt is the pager's second page, tagged with index 1, and it can be found only
        // once the pager has built it.
        TestHost.waitFor("the receipt page", () -> pager.findViewWithTag("order-adapter-view-1") != null);
        Button again = (Button) pager.findViewWithTag("order-adapter-view-1").findViewById(R.id.bottom_button);
        assertEquals("Order again", again.getText().toString());
        again.performClick();
        Intent open = shadowOf(info).getNextStartedActivity();
        assertEquals(CheckoutActivity.class.getName(), open.getComponent().getClassName());
        CheckoutActivity checkout = TestHost.launch(open);
        TestHost.waitFor("the checkout button", () -> TestHost.screenText(checkout).contains("Place Pickup order"));
        String button = ((Button) checkout.findViewById(R.id.bottom_button)).getText().toString();
        checkout.findViewById(R.id.bottom_button).performClick();
        TestHost.waitFor("the order placed", () -> checkout.isFinishing());
        assertEquals(OrderInformationActivity.class.getName(), shadowOf(checkout).getNextStartedActivity().getComponent().getClassName());
        return button;
    }

    static JsonObject lastOrder(int count) throws Exception {
        JsonArray orders = OrderFlows.call("GET", "users/orders", null).getAsJsonArray("data");
        assertEquals(count, orders.size());
        return orders.get(0).getAsJsonObject();
    }

    @Test
    public void orderAgainThenWithAChangedPrice() throws Exception {
        TestHost.startServer();
        OrderFlows.signIn();
        // Two of item 11 and one of item 14, which the bag text later reads as 2x Butter
        // Croissant, 1x Orange Juice.
        OrderFlows.placePickup(30, "11:2", "14:1");

        reorder(OrderFlows.openFromHomeStrip());
        // The first reorder shows no toast because no price has changed.
        assertNull(ShadowToast.getTextOfLatestToast());
        assertEquals("2x Butter Croissant, 1x Orange Juice", lastOrder(2).get("bag_items_text").getAsString());
        assertEquals(1100, lastOrder(2).get("amount").getAsInt());

        // The stub shop's store lookup is private, so it is reached by reflection; the test relies
        // on the returned store being the object the server goes on serving.
        Method store = Class.forName("stubserver.Shop").getDeclaredMethod("store", String.class);
        store.setAccessible(true);
        for (JsonElement item : ((JsonObject) store.invoke(null, "101")).getAsJsonArray("items")) {
            if (item.getAsJsonObject().get("id").getAsInt() == 11) item.getAsJsonObject().addProperty("price", 400);
        }
        ShadowToast.reset();
        String button = reorder(OrderFlows.openFromHomeStrip());
        assertEquals(TestHost.context().getString(R.string.checkout_past_order_price_change), ShadowToast.getTextOfLatestToast());
        // The amount rises from 1100 to 1200, which is 100 across two croissants, so each now
        // counts 50 more, at 400.
        assertEquals(1200, lastOrder(3).get("amount").getAsInt());
        // the credit the first order here used up is no longer counted
        assertEquals(String.format("Place Pickup order: $%.2f total", lastOrder(3).get("stripe_total").getAsInt() / 100.0), button);
    }

    @Test
    public void theReceiptsTipIsSentAsShown() throws Exception {
        TestHost.startServer();
        OrderFlows.signIn();
        // The 434 passed here is the tip the reorder should carry over unchanged as the tip's
        // store_amount.
        OrderFlows.place(101, 30, 434, "11:2", "14:1");
        reorder(OrderFlows.openFromHomeStrip());
        assertEquals(434, lastOrder(2).getAsJsonObject("tip").get("store_amount").getAsInt());
    }
}
