/*
 * Drives the in-process stub server over HTTP the way the app does, for the stubserver tests.
 * start() launches the server from the seed file and records the base URL. Every request then goes
 * through call(), which adds the common query parameters and the optional auth token and picks the
 * content type from the body. The clock helpers shift the server's clock offset so tests can move
 * time without waiting. line() and order() build checkout bodies.
 */
package stubserver;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.*;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.DayOfWeek;
import java.time.LocalTime;
import java.time.ZonedDateTime;
import java.time.temporal.TemporalAdjusters;

/** Talks to a fresh in-process stand-in server the way the app does (common query, JSON or form bodies). */
class Api {
    /**
     * Set by start(), and prefixed to every path in call(), so start() must run before any
     * request.
     */
    static String base;

    static void start() throws IOException {
        // The server's actual port is read back through StubServer.port() when the base URL is
        // built.
        StubServer.start(0, new File("stubs/stubserver/seed.json"));
        base = "http://127.0.0.1:" + StubServer.port() + "/v1.0.10/";
    }

    /** Moves the server clock to the next given weekday (after today) at the given time. */
    static void clock(DayOfWeek day, int hour, int minute) {
        // TemporalAdjusters.next is strictly after today, so asking for Wednesday on a Wednesday
        // lands a week ahead.
        ZonedDateTime t = ZonedDateTime.now(StubServer.zone).with(TemporalAdjusters.next(day)).with(LocalTime.of(hour, minute));
        // Stores how far the target lies from the real clock; advanceMinutes grows this same
        // offset.
        StubServer.clockOffsetMs = t.toInstant().toEpochMilli() - System.currentTimeMillis();
    }

    static void advanceMinutes(int minutes) {
        // The 60000L literal makes the multiplication long, so large minute counts do not overflow
        // int.
        StubServer.clockOffsetMs += minutes * 60000L;
    }

    static String iso(long ms) {
        return StubServer.iso(ms);
    }

    /** Returns the JSON object answered, or null for a non-JSON (error) answer. */
    static JsonObject call(String method, String path, String token, String extra, String body) throws IOException {
        // extra is appended after the fixed parameters as it stands, so it has to start with "&",
        // as in "&per=10&page=1".
        String url = base + path + "?client_name=android&app_version=1.0&app_id=test&fp=test" + (token != null ? "&auth_token=" + token : "") + extra;
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setRequestMethod(method);
        if (body != null) {
            c.setDoOutput(true);
            // A body starting with "{" is sent as JSON; anything else is sent as a form.
            c.setRequestProperty("Content-Type", body.startsWith("{") ? "application/json" : "application/x-www-form-urlencoded");
            c.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
        }
        // Status 400 and above is read from the error stream so the error body can still be
        // parsed.
        InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
        String text = "";
        if (in != null) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] b = new byte[4096];
            // Copies the body until read returns 0 or -1.
            for (int n; (n = in.read(b)) > 0; ) out.write(b, 0, n);
            text = new String(out.toByteArray(), StandardCharsets.UTF_8);
        }
        // Only a body starting with "{" is parsed; any other text gives null.
        return text.startsWith("{") ? JsonParser.parseString(text).getAsJsonObject() : null;
    }

    static JsonObject get(String path, String token, String extra) throws IOException {
        return call("GET", path, token, extra, null);
    }

    static String login(String email, String password) throws IOException {
        JsonObject r = call("POST", "users/sign_in.json", null, "",
                "{\"user\":{\"email\":\"" + email + "\",\"password\":\"" + password + "\"}}");
        // The token sits at user.auth_token in the sign-in answer.
        return r.getAsJsonObject("user").get("auth_token").getAsString();
    }

    /** One bag line as the app sends it; options as "setId:optId,optId;setId:optId". */
    static String line(int expected, String itemId, int quantity, String options) {
        // selected_menu_item_options is sent as a string holding JSON, so its inner quotes are
        // escaped. For example, "21:31,33" becomes {\"21\":[\"31\",\"33\"]}, and ";" separates
        // further sets.
        StringBuilder sel = new StringBuilder("{");
        if (!options.isEmpty()) {
            for (String set : options.split(";")) {
                String[] p = set.split(":");
                sel.append(sel.length() > 1 ? "," : "").append("\\\"").append(p[0]).append("\\\":[");
                String[] ids = p[1].split(",");
                for (int i = 0; i < ids.length; i++) sel.append(i > 0 ? "," : "").append("\\\"").append(ids[i]).append("\\\"");
                sel.append("]");
            }
        }
        sel.append("}");
        return "{\"expected_amount\":" + expected + ",\"menu_item_id\":\"" + itemId + "\",\"quantity\":" + quantity
                + ",\"special_instructions\":\"\",\"selected_menu_item_options\":\"" + sel + "\"}";
    }

    /** Places an order; `rest` holds the timing/tip/address members, e.g. "\"is_asap\":true,\"selected_wait_time\":\"35\"". */
    static JsonObject order(String token, String guid, String store, int type, String rest, String... lines) throws IOException {
        // The token goes both into the body and, through call(), into the query string. lines are
        // joined into bag_items_attributes, and rest is added only when non-empty.
        String body = "{\"order\":{\"store_id\":\"" + store + "\",\"cart_guid\":\"" + guid + "\",\"tier_delivery_fees\":true,"
                + "\"unwaivable_delivery_fees\":true,\"preparation_type\":" + type + ",\"bag_items_attributes\":["
                + String.join(",", lines) + "]" + (rest.isEmpty() ? "" : "," + rest) + "},\"auth_token\":\"" + token + "\"}";
        return call("POST", "users/orders.json", token, "", body);
    }

    static int code(JsonObject r) {
        // Reads the code of the first oa_errors entry.
        return r.getAsJsonObject("errors").getAsJsonArray("oa_errors").get(0).getAsJsonObject().get("code").getAsInt();
    }
}
