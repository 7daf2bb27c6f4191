/*
 * Places orders on a fresh stub server and moves its clock forward with Api.advanceMinutes to
 * check the status list an order reports. Setup restarts the server, sets it to the coming
 * Wednesday at noon and signs in alex. current() reduces an order's statuses to "current/final"
 * and checks there is exactly one of each. Other tests cancel orders and compare the current-order
 * list with the order history.
 */
package stubserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.time.DayOfWeek;

import static org.junit.Assert.*;

/** Orders move through their statuses with the clock; cancel only before sending; current vs past. */
public class OrderStatusTest {
    /**
     * Auth token from the sign-in in start().
     */
    String alex;

    @Before
    public void start() throws Exception {
        Api.start();
        Api.clock(DayOfWeek.WEDNESDAY, 12, 0);
        alex = Api.login("alex@example.com", "secret12");
    }

    @After
    public void stop() {
        StubServer.stop();
    }

    /** A pickup order at the bakery ready in an hour (sent to the kitchen 10 minutes before). */
    String placeInAnHour() throws Exception {
        // Ready one hour after the server's shifted clock, not the real clock.
        String at = "\"is_asap\":false,\"selected_ready_time\":\"" + Api.iso(StubServer.now() + 3600 * 1000L) + "\"";
        return Api.order(alex, "g1", "101", 0, at, Api.line(350, "11", 1, "")).getAsJsonObject("order").get("id").getAsString();
    }

    JsonObject fetch(String id) throws Exception {
        return Api.get("users/orders/current/" + id, alex, "").getAsJsonObject("order");
    }

    /**
     * Returns the types of the current and final statuses joined by "/". It asserts there is
     * exactly one of each, so a list with none or two fails here.
     */
    static String current(JsonObject order) {
        String type = null, fin = null;
        int currents = 0, finals = 0;
        for (JsonElement e : order.getAsJsonArray("statuses")) {
            JsonObject s = e.getAsJsonObject();
            if (s.get("is_current").getAsBoolean()) { type = s.get("type").getAsString(); currents++; }
            if (s.get("is_final").getAsBoolean()) { fin = s.get("type").getAsString(); finals++; }
        }
        assertEquals(1, currents);
        assertEquals(1, finals);
        return type + "/" + fin;
    }

    @Test
    public void pickupOrderFollowsTheClock() throws Exception {
        String id = placeInAnHour();
        // Right after placing, the order is still only placed.
        assertEquals("orderplaced/pickedup", current(fetch(id)));
        // 50 minutes in, 10 before the ready time, the order has been sent.
        Api.advanceMinutes(50);
        assertEquals("sent/pickedup", current(fetch(id)));
        // 52 minutes in, the status has moved from sent to clock.
        Api.advanceMinutes(2);
        assertEquals("clock/pickedup", current(fetch(id)));
        // 61 minutes in, past the ready time, the order asks for feedback, but it is not captured
        // yet.
        Api.advanceMinutes(9);
        JsonObject done = fetch(id);
        assertEquals("feedback/pickedup", current(done));
        assertTrue(done.get("captured_at").isJsonNull());
        // At 121 minutes captured_at is set.
        Api.advanceMinutes(60);
        assertFalse(fetch(id).get("captured_at").isJsonNull());
    }

    @Test
    public void deliveryShowsARunnerOnTheWay() throws Exception {
        JsonObject o = Api.order(alex, "g1", "101", 4, "\"is_asap\":true,\"selected_wait_time\":\"35\",\"delivery_address_id\":\"3001\"",
                Api.line(450, "12", 2, "21:31,33"), Api.line(410, "13", 1, "22:35;23:37")).getAsJsonObject("order");
        // Twenty minutes into a 35-minute delivery, a runner is shown on the way.
        Api.advanceMinutes(20);
        JsonObject onTheWay = fetch(o.get("id").getAsString());
        assertEquals("driver/pickedup", current(onTheWay));
        assertEquals("Car", onTheWay.getAsJsonObject("runner").get("vehicle_name").getAsString());
    }

    @Test
    public void cancelBeforeSendingGivesCreditBack() throws Exception {
        String id = placeInAnHour();
        // The cancel is a POST with no body.
        JsonObject r = Api.call("POST", "users/orders/" + id + "/cancel_order", alex, "", null);
        assertTrue(r.has("success_message"));
        assertEquals("canceled/canceled", current(r.getAsJsonObject("order")));
        // Credit goes back to 500 after the cancel.
        assertEquals(500, Api.get("user", alex, "").getAsJsonObject("user").get("credit_remaining").getAsInt());
    }

    @Test
    public void cancelAfterSendingIsRefused() throws Exception {
        String id = placeInAnHour();
        // 51 minutes is one past the 50-minute send, so cancel gives an error_message.
        Api.advanceMinutes(51);
        assertTrue(Api.call("POST", "users/orders/" + id + "/cancel_order", alex, "", null).has("error_message"));
    }

    @Test
    public void currentOrdersDropCancelledAndCapturedOnes() throws Exception {
        String keep = placeInAnHour();
        // A second guid, ready in two hours, is cancelled right away.
        String cancelled = Api.order(alex, "g2", "101", 0, "\"is_asap\":false,\"selected_ready_time\":\"" + Api.iso(StubServer.now() + 7200 * 1000L) + "\"",
                Api.line(350, "11", 1, "")).getAsJsonObject("order").get("id").getAsString();
        Api.call("POST", "users/orders/" + cancelled + "/cancel_order", alex, "", null);
        // Only the uncancelled order remains current.
        JsonObject now = Api.get("users/orders/current", alex, "");
        assertEquals(1, now.getAsJsonArray("orders").size());
        assertEquals(keep, now.getAsJsonArray("orders").get(0).getAsJsonObject().get("id").getAsString());
        // 121 minutes passes both ready times, so the current list empties while the history still
        // holds both orders.
        Api.advanceMinutes(121);
        assertEquals(0, Api.get("users/orders/current", alex, "").getAsJsonArray("orders").size());
        assertEquals(2, Api.get("users/orders", alex, "&per=10&page=1&shallow=1").getAsJsonArray("data").size());
    }
}
