// Stands in for the app's REST server (API base and web base of app/ApiUrls) and for the places
// autocomplete service read by lib/GeocoderUtils, on loopback only. HTTP plumbing, routing,
// accounts, cards, addresses, promotions, FAQ, announcements and the gazetteer live here; stores are
// in Shop, orders and groups in Orders. All state is in memory, loaded from seed.json.
package stubserver;

import com.google.gson.*;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.*;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.*;
import java.time.format.DateTimeFormatter;
import java.util.*;

/**
 * Every request goes through one handler that parses it into a Req and then routes it while
 * holding the class lock, so no two handlers run at once and each can change the shared maps and
 * the id counter without further locking. After a leading version segment is dropped, the first
 * path segment picks the handler. The caller is the user whose auth_token matches the one in the
 * query or in the JSON body. Answers are a success flag with a message, a status envelope, or a
 * bare status with an empty body, and any thrown exception becomes a 500. start must run before
 * port, which reads the running server.
 */
public class StubServer {
    /** Added to the wall clock; tests move time forward with it. */
    public static volatile long clockOffsetMs;
    static ZoneId zone = ZoneId.systemDefault();
    static JsonObject seed;
    static final Map<Integer, JsonObject> users = new LinkedHashMap<>();
    static final Map<String, JsonObject> devices = new HashMap<>();
    static final List<JsonObject> invitations = new ArrayList<>();
    static final Set<String> promoUses = new HashSet<>();
    static int nextId = 10001;
    private static HttpServer server;
    private static final byte[] PNG = Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8BQDwAEhQGAhKmMIQAAAABJRU5ErkJggg==");

    public static void main(String[] args) throws IOException {
        start(Integer.parseInt(args[0]), new File(args.length > 1 ? args[1] : "stubs/stubserver/seed.json"));
        System.out.println("stub server on http://127.0.0.1:" + port());
    }

    /** Loads the seed afresh (all memory is reset) and listens on 127.0.0.1:port (0 = any free port). */
    public static synchronized void start(int port, File seedFile) throws IOException {
        stop();
        try (Reader r = new InputStreamReader(new FileInputStream(seedFile), StandardCharsets.UTF_8)) {
            seed = JsonParser.parseReader(r).getAsJsonObject();
        }
        zone = seed.has("time_zone") ? ZoneId.of(seed.get("time_zone").getAsString()) : ZoneId.systemDefault();
        users.clear(); devices.clear(); invitations.clear(); promoUses.clear();
        clockOffsetMs = 0;
        nextId = 10001;
        for (JsonElement e : seed.getAsJsonArray("users")) {
            JsonObject u = e.getAsJsonObject().deepCopy();
            u.addProperty("password", hash(u.remove("password").getAsString()));
            u.addProperty("auth_token", token());
            if (!u.has("cards")) u.add("cards", new JsonArray());
            if (!u.has("addresses")) u.add("addresses", new JsonArray());
            users.put(u.get("id").getAsInt(), u);
        }
        Shop.load(seed);
        Orders.load(seed);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", StubServer::exchange);
        server.start();
    }

    public static synchronized void stop() {
        if (server != null) server.stop(0);
        server = null;
    }

    public static int port() {
        return server.getAddress().getPort();
    }

    // ---------------------------------------------------------------- plumbing

    static class Req {
        String method, base;
        List<String> path = new ArrayList<>();
        Map<String, String> q = new HashMap<>(), form = new HashMap<>();
        JsonObject json = new JsonObject();
        JsonObject user;

        String q(String k) { return q.get(k); }
        boolean flag(String k) { return "true".equals(q.get(k)) || "1".equals(q.get(k)); }
        Double num(String k) {
            try { return q.containsKey(k) ? Double.valueOf(q.get(k)) : null; } catch (NumberFormatException e) { return null; }
        }
        String seg(int i) { return i < path.size() ? path.get(i) : null; }
    }

    /** An answer: JSON, or a non-JSON error (status with empty body) where the app should fail. */
    static class Resp {
        final int status; final String type; final byte[] body;
        Resp(int status, String type, byte[] body) { this.status = status; this.type = type; this.body = body; }
    }

    static Resp json(JsonElement e) {
        return new Resp(200, "application/json; charset=utf-8", e.toString().getBytes(StandardCharsets.UTF_8));
    }

    static Resp fail(int status) {
        return new Resp(status, "text/plain", new byte[0]);
    }

    static Resp ok(boolean success, String message) {
        JsonObject o = new JsonObject();
        o.addProperty("success", success);
        if (message != null) o.addProperty("message", message);
        return json(o);
    }

    static Resp statusError(int status, String message) {
        JsonObject err = new JsonObject(), resp = new JsonObject(), o = new JsonObject();
        err.addProperty("message", message);
        resp.add("error", err);
        o.addProperty("status", status);
        o.add("response", resp);
        return json(o);
    }

    static Resp status200(JsonElement response) {
        JsonObject o = new JsonObject();
        o.addProperty("status", 200);
        if (response != null) o.add("response", response);
        return json(o);
    }

    private static void exchange(HttpExchange ex) throws IOException {
        Resp r;
        try {
            Req req = parse(ex);
            synchronized (StubServer.class) {
                r = route(req);
            }
        } catch (Exception e) {
            e.printStackTrace();
            r = fail(500);
        }
        if (Boolean.getBoolean("stubserver.log")) {
            System.out.println(ex.getRequestMethod() + " " + ex.getRequestURI() + " -> " + r.status + " " + r.body.length);
        }
        ex.getResponseHeaders().set("Content-Type", r.type);
        ex.getResponseHeaders().set("Cache-Control", "no-store");
        ex.sendResponseHeaders(r.status, r.body.length == 0 ? -1 : r.body.length);
        if (r.body.length > 0) ex.getResponseBody().write(r.body);
        ex.close();
    }

    private static Req parse(HttpExchange ex) throws IOException {
        Req req = new Req();
        req.method = ex.getRequestMethod().toUpperCase(Locale.US);
        String host = ex.getRequestHeaders().getFirst("Host");
        req.base = "http://" + (host != null ? host : "127.0.0.1:" + port());
        for (String s : ex.getRequestURI().getRawPath().split("/")) {
            if (!s.isEmpty()) req.path.add(URLDecoder.decode(s, "UTF-8"));
        }
        // The API lives under a version segment ("v1.0.10"); web pages live at the root.
        if (!req.path.isEmpty() && req.path.get(0).matches("v\\d.*")) req.path.remove(0);
        decodeForm(ex.getRequestURI().getRawQuery(), req.q);
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        InputStream in = ex.getRequestBody();
        byte[] b = new byte[8192];
        for (int n; (n = in.read(b)) > 0; ) buf.write(b, 0, n);
        String body = new String(buf.toByteArray(), StandardCharsets.UTF_8).trim();
        String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
        if (body.startsWith("{") || type.contains("json")) {
            try {
                JsonElement e = JsonParser.parseString(body);
                if (e.isJsonObject()) req.json = e.getAsJsonObject();
            } catch (JsonParseException ignored) {
            }
        } else {
            decodeForm(body, req.form);
        }
        String tok = req.q("auth_token");
        if (tok == null && req.json.has("auth_token")) tok = str(req.json, "auth_token");
        for (JsonObject u : users.values()) {
            if (tok != null && tok.equals(str(u, "auth_token"))) req.user = u;
        }
        return req;
    }

    static void decodeForm(String raw, Map<String, String> into) throws UnsupportedEncodingException {
        if (raw == null || raw.isEmpty()) return;
        for (String pair : raw.split("&")) {
            int i = pair.indexOf('=');
            String k = URLDecoder.decode(i < 0 ? pair : pair.substring(0, i), "UTF-8");
            into.put(k, i < 0 ? "" : URLDecoder.decode(pair.substring(i + 1), "UTF-8"));
        }
    }

    static Resp route(Req r) {
        String a = r.seg(0), b = r.seg(1), m = r.method;
        int n = r.path.size();
        if (a == null) return html("Stand-in server", "Nothing to see here.");
        switch (a) {
            case "users.json": return signUp(r);
            case "user": return refreshUser(r);
            case "stores":
                if ("search".equals(b)) return Shop.search(r);
                if (n == 3 && "menu".equals(r.seg(2))) return Shop.menu(r, b);
                if (n == 4 && "menu_categories".equals(r.seg(2))) return Shop.category(r, b, r.seg(3));
                break;
            case "users":
                if ("sign_in.json".equals(b)) return signIn(r);
                if ("orders.json".equals(b)) return Orders.checkout(r);
                if ("orders".equals(b)) return Orders.route(r);
                if (n == 2 && "PUT".equals(m)) return updateUser(r);
                if (n >= 3 && "payment_cards".equals(r.seg(2))) return cards(r);
                if (n >= 3 && "delivery_addresses".equals(r.seg(2))) return addresses(r);
                break;
            case "geocode": return geocode(r);
            case "bags": return Orders.saveBag(r, b);
            case "bag_groups": return Orders.group(r, b);
            case "promotions": return promotion(r, b);
            case "user_referral": return invite(r);
            case "client_devices": return device(r);
            case "faq": return json(seed.get("faq"));
            case "announcements": return announcements(r);
            case "maps": return autocomplete(r);
            // Every path under images gets the same PNG bytes, and the rest of the path is
            // ignored.
            case "images": return new Resp(200, "image/png", PNG);
            case "oa-terms": return html("Terms of service", "Stand-in terms of service.");
            case "privacy": return html("Privacy", "Stand-in privacy policy.");
            // No reset is done here; the page is fixed text whatever the request holds.
            case "password": return html("Forgot password", "Password reset is not available here.");
            case "group": return html("Group order", "Open group " + b + " in the app.");
        }
        return fail(404);
    }

    static Resp html(String title, String text) {
        String s = "<html><head><title>" + title + "</title></head><body><h1>" + title + "</h1><p>" + text + "</p></body></html>";
        return new Resp(200, "text/html; charset=utf-8", s.getBytes(StandardCharsets.UTF_8));
    }

    // ---------------------------------------------------------------- json and time helpers

    /** Seed image paths ("/images/...") become addresses on this server. */
    static void absolute(Req r, JsonObject o, String... keys) {
        for (String k : keys) if (str(o, k) != null && str(o, k).startsWith("/")) o.addProperty(k, r.base + str(o, k));
    }

    static String str(JsonObject o, String k) {
        JsonElement e = o == null ? null : o.get(k);
        return e == null || e.isJsonNull() ? null : e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    static int integer(JsonObject o, String k, int dflt) {
        try { return o.has(k) && !o.get(k).isJsonNull() ? (int) Math.round(o.get(k).getAsDouble()) : dflt; }
        catch (RuntimeException e) { return dflt; }
    }

    static double dbl(JsonObject o, String k, double dflt) {
        try { return o.has(k) && !o.get(k).isJsonNull() ? o.get(k).getAsDouble() : dflt; }
        catch (RuntimeException e) { return dflt; }
    }

    static boolean bool(JsonObject o, String k, boolean dflt) {
        JsonElement e = o.get(k);
        return e == null || e.isJsonNull() ? dflt : e.getAsJsonPrimitive().isBoolean() ? e.getAsBoolean() : "true".equals(e.getAsString()) || "1".equals(e.getAsString());
    }

    static JsonArray arr(JsonObject o, String k) {
        return o.has(k) && o.get(k).isJsonArray() ? o.getAsJsonArray(k) : new JsonArray();
    }

    static boolean blank(String s) {
        return s == null || s.trim().isEmpty();
    }

    static long now() {
        return System.currentTimeMillis() + clockOffsetMs;
    }

    static ZonedDateTime zoned(long ms) {
        return Instant.ofEpochMilli(ms).atZone(zone);
    }

    /** Writes "2024-01-05T12:30:00-0800", which the app's SimpleDateFormat patterns (Z and ZZZZZ) both read. */
    static String iso(long ms) {
        return DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US).format(zoned(ms));
    }

    /** Reads both offset forms ("-08:00" and "-0800"); null when unreadable. */
    static Long parseIso(String s) {
        try {
            return OffsetDateTime.parse(s, DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss[XXX][XX]", Locale.US)).toInstant().toEpochMilli();
        } catch (RuntimeException e) {
            return null;
        }
    }

    static double miles(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
        double h = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLon / 2), 2);
        return 3958.8 * 2 * Math.asin(Math.sqrt(h));
    }

    // ---------------------------------------------------------------- accounts

    static String hash(String password) {
        try {
            byte[] d = MessageDigest.getInstance("SHA-256").digest(("stub-salt:" + password).getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte x : d) sb.append(String.format("%02x", x));
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static String token() {
        byte[] b = new byte[16];
        new SecureRandom().nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x));
        return sb.toString();
    }

    /** The user as the app stores it: no password, with the default card and saved addresses. */
    static JsonObject userJson(JsonObject u) {
        JsonObject o = u.deepCopy();
        o.remove("password"); o.remove("cards"); o.remove("addresses"); o.remove("devices");
        JsonObject card = defaultCard(u);
        if (card != null) o.add("card", card);
        o.add("delivery_addresses", savedAddresses(u));
        return o;
    }

    static JsonObject defaultCard(JsonObject u) {
        for (JsonElement e : arr(u, "cards")) {
            if (bool(e.getAsJsonObject(), "active?", false)) return e.getAsJsonObject();
        }
        return null;
    }

    static JsonArray savedAddresses(JsonObject u) {
        JsonArray list = new JsonArray();
        for (JsonElement e : arr(u, "addresses")) if (bool(e.getAsJsonObject(), "saved", true)) list.add(e);
        return list;
    }

    static Resp userResp(JsonObject u, String message) {
        JsonObject o = new JsonObject();
        o.addProperty("success", true);
        o.add("user", userJson(u));
        if (message != null) o.addProperty("message", message);
        return json(o);
    }

    static JsonObject byEmail(String email) {
        for (JsonObject u : users.values()) if (email != null && email.trim().equalsIgnoreCase(str(u, "email"))) return u;
        return null;
    }

    static Resp signIn(Req r) {
        JsonObject in = r.json.has("user") ? r.json.getAsJsonObject("user") : new JsonObject();
        JsonObject u = byEmail(str(in, "email"));
        String pw = str(in, "password");
        if (u == null || pw == null || !hash(pw.trim()).equals(str(u, "password"))) {
            return ok(false, "Invalid email or password.");
        }
        return userResp(u, null);
    }

    static Resp signUp(Req r) {
        JsonObject in = r.json.has("user") ? r.json.getAsJsonObject("user") : new JsonObject();
        String email = str(in, "email"), pw = str(in, "password");
        if (email == null || !email.contains("@")) return ok(false, "Please enter a valid email address.");
        if (byEmail(email) != null) return ok(false, "That email is already registered.");
        if (pw == null || pw.length() < 6) return ok(false, "Password must be at least 6 characters.");
        if (!pw.equals(str(in, "password_confirmation"))) return ok(false, "Passwords don't match.");
        if (blank(str(in, "first_name")) || blank(str(in, "last_name"))) return ok(false, "Please enter your name.");
        JsonObject u = new JsonObject();
        int id = users.keySet().stream().max(Integer::compare).orElse(0) + 1;
        u.addProperty("id", id);
        u.addProperty("email", email.trim());
        u.addProperty("password", hash(pw));
        u.addProperty("auth_token", token());
        u.addProperty("first_name", str(in, "first_name"));
        u.addProperty("last_name", str(in, "last_name"));
        u.addProperty("phone_number", "");
        u.addProperty("credit_remaining", 0);
        u.addProperty("free_oa_delivery_count", "1".equals(str(in, "gets_free_delivery")) ? 1 : 0);
        u.addProperty("text_for_share_user_referral", r.base + "/r/" + id);
        u.addProperty("text_for_user_referral_explaination", "Give friends credit on their first order.");
        u.add("company_ids", new JsonArray());
        u.addProperty("force_delivery_address", false);
        u.addProperty("force_no_card", false);
        u.add("cards", new JsonArray());
        u.add("addresses", new JsonArray());
        users.put(id, u);
        return userResp(u, "Welcome, " + str(u, "first_name") + "!");
    }

    static Resp refreshUser(Req r) {
        return r.user == null ? ok(false, "Please sign in.") : userResp(r.user, null);
    }

    /** users/{uid}/...: the id in the path must be the token's user. */
    static boolean owns(Req r) {
        return r.user != null && String.valueOf(r.user.get("id").getAsInt()).equals(r.seg(1));
    }

    static Resp updateUser(Req r) {
        if (!owns(r)) return statusError(401, "Please sign in again.");
        JsonObject u = r.user;
        Map<String, String> f = r.form;
        if (f.containsKey("user[password]")) {
            String pw = f.get("user[password]");
            if (!hash(String.valueOf(f.get("user[current_password]"))).equals(str(u, "password"))) return statusError(422, "Current password is incorrect.");
            if (pw.length() < 6) return statusError(422, "Password must be at least 6 characters.");
            if (!pw.equals(f.get("user[password_confirmation]"))) return statusError(422, "Passwords don't match.");
            u.addProperty("password", hash(pw));
        }
        if (f.containsKey("user[email]")) {
            String email = f.get("user[email]").trim();
            JsonObject other = byEmail(email);
            if (!email.contains("@")) return statusError(422, "Please enter a valid email address.");
            if (other != null && other != u) return statusError(422, "That email is already registered.");
            u.addProperty("email", email);
        }
        for (String k : new String[]{"first_name", "last_name"}) {
            if (f.containsKey("user[" + k + "]")) {
                if (blank(f.get("user[" + k + "]"))) return statusError(422, "Please enter your name.");
                u.addProperty(k, f.get("user[" + k + "]").trim());
            }
        }
        if (f.containsKey("user[phone_number]")) {
            String phone = f.get("user[phone_number]").replaceAll("\\D", "");
            if (phone.length() < 10) return statusError(422, "Please enter a valid phone number.");
            u.addProperty("phone_number", phone);
        }
        return status200(userJson(u));
    }

    // ---------------------------------------------------------------- cards

    static Resp cards(Req r) {
        if (!owns(r)) return statusError(401, "Please sign in again.");
        JsonArray cards = r.user.getAsJsonArray("cards");
        if (r.seg(3) == null) {
            if ("GET".equals(r.method)) {
                JsonArray list = new JsonArray();
                JsonObject def = defaultCard(r.user);
                if (def != null) list.add(def);
                for (JsonElement e : cards) if (e != def) list.add(e);
                JsonObject o = new JsonObject();
                o.add("payment_cards", list);
                return status200(o);
            }
            return addCard(r, cards);
        }
        JsonObject card = null;
        for (JsonElement e : cards) if (r.seg(3).equals(str(e.getAsJsonObject(), "id"))) card = e.getAsJsonObject();
        if (card == null) return statusError(404, "Card not found.");
        if ("remove".equals(r.seg(4))) {
            cards.remove(card);
            if (bool(card, "active?", false) && cards.size() > 0) cards.get(0).getAsJsonObject().addProperty("active?", true);
            return status200(null);
        }
        if (r.form.containsKey("payment_card[usage_type]")) card.addProperty("usage_type", r.form.get("payment_card[usage_type]"));
        if ("1".equals(r.form.get("payment_card[make_default]"))) makeDefault(cards, card);
        return status200(card);
    }

    static void makeDefault(JsonArray cards, JsonObject card) {
        for (JsonElement e : cards) e.getAsJsonObject().addProperty("active?", e == card);
    }

    static Resp addCard(Req r, JsonArray cards) {
        Map<String, String> f = r.form;
        String number = String.valueOf(f.get("payment_card[number]")).replaceAll("[\\s-]", "");
        String cvc = String.valueOf(f.get("payment_card[cvc]")), zip = String.valueOf(f.get("payment_card[zip_code]"));
        int month, year;
        try {
            month = Integer.parseInt(f.get("payment_card[exp_month]"));
            year = Integer.parseInt(f.get("payment_card[exp_year]"));
        } catch (RuntimeException e) {
            return statusError(422, "Please enter the expiry date.");
        }
        if (!number.matches("\\d{12,19}") || !luhn(number)) return statusError(422, "Your card number is incorrect.");
        YearMonth exp = YearMonth.of(year, Math.max(1, Math.min(12, month)));
        if (month < 1 || month > 12 || exp.isBefore(YearMonth.from(zoned(now())))) return statusError(422, "Your card has expired.");
        if (!cvc.matches("\\d{3,4}")) return statusError(422, "Your card's security code is incorrect.");
        if (!zip.matches("\\d{5}")) return statusError(422, "Please enter a 5-digit zip code.");
        JsonObject card = new JsonObject();
        card.addProperty("id", nextId++);
        card.addProperty("last4", number.substring(number.length() - 4));
        card.addProperty("type", brand(number));
        card.addProperty("usage_type", f.containsKey("payment_card[usage_type]") ? f.get("payment_card[usage_type]") : "Personal");
        card.addProperty("expiration_month", month);
        card.addProperty("expiration_year", year);
        card.addProperty("zip_code", zip);
        card.addProperty("active?", false);
        cards.add(card);
        if (cards.size() == 1 || "1".equals(f.get("payment_card[make_default]"))) makeDefault(cards, card);
        return status200(card);
    }

    static boolean luhn(String digits) {
        int sum = 0;
        for (int i = 0; i < digits.length(); i++) {
            int d = digits.charAt(digits.length() - 1 - i) - '0';
            if (i % 2 == 1) d = d * 2 > 9 ? d * 2 - 9 : d * 2;
            sum += d;
        }
        return sum % 10 == 0;
    }

    static String brand(String n) {
        if (n.startsWith("4")) return "Visa";
        if (n.matches("^(5[1-5]|2[2-7]).*")) return "MasterCard";
        if (n.matches("^3[47].*")) return "American Express";
        if (n.matches("^(6011|65).*")) return "Discover";
        if (n.matches("^(36|38|30[0-5]).*")) return "Diners Club";
        return "Unknown";
    }

    // ---------------------------------------------------------------- addresses and geocoding

    static Resp addresses(Req r) {
        if (!owns(r)) return ok(false, "Please sign in.");
        JsonArray list = r.user.getAsJsonArray("addresses");
        if (r.seg(3) == null && "GET".equals(r.method)) {
            JsonObject o = new JsonObject();
            o.add("delivery_addresses", list);
            return json(o);
        }
        JsonObject addr = null;
        if (r.seg(3) != null) {
            for (JsonElement e : list) if (r.seg(3).equals(str(e.getAsJsonObject(), "id"))) addr = e.getAsJsonObject();
            if (addr == null) return ok(false, "Address not found.");
        }
        if ("DELETE".equals(r.method)) {
            list.remove(addr);
            return ok(true, null);
        }
        JsonObject a = new JsonObject();
        for (String k : new String[]{"address", "city", "state", "zip_code", "instructions", "name"}) {
            String v = r.form.get("delivery_address[" + k + "]");
            a.addProperty(k, v == null ? "" : v.trim());
        }
        a.addProperty("state", str(a, "state").toUpperCase(Locale.US));
        if (blank(str(a, "address")) || blank(str(a, "city"))) return ok(false, "Please enter the street and city.");
        if (!str(a, "state").matches("[A-Z]{2}")) return ok(false, "Please enter a 2-letter state.");
        if (!str(a, "zip_code").matches("\\d{5}")) return ok(false, "Please enter a 5-digit zip code.");
        double lat = parseDouble(r.form.get("delivery_address[latitude]")), lon = parseDouble(r.form.get("delivery_address[longitude]"));
        if (Double.isNaN(lat) || Double.isNaN(lon)) {
            JsonObject g = lookup(str(a, "address") + ", " + str(a, "city") + ", " + str(a, "state") + " " + str(a, "zip_code"));
            if (g == null) return ok(false, "We couldn't find that address.");
            lat = dbl(g, "latitude", 0); lon = dbl(g, "longitude", 0);
        }
        a.addProperty("latitude", lat);
        a.addProperty("longitude", lon);
        a.addProperty("saved", true);
        if (addr == null) {
            a.addProperty("id", nextId++);
            list.add(a);
        } else {
            for (Map.Entry<String, JsonElement> e : a.entrySet()) addr.add(e.getKey(), e.getValue());
            a = addr;
        }
        JsonObject o = new JsonObject();
        o.addProperty("success", true);
        o.addProperty("message", "Address saved.");
        o.add("delivery_address", a);
        return json(o);
    }

    static double parseDouble(String s) {
        try { return s == null ? Double.NaN : Double.parseDouble(s); } catch (NumberFormatException e) { return Double.NaN; }
    }

    static String norm(String s) {
        return s == null ? "" : s.toLowerCase(Locale.US).replaceAll("[^a-z0-9]+", " ").trim();
    }

    /** Finds a gazetteer entry: "street, city, ST zip" by street plus city or zip; "city, ST zip" or a zip alone by place. */
    static JsonObject lookup(String query) {
        String q = " " + norm(query) + " ";
        if (q.trim().isEmpty()) return null;
        for (JsonElement e : arr(seed, "gazetteer")) {
            JsonObject g = e.getAsJsonObject();
            boolean street = q.contains(" " + norm(str(g, "address")) + " ");
            boolean place = q.contains(" " + norm(str(g, "city")) + " ") || q.contains(" " + str(g, "zip_code") + " ");
            if (street && place) return g;
        }
        for (JsonElement e : arr(seed, "gazetteer")) {
            JsonObject g = e.getAsJsonObject();
            if (q.contains(" " + str(g, "zip_code") + " ") || q.trim().equals(norm(str(g, "city") + " " + str(g, "state")))) {
                JsonObject c = g.deepCopy();
                c.addProperty("address", "");
                return c;
            }
        }
        return null;
    }

    static Resp geocode(Req r) {
        JsonObject g = lookup(r.q("query"));
        if (g == null) return ok(false, "Address not found.");
        JsonObject o = new JsonObject();
        o.addProperty("success", true);
        o.add("address", g);
        return json(o);
    }

    /** The places autocomplete answer: {"status": "OK", "predictions": [{"description": ...}]}. */
    static Resp autocomplete(Req r) {
        String q = norm(r.q("input"));
        boolean onlyAddresses = "address".equals(r.q("types"));
        JsonArray preds = new JsonArray();
        Set<String> seen = new LinkedHashSet<>();
        for (JsonElement e : arr(seed, "gazetteer")) {
            JsonObject g = e.getAsJsonObject();
            String place = str(g, "city") + ", " + str(g, "state") + " " + str(g, "zip_code");
            String full = str(g, "address") + ", " + place;
            if (!q.isEmpty() && norm(full).contains(q)) seen.add(full);
            if (!q.isEmpty() && !onlyAddresses && norm(place).startsWith(q)) seen.add(place);
        }
        for (String s : seen) {
            JsonObject p = new JsonObject();
            p.addProperty("description", s + ", United States");
            preds.add(p);
        }
        JsonObject o = new JsonObject();
        o.addProperty("status", preds.size() > 0 ? "OK" : "ZERO_RESULTS");
        o.add("predictions", preds);
        return json(o);
    }

    // ---------------------------------------------------------------- promotions, invitations, devices, banners

    static Resp promotion(Req r, String code) {
        if (r.user == null) return ok(false, "Please sign in to use a promo code.");
        JsonObject promo = null;
        for (JsonElement e : arr(seed, "promotions")) if (str(e.getAsJsonObject(), "code").equalsIgnoreCase(String.valueOf(code).trim())) promo = e.getAsJsonObject();
        if (promo == null) return ok(false, "That promo code isn't valid.");
        Long until = promo.has("valid_until") ? parseIso(str(promo, "valid_until")) : null;
        if (until != null && until < now()) return ok(false, "That promo code has expired.");
        String key = r.user.get("id").getAsInt() + ":" + str(promo, "code").toUpperCase(Locale.US);
        if (!promoUses.add(key)) return ok(false, "You've already used this promo code.");
        JsonObject u = r.user;
        u.addProperty("credit_remaining", integer(u, "credit_remaining", 0) + integer(promo, "credit", 0));
        u.addProperty("free_oa_delivery_count", integer(u, "free_oa_delivery_count", 0) + integer(promo, "free_deliveries", 0));
        JsonArray ids = arr(u, "company_ids");
        for (JsonElement id : arr(promo, "company_ids")) if (!ids.contains(id)) ids.add(id);
        u.add("company_ids", ids);
        JsonObject data = new JsonObject(), o = new JsonObject();
        data.add("company_ids", ids);
        o.addProperty("success", true);
        o.addProperty("message", str(promo, "message"));
        o.add("data", data);
        return json(o);
    }

    static Resp invite(Req r) {
        if (r.user == null) return ok(false, "Please sign in.");
        JsonArray out = new JsonArray();
        for (String kind : new String[]{"phone_numbers", "emails"}) {
            for (String v : String.valueOf(r.form.get(kind)).split(",")) {
                v = v.trim();
                if (v.isEmpty() || "null".equals(v)) continue;
                boolean phone = kind.equals("phone_numbers");
                if (phone ? v.replaceAll("\\D", "").length() < 10 : !v.contains("@")) return ok(false, "Please check " + v + ".");
                JsonObject inv = new JsonObject();
                inv.addProperty("id", nextId++);
                inv.addProperty(phone ? "phone_number" : "email", v);
                inv.addProperty("created_at", iso(now()));
                invitations.add(inv);
                out.add(inv);
            }
        }
        if (out.size() == 0) return ok(false, "Please add at least one friend.");
        JsonObject o = new JsonObject();
        o.addProperty("success", true);
        o.add("invitations", out);
        return json(o);
    }

    static Resp device(Req r) {
        String fp = String.valueOf(r.q("fp"));
        JsonObject d = devices.computeIfAbsent(fp, k -> new JsonObject());
        if (r.json.has("client_token")) d.add("client_token", r.json.get("client_token"));
        if (r.json.has("enabled")) d.add("enabled", r.json.get("enabled"));
        if (r.user != null) d.add("user_id", r.user.get("id"));
        // Always answers success. Devices are kept per fp value, and a request without fp is filed
        // under the text "null", because String.valueOf turns a null String into that text.
        return ok(true, null);
    }

    static Resp announcements(Req r) {
        Double lat = r.num("lat"), lon = r.num("lon");
        JsonArray list = new JsonArray();
        for (JsonElement e : arr(seed, "announcements")) {
            JsonObject a = e.getAsJsonObject().deepCopy();
            if (a.has("radius")) {
                if (lat == null || lon == null || miles(lat, lon, dbl(a, "latitude", 0), dbl(a, "longitude", 0)) > dbl(a, "radius", 0)) continue;
            }
            a.remove("radius"); a.remove("latitude"); a.remove("longitude");
            absolute(r, a, "image_url");
            list.add(a);
        }
        JsonObject o = new JsonObject();
        o.add("announcements", list);
        return json(o);
    }
}
