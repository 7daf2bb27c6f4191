/*
 * Runs store searches on a fresh stub server per test, with the clock at Sunday noon, and compares
 * the returned store ids in order. Each request goes through ids with a location and the five
 * filters from filters, and each test varies one setting.
 */
package stubserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.time.DayOfWeek;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;

/** Store search: distance order, text match, delivery zones, pickup, open now, featured, paging. */
public class SearchTest {
    static final String HOME = "&lat=37.780000&lon=-122.418000";

    @Before
    public void start() throws Exception {
        Api.start();
        Api.clock(DayOfWeek.SUNDAY, 12, 0);
    }

    @After
    public void stop() {
        StubServer.stop();
    }

    /**
     * Fetches one page and keeps the ids in response order, so the assertions check ordering as
     * well as membership.
     */
    static List<String> ids(String params, int page, int per) throws Exception {
        JsonObject r = Api.get("stores/search/", null, params + "&page=" + page + "&per=" + per + "&mini=1");
        List<String> ids = new ArrayList<>();
        for (JsonElement e : r.getAsJsonArray("stores")) ids.add(e.getAsJsonObject().get("id").getAsString());
        return ids;
    }

    /**
     * Booleans print as true or false and query goes in as given, so callers encode spaces as +
     * themselves.
     */
    static String filters(String query, boolean delivers, boolean pickup, boolean open, boolean featured) {
        return "&query=" + query + "&delivers_to=" + delivers + "&pickup_at=" + pickup + "&open_now=" + open + "&featured=" + featured;
    }

    @Test
    public void nearestFirst() throws Exception {
        assertEquals(Arrays.asList("101", "102", "103", "104", "105"), ids(HOME + filters("", false, false, false, false), 1, 10));
    }

    @Test
    public void pagesSliceTheListAndEndShort() throws Exception {
        // Five stores at two per page: page 3 holds only the fifth and page 4 is empty, so page p
        // covers items (p-1)*per to p*per-1.
        String p = HOME + filters("", false, false, false, false);
        assertEquals(Arrays.asList("101", "102"), ids(p, 1, 2));
        assertEquals(Arrays.asList("103", "104"), ids(p, 2, 2));
        assertEquals(Arrays.asList("105"), ids(p, 3, 2));
        assertEquals(0, ids(p, 4, 2).size());
    }

    @Test
    public void textMatchesNameOrAddress() throws Exception {
        assertEquals(Arrays.asList("102"), ids(HOME + filters("noodle", false, false, false, false), 1, 10));
        assertEquals(Arrays.asList("105"), ids(HOME + filters("ridge+ave", false, false, false, false), 1, 10));
    }

    @Test
    public void deliversToKeepsStoresWhoseZoneHoldsThePoint() throws Exception {
        assertEquals(Arrays.asList("101", "102", "104"), ids(HOME + filters("", true, false, false, false), 1, 10));
        // A point west of HOME that no store's zone holds, so the delivery filter leaves nothing.
        String cliff = "&desired_delivery_lat=37.780000&desired_delivery_lon=-122.500000";
        assertEquals(0, ids(HOME + cliff + filters("", true, false, false, false), 1, 10).size());
    }

    @Test
    public void openNowUsesHoursAndAcceptingOrders() throws Exception {
        // Sunday noon: the noodle house is closed on Sundays, the diner takes no orders.
        assertEquals(Arrays.asList("101", "103", "105"), ids(HOME + filters("", false, true, true, false), 1, 10));
    }

    @Test
    public void openNowFollowsReadyTime() throws Exception {
        // One day after now, which is Monday noon. The offset's + is sent as %2B so it is not read
        // as a space, and 102, closed on Sunday, now passes.
        String monday = Api.iso(StubServer.now() + 24 * 3600 * 1000L).replace("+", "%2B");
        assertEquals(Arrays.asList("101", "102", "103", "105"), ids(HOME + filters("", false, true, true, false) + "&ready_time=" + monday, 1, 10));
    }

    @Test
    public void featuredFirstWhenAsked() throws Exception {
        String far = "&lat=37.872000&lon=-122.274000";
        // By distance from here the order is 105, 104, 102, 101, 103. The featured flag moves 101,
        // 103 and 105 ahead, while 104 and 102 keep their distance order.
        assertEquals(Arrays.asList("105", "104", "102", "101", "103"), ids(far + filters("", false, false, false, false), 1, 10));
        assertEquals(Arrays.asList("101", "103", "105", "104", "102"), ids(far + filters("", false, false, false, true), 1, 10));
    }
}
