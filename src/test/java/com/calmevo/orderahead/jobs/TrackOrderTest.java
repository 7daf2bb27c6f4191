/*
 * Follows two placed pickup orders through the statuses the test server advances. The home
 * screen's strip of current orders is polled, and the status screen refetches its order. So before
 * each wait the test moves the server clock and lets time pass. It also checks the status screen's
 * call and directions buttons, and that the screen closes at once when opened without an order.
 */
package com.calmevo.orderahead.jobs;

import android.content.Intent;
import android.widget.LinearLayout;
import com.calmevo.orderahead.*;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;

import static com.calmevo.orderahead.jobs.OrderFlows.pass;
import static com.calmevo.orderahead.jobs.OrderFlows.text;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** J10: the home strip (polled) and the status screen (re-fetched) follow the statuses the server moves. */
@RunWith(RobolectricTestRunner.class)
public class TrackOrderTest {
    @Test
    public void stripAndStatusScreenFollowTheServer() throws Exception {
        TestHost.startServer();
        OrderFlows.signIn();
        OrderFlows.placePickup(30, "11:2", "12:1");
        OrderFlows.placePickup(45, "14:1");

        StoreListActivity home = TestHost.launch(TestHost.launcherIntent());
        LinearLayout strip = (LinearLayout) home.findViewById(R.id.current_orders_container);
        // Time has to pass before the strip's polling can pick up the placed orders.
        pass(60);
        TestHost.waitFor("two current orders", () -> strip.getChildCount() == 2);
        assertTrue(TestHost.screenText(home).contains("2 CURRENT ORDERS"));
        assertTrue(text(strip.getChildAt(0)).contains("Order placed"));

        // Moving the server clock changes only the first order's status, as the checks on both
        // strip rows show.
        OrderFlows.advanceServerClock(22);
        pass(60);
        TestHost.waitFor("the first order preparing", () -> text(strip.getChildAt(0)).contains("Preparing"));
        assertTrue(text(strip.getChildAt(1)).contains("Order placed"));

        strip.getChildAt(0).performClick();
        // The tapped strip row only queues the status screen's intent, launched here by hand.
        OrderInformationActivity status = TestHost.launch(shadowOf(home).getNextStartedActivity());
        TestHost.waitFor("the status rows", () -> TestHost.screenText(status).contains("Preparing"));
        // The map fragment is added apart from the status rows, so it gets its own wait.
        TestHost.waitFor("the map", () -> status.getSupportFragmentManager().findFragmentById(R.id.map_fragment) != null);

        OrderFlows.advanceServerClock(10);
        pass(10);
        // Only the status screen's own refetch can show this text, since the strip is not on this
        // screen.
        TestHost.waitFor("ready", () -> TestHost.screenText(status).contains("Your order is ready for pickup."));
        status.findViewById(R.id.order_information_call_support).performClick();
        assertEquals("tel:5555550101", shadowOf(status).getNextStartedActivity().getData().toString());
        status.findViewById(R.id.order_information_directions).performClick();
        // Directions start a VIEW intent; only its action is checked, not the target.
        assertEquals(Intent.ACTION_VIEW, shadowOf(status).getNextStartedActivity().getAction());
    }

    @Test
    public void statusScreenWithoutAnOrderCloses() throws Exception {
        TestHost.startServer();
        // With no order in the intent, the screen finishes already during create.
        assertTrue(Robolectric.buildActivity(OrderInformationActivity.class,
                new Intent(TestHost.context(), OrderInformationActivity.class)).create().get().isFinishing());
    }
}
