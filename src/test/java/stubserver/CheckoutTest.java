/*
 * Places orders against a fresh stub server and checks checkout pricing, order minimums, delivery
 * zones, ready times, cart-guid repeats and card rules. Before each test the server is restarted
 * from its seed, its clock is moved to the coming Wednesday at noon, and alex signs in. Orders go
 * through Api.order with timing members built from ASAP35 or ISO ready times derived from
 * StubServer.now(). Refusals are checked through the success flag, the message, or the code from
 * Api.code.
 */
package stubserver;

import com.google.gson.JsonObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.time.DayOfWeek;

import static org.junit.Assert.*;

/** Checkout: pricing as the app computes it (API.md 5.2), limits, zones, ready times, idempotency, payment. */
public class CheckoutTest {
    /**
     * An ASAP order with a 35-minute wait chosen.
     */
    static final String ASAP35 = "\"is_asap\":true,\"selected_wait_time\":\"35\"";
    /**
     * Refers to a saved delivery address by its id.
     */
    static final String HOME = "\"delivery_address_id\":\"3001\"";
    // Bagel with jam (included) and cream cheese (extra): 300 + 50 + 100.
    static final String BAGELS = Api.line(450, "12", 2, "21:31,33");
    // Coffee, large, oat milk: 250 + 100 + 60.
    static final String COFFEE = Api.line(410, "13", 1, "22:35;23:37");
    /**
     * Auth token from the sign-in in start().
     */
    String alex;

    @Before
    public void start() throws Exception {
        // A new server from the seed in each test keeps orders, credit and free deliveries from
        // leaking between tests.
        Api.start();
        // A fixed Wednesday noon makes the hour-based checks below independent of when the tests
        // run.
        Api.clock(DayOfWeek.WEDNESDAY, 12, 0);
        alex = Api.login("alex@example.com", "secret12");
    }

    @After
    public void stop() {
        StubServer.stop();
    }

    static int num(JsonObject o, String k) {
        return o.get(k).getAsInt();
    }

    @Test
    public void pricesOptionsTaxFeesFreeDeliveryCreditAndTip() throws Exception {
        // Type 4 is sent with a delivery address, and the tip adds 200 for the store.
        JsonObject r = Api.order(alex, "g1", "101", 4, ASAP35 + "," + HOME + ",\"tip\":{\"store_amount\":200,\"orderahead_amount\":0}", BAGELS, COFFEE);
        assertTrue(r.get("success").getAsBoolean());
        JsonObject o = r.getAsJsonObject("order");
        // 2 × 450 + 410 = 1310.
        assertEquals(1310, num(o, "amount"));
        assertEquals(107, num(o, "sales_tax"));        // round(2 * (26.625 + 12) + 22.1875 + 8)
        assertEquals(27, num(o, "fee_total"));         // ceil(2% of 1310)
        assertEquals(1494, num(o, "total"));           // 1417 + 27 + 399 + 50 - 399 waived
        // 1494 + the 200 tip = 1694.
        assertEquals(1694, num(o, "user_total"));
        // 500 of credit is applied, leaving 1694 − 500 = 1194 for the card.
        assertEquals(500, num(o, "towards_user_credit"));
        assertEquals(1194, num(o, "stripe_total"));
        JsonObject user = Api.get("user", alex, "").getAsJsonObject("user");
        // Both the credit and the free delivery are used up by this order.
        assertEquals(0, num(user, "credit_remaining"));
        assertEquals(0, num(user, "free_oa_delivery_count"));
    }

    @Test
    public void tierFeeReplacesDeliveryFeeFromThreshold() throws Exception {
        // Sets the free delivery count of the second seeded user to 0 so the delivery fee is not
        // waived.
        StubServer.users.get(1).addProperty("free_oa_delivery_count", 0);
        JsonObject o = Api.order(alex, "g1", "101", 4, ASAP35 + "," + HOME, Api.line(350, "11", 7, ""), Api.line(400, "14", 2, "")).getAsJsonObject("order");
        // 7 × 350 + 2 × 400 = 3250.
        assertEquals(3250, num(o, "amount"));
        assertEquals(217, num(o, "sales_tax"));        // juice is not taxed
        assertEquals("Big order delivery", o.getAsJsonArray("order_preparation_type_fees").get(0).getAsJsonObject().get("name").getAsString());
        // 3250 + 217 tax = 3467, and 65 is 2% of 3250.
        assertEquals(3467 + 65 + 199 + 50, num(o, "total"));
    }

    @Test
    public void changedPriceIsRefused() throws Exception {
        // 300 is sent where the bagel with those options prices at 450, so checkout refuses with
        // code 1003.
        JsonObject r = Api.order(alex, "g1", "101", 0, ASAP35, Api.line(300, "12", 1, "21:31,33"));
        assertFalse(r.get("success").getAsBoolean());
        assertEquals(1003, Api.code(r));
    }

    @Test
    public void optionCountsAreEnforced() throws Exception {
        // A coffee without options fails, and the message names the Size set.
        JsonObject r = Api.order(alex, "g1", "101", 0, ASAP35, Api.line(250, "13", 1, ""));
        assertFalse(r.get("success").getAsBoolean());
        assertTrue(r.get("message").getAsString().contains("Size"));
    }

    @Test
    public void orderMinimumOfTheTypeApplies() throws Exception {
        // A single 350 item is under the $10.00 delivery minimum.
        JsonObject r = Api.order(alex, "g1", "101", 4, ASAP35 + "," + HOME, Api.line(350, "11", 1, ""));
        assertFalse(r.get("success").getAsBoolean());
        assertEquals("The minimum order is $10.00.", r.get("message").getAsString());
    }

    @Test
    public void addressOutsideTheZoneIsRefused() throws Exception {
        // A literal address is sent in place of a saved address id.
        String cliff = "\"delivery_address\":{\"address\":\"77 Cliff Rd\",\"city\":\"Harbor City\",\"state\":\"CA\",\"zip_code\":\"94121\"}";
        JsonObject r = Api.order(alex, "g1", "101", 4, ASAP35 + "," + cliff, BAGELS, COFFEE);
        assertFalse(r.get("success").getAsBoolean());
        assertTrue(r.get("message").getAsString().contains("doesn't deliver"));
    }

    @Test
    public void waitBelowTheMinimumAsksForANewTime() throws Exception {
        // A 30-minute wait is below what this delivery order allows, so checkout answers 1004.
        JsonObject r = Api.order(alex, "g1", "101", 4, "\"is_asap\":true,\"selected_wait_time\":\"30\"," + HOME, BAGELS, COFFEE);
        assertEquals(1004, Api.code(r));
    }

    @Test
    public void scheduledTimeMustBeInsideOpenHours() throws Exception {
        // Ten hours after Wednesday noon is 22:00, which store 102 rejects; one hour later, 13:00,
        // succeeds.
        String late = "\"is_asap\":false,\"selected_ready_time\":\"" + Api.iso(StubServer.now() + 10 * 3600 * 1000L) + "\"";
        assertEquals(1004, Api.code(Api.order(alex, "g1", "102", 0, late, Api.line(1000, "12", 1, ""))));
        String soon = "\"is_asap\":false,\"selected_ready_time\":\"" + Api.iso(StubServer.now() + 3600 * 1000L) + "\"";
        // A second cart guid is used so the first refusal does not bear on this order.
        assertTrue(Api.order(alex, "g2", "102", 0, soon, Api.line(1000, "12", 1, "")).get("success").getAsBoolean());
    }

    @Test
    public void anotherDayNeedsConfirmationOnce() throws Exception {
        String tomorrow = "\"is_asap\":false,\"selected_ready_time\":\"" + Api.iso(StubServer.now() + 24 * 3600 * 1000L) + "\"";
        // A ready time a day ahead is refused once with 1002; the same guid and body then succeed.
        assertEquals(1002, Api.code(Api.order(alex, "g1", "101", 0, tomorrow, BAGELS)));
        assertTrue(Api.order(alex, "g1", "101", 0, tomorrow, BAGELS).get("success").getAsBoolean());
    }

    @Test
    public void repeatedCartGuidReturnsThePlacedOrder() throws Exception {
        JsonObject first = Api.order(alex, "g1", "101", 0, ASAP35, BAGELS).getAsJsonObject("order");
        // Resending a guid that already placed an order gives code 1001 and the same order back.
        JsonObject again = Api.order(alex, "g1", "101", 0, ASAP35, BAGELS);
        assertEquals(1001, Api.code(again));
        assertEquals(first.get("id"), again.getAsJsonObject("order").get("id"));
    }

    @Test
    public void cardNeededOnlyWhenSomethingIsCharged() throws Exception {
        String jamie = Api.login("jamie@example.com", "secret34");
        assertEquals("Please add a payment card.", Api.order(jamie, "g1", "101", 0, ASAP35, BAGELS).get("message").getAsString());
        // At store 103 nothing goes to the card, so an order succeeds without a card on file.
        JsonObject atStore = Api.order(jamie, "g2", "103", 0, ASAP35, Api.line(700, "11", 1, "")).getAsJsonObject("order");
        assertEquals(0, num(atStore, "stripe_total"));
    }

    @Test
    public void signedOutCheckoutIsRefused() throws Exception {
        // A null token leaves auth_token out of the query and puts the literal null into the body.
        assertFalse(Api.order(null, "g1", "101", 0, ASAP35, BAGELS).get("success").getAsBoolean());
    }
}
