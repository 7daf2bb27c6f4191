// Stands in for the server's store side: store search, store menus and menu categories, opening
// hours, delivery zones, item pricing and preparation/delivery timing, all worked out from the
// stores in seed.json.
package stubserver;

import com.google.gson.*;

import java.time.ZonedDateTime;
import java.util.*;

import static stubserver.StubServer.*;

class Shop {
    static final String[] DAYS = {"Sun", "Mon", "Tue", "Wed", "Thu", "Fri", "Sat"};
    /** Seed keys the server keeps to itself; everything else in a seed store goes out as is. */
    static final Set<String> PRIVATE = new HashSet<>(Arrays.asList(
            "hours", "menus", "categories", "items", "option_sets", "options", "busy_threshold"));
    static final Map<String, JsonObject> stores = new LinkedHashMap<>();

    static void load(JsonObject seed) {
        stores.clear();
        for (JsonElement e : seed.getAsJsonArray("stores")) {
            JsonObject s = e.getAsJsonObject();
            stores.put(str(s, "id"), s);
        }
    }

    /** By id or by slug (deep links use the slug as the key). */
    static JsonObject store(String key) {
        if (key == null) return null;
        if (stores.containsKey(key)) return stores.get(key);
        for (JsonObject s : stores.values()) if (key.equals(str(s, "slug"))) return s;
        return null;
    }

    static List<Integer> types(JsonObject s) {
        List<Integer> l = new ArrayList<>();
        for (JsonElement e : arr(s, "supported_preparation_types")) l.add(e.getAsInt());
        return l;
    }

    static boolean isHomeDelivery(int type) {
        return type == 3 || type == 4;
    }

    // ---------------------------------------------------------------- hours

    /** The weekly windows of one preparation type as the app reads them. */
    static JsonArray weekWindows(JsonObject s, int type, String menuId) {
        JsonArray out = new JsonArray();
        JsonObject hours = s.has("hours") ? s.getAsJsonObject("hours") : new JsonObject();
        int n = 0;
        for (JsonElement e : arr(hours, String.valueOf(type))) {
            JsonObject h = e.getAsJsonObject();
            String days = String.valueOf(str(h, "days"));
            for (String day : DAYS) {
                if (!days.equals("all") && !days.contains(day)) continue;
                JsonObject w = new JsonObject();
                w.addProperty("id", str(s, "id") + "-" + type + "-" + (menuId == null ? "" : menuId + "-") + n++);
                w.addProperty("day_name_short", day);
                w.add("time_open", h.get("open"));
                w.add("time_close", h.get("close"));
                if (h.has("kitchen_open_at")) w.add("kitchen_open_at", h.get("kitchen_open_at"));
                if (menuId != null) w.addProperty("menu_id", menuId);
                out.add(w);
            }
        }
        return out;
    }

    /** The [open, close) minute windows of a type on the day of the given time, ascending. */
    static List<int[]> dayWindows(JsonObject s, int type, ZonedDateTime t) {
        String day = DAYS[t.getDayOfWeek().getValue() % 7];
        List<int[]> out = new ArrayList<>();
        for (JsonElement e : weekWindows(s, type, null)) {
            JsonObject w = e.getAsJsonObject();
            int open = integer(w, "time_open", 0), close = integer(w, "time_close", 0);
            if (day.equals(str(w, "day_name_short")) && close > open) out.add(new int[]{open, close});
        }
        out.sort(Comparator.comparingInt(a -> a[0]));
        return out;
    }

    static boolean openAt(JsonObject s, int type, long ms) {
        ZonedDateTime t = zoned(ms);
        int minute = t.getHour() * 60 + t.getMinute();
        for (int[] w : dayWindows(s, type, t)) if (minute >= w[0] && minute < w[1]) return true;
        return false;
    }

    static JsonArray todayHours(JsonObject s, int type) {
        JsonArray out = new JsonArray();
        for (int[] w : dayWindows(s, type, zoned(now()))) {
            JsonObject o = new JsonObject();
            o.addProperty("day_name_short", zoned(now()).getDayOfWeek().getDisplayName(java.time.format.TextStyle.SHORT, Locale.US));
            o.addProperty("time_open", w[0]);
            o.addProperty("time_close", w[1]);
            out.add(o);
        }
        return out;
    }

    // ---------------------------------------------------------------- zones

    static boolean inZone(JsonObject z, double lat, double lon) {
        if (z == null) return true;
        if (z.has("radius") && !z.get("radius").isJsonNull()) {
            return miles(lat, lon, dbl(z, "latitude", 0), dbl(z, "longitude", 0)) <= dbl(z, "radius", 0);
        }
        if (z.has("polygon") && !z.get("polygon").isJsonNull()) {
            JsonElement p = z.get("polygon");
            JsonArray pts = p.isJsonArray() ? p.getAsJsonArray() : JsonParser.parseString(p.getAsString()).getAsJsonArray();
            boolean inside = false;
            for (int i = 0, j = pts.size() - 1; i < pts.size(); j = i++) {
                double yi = pts.get(i).getAsJsonArray().get(0).getAsDouble(), xi = pts.get(i).getAsJsonArray().get(1).getAsDouble();
                double yj = pts.get(j).getAsJsonArray().get(0).getAsDouble(), xj = pts.get(j).getAsJsonArray().get(1).getAsDouble();
                if ((yi > lat) != (yj > lat) && lon < (xj - xi) * (lat - yi) / (yj - yi) + xi) inside = !inside;
            }
            return inside;
        }
        double la1 = dbl(z, "latitude", 0), lo1 = dbl(z, "longitude", 0), la2 = dbl(z, "latitude_2", 0), lo2 = dbl(z, "longitude_2", 0);
        return lat >= Math.min(la1, la2) && lat <= Math.max(la1, la2) && lon >= Math.min(lo1, lo2) && lon <= Math.max(lo1, lo2);
    }

    /** Inside the region zone (when there is one) and inside any of the store's zones. */
    static boolean delivers(JsonObject s, double lat, double lon) {
        if (s.has("region_delivery_zone") && !inZone(s.getAsJsonObject("region_delivery_zone"), lat, lon)) return false;
        for (JsonElement z : arr(s, "store_delivery_zones")) if (inZone(z.getAsJsonObject(), lat, lon)) return true;
        return false;
    }

    // ---------------------------------------------------------------- search

    static Resp search(Req r) {
        Double lat = r.num("lat") != null ? r.num("lat") : r.num("current_lat");
        Double lon = r.num("lon") != null ? r.num("lon") : r.num("current_lon");
        Double dLat = r.num("desired_delivery_lat") != null ? r.num("desired_delivery_lat") : lat;
        Double dLon = r.num("desired_delivery_lon") != null ? r.num("desired_delivery_lon") : lon;
        String query = norm(r.q("query"));
        boolean deliversTo = r.flag("delivers_to"), pickupAt = r.flag("pickup_at"), openNow = r.flag("open_now"), featured = r.flag("featured");
        Long at = r.q("ready_time") != null ? parseIso(r.q("ready_time")) : null;
        long when = at != null ? at : now();
        int page = Math.max(1, (int) (double) Optional.ofNullable(r.num("page")).orElse(1.0));
        int per = Math.max(1, (int) (double) Optional.ofNullable(r.num("per")).orElse(10.0));
        List<JsonObject> hits = new ArrayList<>();
        for (JsonObject s : stores.values()) {
            String text = norm(str(s, "name") + " " + str(s, "address") + " " + str(s, "location"));
            if (!query.isEmpty() && !text.contains(query)) continue;
            List<Integer> wanted = new ArrayList<>();
            for (int t : types(s)) {
                if (deliversTo && !(isHomeDelivery(t) && dLat != null && dLon != null && delivers(s, dLat, dLon))) continue;
                if (pickupAt && !(t == 0 || t == 1)) continue;
                wanted.add(t);
            }
            if (wanted.isEmpty()) continue;
            if (openNow) {
                boolean open = !bool(s, "not_accepting_orders", false);
                if (open) {
                    open = false;
                    for (int t : wanted) open |= openAt(s, t, when);
                }
                if (!open) continue;
            }
            JsonObject o = listItem(s, wanted.get(0), lat, lon);
            absolute(r, o, "image_thumb_url", "logo_thumb_url");
            if (lat != null && lon != null && dbl(o, "distance", 0) > dbl(seed, "search_radius_miles", 25)) continue;
            hits.add(o);
        }
        hits.sort((a, b) -> {
            if (featured && bool(a, "featured", false) != bool(b, "featured", false)) return bool(a, "featured", false) ? -1 : 1;
            int c = Double.compare(dbl(a, "distance", 0), dbl(b, "distance", 0));
            return c != 0 ? c : Integer.compare(integer(a, "id", 0), integer(b, "id", 0));
        });
        JsonArray pageOut = new JsonArray();
        for (int i = (page - 1) * per; i < Math.min(hits.size(), page * per); i++) pageOut.add(hits.get(i));
        JsonObject o = new JsonObject();
        o.add("stores", pageOut);
        return json(o);
    }

    static JsonObject listItem(JsonObject s, int type, Double lat, Double lon) {
        JsonObject o = new JsonObject();
        for (String k : new String[]{"id", "slug", "name", "address", "location", "zip_code", "phone_number", "latitude", "longitude",
                "image_thumb_url", "logo_thumb_url", "supported_preparation_types", "featured", "featured_go", "not_accepting_orders"}) {
            if (s.has(k)) o.add(k, s.get(k));
        }
        if (lat != null && lon != null) {
            o.addProperty("distance", Math.round(miles(lat, lon, dbl(s, "latitude", 0), dbl(s, "longitude", 0)) * 100) / 100.0);
        }
        o.add("store_hours", todayHours(s, type));
        return o;
    }

    // ---------------------------------------------------------------- menus

    static JsonObject item(JsonObject s, String id) {
        for (JsonElement e : arr(s, "items")) if (str(e.getAsJsonObject(), "id").equals(id)) return e.getAsJsonObject();
        return null;
    }

    static JsonObject byId(JsonObject s, String list, String id) {
        for (JsonElement e : arr(s, list)) if (String.valueOf(integer(e.getAsJsonObject(), "id", -1)).equals(id)) return e.getAsJsonObject();
        return null;
    }

    /** Category ids of the menus of one preparation type. */
    static Set<String> categoryIds(JsonObject s, int type) {
        Set<String> ids = new LinkedHashSet<>();
        for (JsonElement e : arr(s, "menus")) {
            JsonObject m = e.getAsJsonObject();
            if (!has(arr(m, "types"), String.valueOf(type))) continue;
            for (JsonElement c : arr(m, "category_ids")) ids.add(c.getAsString());
        }
        return ids;
    }

    /** Is the item on a menu of this type? */
    static boolean sells(JsonObject s, int type, String itemId) {
        for (String cid : categoryIds(s, type)) {
            JsonObject c = byId(s, "categories", cid);
            if (c != null && has(arr(c, "item_ids"), itemId)) return true;
        }
        return false;
    }

    static boolean has(JsonArray a, String id) {
        for (JsonElement e : a) if (e.getAsString().equals(id)) return true;
        return false;
    }

    /** A category with its items, their option sets and the options of those sets. */
    static JsonObject categoryJson(JsonObject s, JsonObject c) {
        JsonObject o = new JsonObject();
        o.add("id", c.get("id"));
        o.add("name", c.get("name"));
        o.add("position", c.get("position"));
        JsonArray items = new JsonArray(), sets = new JsonArray(), opts = new JsonArray();
        Set<String> seenSets = new HashSet<>(), seenOpts = new HashSet<>();
        for (JsonElement id : arr(c, "item_ids")) {
            JsonObject it = item(s, id.getAsString());
            if (it == null) continue;
            items.add(it);
            for (JsonElement sid : arr(it, "option_set_ids")) {
                JsonObject set = byId(s, "option_sets", sid.getAsString());
                if (set == null || !seenSets.add(sid.getAsString())) continue;
                sets.add(set);
                for (JsonElement oid : arr(set, "menu_item_option_ids")) {
                    JsonObject op = byId(s, "options", oid.getAsString());
                    if (op != null && seenOpts.add(oid.getAsString())) opts.add(op);
                }
            }
        }
        o.add("menu_items", items);
        o.add("option_sets", sets);
        o.add("menu_item_options", opts);
        return o;
    }

    static int activeOrders(JsonObject s) {
        int n = 0;
        for (JsonObject o : Orders.orders.values()) if (str(o, "store_id").equals(str(s, "id")) && Orders.isActive(o)) n++;
        return n;
    }

    static boolean busy(JsonObject s) {
        return activeOrders(s) >= integer(s, "busy_threshold", 5);
    }

    /** The full store: profile, commerce, timing, zones, and hours/menus for the asked type (all types when none). */
    static JsonObject storeJson(Req r, JsonObject s, Integer filter, boolean withItems) {
        JsonObject o = new JsonObject();
        for (Map.Entry<String, JsonElement> e : s.entrySet()) if (!PRIVATE.contains(e.getKey())) o.add(e.getKey(), e.getValue());
        absolute(r, o, "image_thumb_url", "logo_thumb_url");
        // Hours and menus of every type, whatever the filter: the app keeps a type's hours and
        // menus from the first store JSON it reads them in, which may be another type's menu.
        List<Integer> types = types(s);
        JsonObject week = new JsonObject();
        JsonArray menus = new JsonArray(), menuHours = new JsonArray(), cats = new JsonArray();
        Set<String> catIds = new LinkedHashSet<>();
        // Hours and menus of every type: the app splits them by type and keeps the first it reads.
        for (int t : types(s)) {
            week.add(String.valueOf(t), weekWindows(s, t, null));
            for (JsonElement e : arr(s, "menus")) {
                JsonObject m = e.getAsJsonObject();
                if (!has(arr(m, "types"), String.valueOf(t))) continue;
                JsonObject menu = new JsonObject();
                menu.add("id", m.get("id"));
                menu.addProperty("preparation_type_id", t);
                menu.add("menu_category_ids", m.get("category_ids"));
                menus.add(menu);
                menuHours.addAll(weekWindows(s, t, str(m, "id")));
                if (types.contains(t)) for (JsonElement c : arr(m, "category_ids")) catIds.add(c.getAsString());
            }
        }
        for (String cid : catIds) {
            JsonObject c = byId(s, "categories", cid);
            if (c == null) continue;
            if (withItems) {
                cats.add(categoryJson(s, c));
            } else {
                JsonObject head = new JsonObject();
                head.add("id", c.get("id"));
                head.add("name", c.get("name"));
                head.add("position", c.get("position"));
                cats.add(head);
            }
        }
        o.add("week_store_hours", week);
        o.add("all_menus", menus);
        o.add("all_menu_hours", menuHours);
        o.add("all_menu_categories", cats);
        o.add("store_hours", todayHours(s, filter != null ? filter : types.isEmpty() ? 0 : types.get(0)));
        o.addProperty("store_time", iso(now()));
        o.addProperty("busy_now?", busy(s));
        o.addProperty("orderable", !bool(s, "not_accepting_orders", false));
        Double lat = r.num("current_lat"), lon = r.num("current_lon");
        if (lat != null && lon != null) {
            o.addProperty("distance", Math.round(miles(lat, lon, dbl(s, "latitude", 0), dbl(s, "longitude", 0)) * 100) / 100.0);
        }
        int past = 0;
        if (r.user != null) {
            for (JsonObject ord : Orders.orders.values()) {
                if (str(ord, "store_id").equals(str(s, "id")) && integer(ord, "_user_id", 0) == integer(r.user, "id", -1)) past++;
            }
        }
        o.addProperty("current_user_past_orders_count", past);
        return o;
    }

    static Resp menu(Req r, String key) {
        JsonObject s = store(key);
        if (s == null) return fail(404);
        Integer type = r.num("preparation_type_id") == null ? null : (int) (double) r.num("preparation_type_id");
        return json(storeJson(r, s, type, "1".equals(r.q("all"))));
    }

    static Resp category(Req r, String key, String cid) {
        JsonObject s = store(key);
        JsonObject c = s == null ? null : byId(s, "categories", cid);
        if (c == null) return fail(404);
        Double type = r.num("preparation_type_id");
        if (type != null && !categoryIds(s, (int) (double) type).contains(cid)) return fail(404);
        return json(categoryJson(s, c));
    }

    // ---------------------------------------------------------------- pricing and timing

    /** A priced line: unit price, unit tax (not rounded), and the chosen options per set, or an error. */
    static class Line {
        String error;
        JsonObject item;
        int unit, quantity;
        double unitTax;
        JsonArray selections = new JsonArray();
    }

    /**
     * Prices one unit of an item with its options: per set the options are sorted by price, the first
     * included_count cost their own price and later ones at least price_per_additional; tax is the
     * rate on the taxed item price plus, per taxed set, the rate on each taxed option, truncated after each.
     */
    static Line price(JsonObject s, int type, String itemId, String selectedJson, int quantity) {
        Line l = new Line();
        l.quantity = quantity;
        l.item = item(s, String.valueOf(itemId));
        if (l.item == null || !sells(s, type, itemId)) {
            l.error = "An item in your bag is no longer on the menu.";
            return l;
        }
        if (quantity < 1) {
            l.error = "Please choose a quantity.";
            return l;
        }
        double rate = dbl(s, "sales_tax_percentage", 0) / 100.0;
        JsonObject chosen;
        try {
            chosen = blank(selectedJson) ? new JsonObject() : JsonParser.parseString(selectedJson).getAsJsonObject();
        } catch (RuntimeException e) {
            l.error = "Your item options could not be read.";
            return l;
        }
        l.unit = integer(l.item, "price", 0);
        l.unitTax = bool(l.item, "is_taxed", true) ? l.unit * rate : 0;
        JsonArray setIds = arr(l.item, "option_set_ids");
        for (String sid : chosen.keySet()) {
            if (!has(setIds, sid)) {
                l.error = "An option you chose is no longer offered.";
                return l;
            }
        }
        for (JsonElement sidE : setIds) {
            JsonObject set = byId(s, "option_sets", sidE.getAsString());
            if (set == null) continue;
            List<JsonObject> picked = new ArrayList<>();
            JsonArray ids = chosen.has(sidE.getAsString()) && chosen.get(sidE.getAsString()).isJsonArray() ? chosen.getAsJsonArray(sidE.getAsString()) : new JsonArray();
            for (JsonElement oid : ids) {
                JsonObject op = byId(s, "options", oid.getAsString());
                if (op == null || !has(arr(set, "menu_item_option_ids"), oid.getAsString())) {
                    l.error = "An option you chose is no longer offered.";
                    return l;
                }
                picked.add(op);
            }
            int min = integer(set, "min_selections", 0), max = integer(set, "max_selections", -1);
            if (picked.size() < min || (max >= 0 && picked.size() > max)) {
                l.error = "Please check your choices for " + str(set, "name") + " on " + str(l.item, "name") + ".";
                return l;
            }
            picked.sort(Comparator.comparingInt(o -> integer(o, "price", 0)));
            int included = integer(set, "included_count", 0), extra = integer(set, "price_per_additional", 0);
            boolean setTaxed = bool(set, "is_taxed", true);
            int setTax = 0;
            JsonArray sel = new JsonArray();
            for (int i = 1; i <= picked.size(); i++) {
                JsonObject op = picked.get(i - 1);
                int p = i <= included ? integer(op, "price", 0) : Math.max(integer(op, "price", 0), extra);
                l.unit += p;
                if (setTaxed && bool(op, "is_taxed", false)) setTax = (int) (setTax + rate * p);
                JsonObject one = new JsonObject();
                one.add("id", op.get("id"));
                one.add("name", op.get("name"));
                sel.add(one);
            }
            l.unitTax += setTax;
            if (sel.size() > 0) {
                JsonObject entry = new JsonObject();
                entry.addProperty("menu_item_option_set_id", integer(set, "id", 0));
                entry.add("selections", sel);
                l.selections.add(entry);
            }
        }
        return l;
    }

    /** The store's selected_options object for a priced line. */
    static JsonObject selectedOptions(Line l) {
        JsonObject o = new JsonObject();
        o.add("menu_item.name", l.item.get("name"));
        o.add("menu_item.description", l.item.get("description"));
        o.add("selected_menu_item_options", l.selections);
        return o;
    }

    /** Store.getScalingPrepTime: extra minutes for large orders. */
    static int scalingPrep(JsonObject s, int subtotal, int count) {
        JsonObject a = s.has("scaling_prep_attributes") ? s.getAsJsonObject("scaling_prep_attributes") : null;
        if (a == null) return 0;
        double di = integer(a, "dollar_interval", 0) * 100.0, ii = integer(a, "item_interval", 0);
        int byDollars = di > 0 ? (int) Math.ceil((subtotal - integer(a, "dollar_threshold", 0) * 100.0) / di) : 0;
        int byItems = ii > 0 ? (int) Math.ceil((count - integer(a, "item_threshold", 0)) / ii) : 0;
        return Math.max(0, Math.max(byDollars, byItems)) * integer(a, "duration_interval", 0);
    }

    static int scalingDelivery(JsonObject s, double miles) {
        JsonObject a = s.has("store_scaling_delivery_attributes") ? s.getAsJsonObject("store_scaling_delivery_attributes") : null;
        if (a == null || dbl(a, "mile_interval", 0) <= 0) return 0;
        return Math.max(0, (int) Math.ceil((miles - dbl(a, "mile_threshold", Double.MAX_VALUE)) / dbl(a, "mile_interval", 1))) * integer(a, "minute_increment", 0);
    }

    static int prepMinutes(JsonObject s, int subtotal, int count) {
        return integer(s, "default_prep_duration", 0) + (busy(s) ? integer(s, "additional_prep_duration", 0) : 0) + scalingPrep(s, subtotal, count);
    }

    /** Minutes from the kitchen handing over to the door: minimum delivery time plus distance scaling. */
    static int travelMinutes(JsonObject s, double miles) {
        return integer(s, "min_delivery_time", 0) + scalingDelivery(s, miles);
    }
}
