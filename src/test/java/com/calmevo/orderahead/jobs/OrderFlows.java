package com.calmevo.orderahead.jobs;

import android.os.Looper;
import android.view.*;
import android.widget.*;
import com.calmevo.orderahead.*;
import com.calmevo.orderahead.app.AppServices;
import com.calmevo.orderahead.json.JsonObjectWrapper;
import com.google.gson.*;
import java.io.OutputStream;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Scanner;
import stubserver.StubServer;

import static org.robolectric.Shadows.shadowOf;

/** Setup shared by the order jobs' tests: sign in through the app, place orders through the server's API. */
final class OrderFlows {
    private OrderFlows() {
    }

    /** Signs alex in through the app's AccountManager. */
    static void signIn() throws Exception {
        JsonObjectWrapper fields = new JsonObjectWrapper();
        fields.putString("email", "alex@example.com");
        fields.putString("password", "secret12");
        boolean[] done = new boolean[1];
        AppServices.getSession().login(fields).done(m -> done[0] = true);
        TestHost.waitFor("sign-in", () -> done[0]);
    }

    /** A pickup order at the bakery, ready in the given minutes; items are "itemId:quantity". */
    static JsonObject placePickup(int minutes, String... items) throws Exception {
        return place(101, minutes, 0, items);
    }

    /** The same at a store with a tip given at checkout (cents). */
    static JsonObject place(int store, int minutes, int tip, String... items) throws Exception {
        StringBuilder lines = new StringBuilder();
        for (String item : items) {
            String[] p = item.split(":");
            lines.append(lines.length() > 0 ? "," : "").append("{\"menu_item_id\":\"").append(p[0])
                    .append("\",\"quantity\":").append(p[1]).append(",\"selected_menu_item_options\":\"{}\"}");
        }
        JsonObject out = call("POST", "users/orders.json", "{\"order\":{\"store_id\":" + store
                + ",\"preparation_type\":0,\"is_asap\":true,\"selected_wait_time\":" + minutes + ",\"cart_guid\":\"" + System.nanoTime()
                + "\",\"tip\":{\"store_amount\":" + tip + ",\"orderahead_amount\":0},\"bag_items_attributes\":[" + lines + "]}}");
        if (!out.get("success").getAsBoolean()) throw new AssertionError(out.toString());
        return out.getAsJsonObject("order");
    }

    /** The order as the server now holds it. */
    static JsonObject serverOrder(String id) throws Exception {
        return call("GET", "users/orders/current/" + id, null).getAsJsonObject("order");
    }

    static JsonObject call(String method, String path, String body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + StubServer.port() + "/v1.0.10/" + path
                + "?auth_token=" + AppServices.getSession().getAuthToken()).openConnection();
        c.setRequestMethod(method);
        if (body != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json");
            try (OutputStream o = c.getOutputStream()) {
                o.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        try (Scanner s = new Scanner(c.getInputStream(), "UTF-8")) {
            return JsonParser.parseString(s.useDelimiter("\\A").next()).getAsJsonObject();
        }
    }

    /** From the launcher, the first order of the home screen's current-orders strip, tapped. */
    static OrderInformationActivity openFromHomeStrip() throws Exception {
        StoreListActivity home = TestHost.launch(TestHost.launcherIntent());
        LinearLayout strip = (LinearLayout) home.findViewById(R.id.current_orders_container);
        pass(60);
        TestHost.waitFor("the current orders", () -> strip.getChildCount() > 0);
        strip.getChildAt(0).performClick();
        OrderInformationActivity status = TestHost.launch(shadowOf(home).getNextStartedActivity());
        TestHost.waitFor("the status rows", () -> TestHost.screenText(status).contains("Order placed"));
        return status;
    }

    static void advanceServerClock(int minutes) {
        StubServer.clockOffsetMs += minutes * 60000L;
    }

    static void pass(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /** All texts under a view, laid out or not. */
    static String text(View v) {
        StringBuilder out = new StringBuilder();
        if (v instanceof TextView) out.append(((TextView) v).getText()).append('\n');
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) out.append(text(((ViewGroup) v).getChildAt(i)));
        return out.toString();
    }

    /** The position of the first row of the list whose texts contain the part. */
    static int indexOf(ListView list, String part) {
        int i = 0;
        while (!text(list.getAdapter().getView(i, null, list)).contains(part)) i++;
        return i;
    }

    /** The texts of all rows the list's adapter gives, asked for each as scrolling would. */
    static String rows(ListView list) {
        StringBuilder out = new StringBuilder();
        ListAdapter adapter = list.getAdapter();
        if (adapter == null) return "";
        for (int i = 0; i < adapter.getCount(); i++) out.append(text(adapter.getView(i, null, list))).append("|");
        return out.toString();
    }
}
