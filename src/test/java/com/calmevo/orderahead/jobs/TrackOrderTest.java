package com.calmevo.orderahead.jobs;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.widget.LinearLayout;

import com.calmevo.orderahead.OrderInformationActivity;
import com.calmevo.orderahead.R;
import com.calmevo.orderahead.StoreListActivity;
import com.calmevo.orderahead.TestHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J10: the home strip (polled) and the status screen (re-fetched) follow the statuses the server moves. */
@RunWith(RobolectricTestRunner.class)
public class TrackOrderTest {
    static String text(android.view.View v) {
        StringBuilder out = new StringBuilder();
        collect(v, out);
        return out.toString();
    }

    private static void collect(android.view.View v, StringBuilder out) {
        if (v instanceof android.widget.TextView) out.append(((android.widget.TextView) v).getText()).append('\n');
        if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) collect(((android.view.ViewGroup) v).getChildAt(i), out);
        }
    }

    static void pass(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    @Test
    public void stripAndStatusScreenFollowTheServer() throws Exception {
        TestHost.startServer();
        OrderSetup.signIn();
        OrderSetup.placePickup(30, "11:2", "12:1");
        OrderSetup.placePickup(45, "14:1");

        StoreListActivity home = TestHost.launch(TestHost.launcherIntent());
        LinearLayout strip = (LinearLayout) home.findViewById(R.id.current_orders_container);
        pass(60);
        TestHost.waitFor("two current orders", () -> strip.getChildCount() == 2);
        assertTrue(TestHost.screenText(home).contains("2 CURRENT ORDERS"));
        assertTrue(text(strip.getChildAt(0)).contains("Order placed"));

        OrderSetup.advanceServerClock(22);
        pass(60);
        TestHost.waitFor("the first order preparing", () -> text(strip.getChildAt(0)).contains("Preparing"));
        assertTrue(text(strip.getChildAt(1)).contains("Order placed"));

        strip.getChildAt(0).performClick();
        Intent open = shadowOf(home).getNextStartedActivity();
        assertEquals(OrderInformationActivity.class.getName(), open.getComponent().getClassName());
        AppCompatActivity status = TestHost.launch(open);
        TestHost.waitFor("the status rows", () -> TestHost.screenText(status).contains("Preparing"));
        TestHost.waitFor("the map", () -> status.getSupportFragmentManager().findFragmentById(R.id.map_fragment) != null);

        OrderSetup.advanceServerClock(10);
        pass(10);
        TestHost.waitFor("ready", () -> TestHost.screenText(status).contains("Your order is ready for pickup."));

        status.findViewById(R.id.order_information_call_support).performClick();
        assertEquals("tel:5555550101", shadowOf(status).getNextStartedActivity().getData().toString());
        status.findViewById(R.id.order_information_directions).performClick();
        assertEquals(Intent.ACTION_VIEW, shadowOf(status).getNextStartedActivity().getAction());
    }

    @Test
    public void statusScreenWithoutAnOrderCloses() throws Exception {
        TestHost.startServer();
        Activity status = Robolectric.buildActivity(OrderInformationActivity.class,
                new Intent(TestHost.context(), OrderInformationActivity.class)).create().get();
        assertTrue(status.isFinishing());
    }
}
