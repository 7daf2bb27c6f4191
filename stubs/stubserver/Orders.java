// Stands in for the server's order side: checkout (pricing, limits, zones, ready times, credit,
// tips), past/current orders with statuses that follow the clock, cancelling, tips after the
// order, feedback surveys, and group orders with their participants' bags.
package stubserver;

import com.google.gson.*;

import java.util.*;

import static stubserver.StubServer.*;

class Orders {
    static final Map<Integer, JsonObject> orders = new LinkedHashMap<>();
    static final Map<String, JsonObject> groups = new LinkedHashMap<>();
    static final Map<String, JsonObject> bags = new LinkedHashMap<>();
    static final Set<String> confirmed = new HashSet<>();
    static final long MIN = 60000L;

    static void load(JsonObject seed) {
        orders.clear(); groups.clear(); bags.clear(); confirmed.clear();
        for (JsonElement e : arr(seed, "groups")) {
            JsonObject g = e.getAsJsonObject().deepCopy();
            JsonArray seedBags = arr(g, "bags");
            g.remove("bags");
            g.addProperty("_created", now());
            g.addProperty("timestamp", 1);
            groups.put(str(g, "id"), g);
            for (JsonElement b : seedBags) {
                JsonObject in = b.getAsJsonObject().deepCopy();
                in.addProperty("bag_group_id", str(g, "id"));
                JsonObject bag = new JsonObject();
                bag.addProperty("id", nextId++);
                bag.add("bag_items", new JsonArray());
                bag.addProperty("_updated", 0L);
                bags.put(str(bag, "id"), bag);
                updateBag(bag, in, null);
            }
        }
    }

    static long ms(JsonObject o, String k) {
        return o.get(k).getAsLong();
    }

    static Resp error(String message, int code, JsonObject order) {
        JsonObject o = new JsonObject();
        o.addProperty("success", false);
        o.addProperty("message", message);
        if (code != 0) {
            JsonObject err = new JsonObject(), errors = new JsonObject();
            JsonArray list = new JsonArray();
            err.addProperty("code", code);
            err.addProperty("message", message);
            list.add(err);
            errors.add("oa_errors", list);
            o.add("errors", errors);
        }
        if (order != null) o.add("order", order);
        return json(o);
    }

    static int feeAmount(int type, int modifier, int amount, double pct, int count, int subtotal, int base) {
        switch (type) {
            case 0: return amount;
            case 1: return modifier > 0 ? (int) Math.ceil(count * 1.0 / modifier) * amount : 0;
            case 2: return (int) Math.ceil(pct / 100.0 * subtotal);
            case 3: return (int) Math.ceil(pct / 100.0 * base);
        }
        return 0;
    }

    // ---------------------------------------------------------------- checkout

    static Resp checkout(Req r) {
        JsonObject u = r.user;
        if (u == null) return error("Please sign in to place your order.", 0, null);
        JsonObject in = r.json.has("order") ? r.json.getAsJsonObject("order") : new JsonObject();
        String guid = str(in, "cart_guid");
        for (JsonObject o : orders.values()) {
            if (guid != null && guid.equals(str(o, "_cart_guid")) && integer(o, "_user_id", 0) == integer(u, "id", -1)) {
                return error("This order has already been placed.", 1001, orderJson(r, o, false));
            }
        }
        JsonObject s = Shop.store(str(in, "store_id"));
        if (s == null) return error("This place could not be found.", 0, null);
        if (bool(s, "not_accepting_orders", false)) return error(str(s, "name") + " is not accepting orders right now.", 0, null);
        int type = integer(in, "preparation_type", -1);
        if (!Shop.types(s).contains(type)) return error(str(s, "name") + " doesn't offer this kind of order.", 0, null);

        // lines, subtotal and limits
        List<Shop.Line> lines = new ArrayList<>();
        List<String> notes = new ArrayList<>();
        int subtotal = 0, count = 0;
        double tax = 0;
        for (JsonElement e : arr(in, "bag_items_attributes")) {
            JsonObject a = e.getAsJsonObject();
            Shop.Line l = Shop.price(s, type, str(a, "menu_item_id"), str(a, "selected_menu_item_options"), integer(a, "quantity", 1));
            if (l.error != null) return error(l.error, 0, null);
            if (a.has("expected_amount") && integer(a, "expected_amount", 0) != l.unit) {
                return error("The price of " + str(l.item, "name") + " has changed. Please review your bag.", 1003, null);
            }
            lines.add(l);
            notes.add(str(a, "special_instructions") == null ? "" : str(a, "special_instructions"));
            subtotal += l.unit * l.quantity;
            count += l.quantity;
            tax += l.quantity * l.unitTax;
        }
        if (lines.isEmpty()) return error("Your bag is empty.", 0, null);
        JsonObject limits = new JsonObject();
        for (JsonElement e : arr(s, "store_order_limits")) if (integer(e.getAsJsonObject(), "preparation_type_id", -1) == type) limits = e.getAsJsonObject();
        int min = integer(limits, "order_dollar_minimum", 0), max = integer(limits, "order_dollar_limit", integer(s, "order_limit", 20000));
        int itemLimit = integer(limits, "order_item_limit", integer(s, "order_item_limit", -1));
        if (subtotal < min) return error(String.format(Locale.US, "The minimum order is $%.2f.", min / 100.0), 0, null);
        if (subtotal > max) return error(String.format(Locale.US, "The maximum order is $%.2f.", max / 100.0), 0, null);
        if (itemLimit != -1 && count > itemLimit) return error("You can order at most " + itemLimit + " items.", 0, null);

        // fees
        int salesTax = (int) Math.round(tax), base = subtotal + salesTax, feeTotal = 0, prepFee = 0, waived = 0;
        JsonArray fees = new JsonArray(), prepFees = new JsonArray();
        for (JsonElement e : arr(s, "fees")) {
            JsonObject f = e.getAsJsonObject();
            feeTotal += feeAmount(integer(f, "fee_type", 0), integer(f, "type_modifier", 0), integer(f, "amount", 0),
                    (float) dbl(f, "percentage", 0), count, subtotal, base);
            JsonObject shown = new JsonObject();
            shown.add("display_name", f.get("display_name"));
            fees.add(shown);
        }
        boolean free = type == 4 && bool(s, "allows_free_delivery", true) && integer(u, "free_oa_delivery_count", 0) > 0;
        for (JsonElement e : arr(s, "store_preparation_type_fees")) {
            JsonObject f = e.getAsJsonObject();
            if (integer(f, "preparation_type_id", -1) != type) continue;
            boolean tier = f.has("tier_threshold") && f.has("tier_amount") && str(f, "tier_name") != null && subtotal >= integer(f, "tier_threshold", 0);
            int amount = tier ? integer(f, "tier_amount", 0) : feeAmount(integer(f, "fee_type_id", 0), integer(f, "item_count", 0), integer(f, "amount", 0), 0, count, subtotal, base);
            boolean waive = free && !bool(f, "unwaivable", false);
            prepFee += amount;
            if (waive) waived += amount;
            JsonObject shown = new JsonObject();
            shown.addProperty("name", tier ? str(f, "tier_name") : str(f, "name"));
            shown.addProperty("amount", waive ? 0 : amount);
            prepFees.add(shown);
        }
        int net = base + feeTotal + prepFee - waived;

        // delivery address and zone
        JsonObject address = null;
        double miles = 0;
        if (type >= 2) {
            if (in.has("delivery_address_id")) {
                for (JsonElement e : arr(u, "addresses")) if (str(e.getAsJsonObject(), "id").equals(str(in, "delivery_address_id"))) address = e.getAsJsonObject().deepCopy();
            } else if (in.has("delivery_address") && in.get("delivery_address").isJsonObject()) {
                address = in.getAsJsonObject("delivery_address").deepCopy();
            }
            if (address == null) return error("Please choose a delivery address.", 0, null);
            if (Double.isNaN(dbl(address, "latitude", Double.NaN)) || Double.isNaN(dbl(address, "longitude", Double.NaN))) {
                JsonObject g = lookup(str(address, "address") + ", " + str(address, "city") + ", " + str(address, "state") + " " + str(address, "zip_code"));
                if (g == null) return error("We couldn't find your delivery address.", 0, null);
                address.add("latitude", g.get("latitude"));
                address.add("longitude", g.get("longitude"));
            }
            double lat = dbl(address, "latitude", 0), lon = dbl(address, "longitude", 0);
            if (Shop.isHomeDelivery(type) && !Shop.delivers(s, lat, lon)) return error(str(s, "name") + " doesn't deliver to this address.", 0, null);
            miles = miles(dbl(s, "latitude", 0), dbl(s, "longitude", 0), lat, lon);
        }

        // ready time
        long now = now();
        int prep = Shop.prepMinutes(s, subtotal, count), travel = Shop.isHomeDelivery(type) ? Shop.travelMinutes(s, miles) : 0;
        int minimum = Shop.isHomeDelivery(type) ? Math.max(prep, integer(s, "remote_driver_pickup_prep_duration", 0)) + travel : prep;
        long ready;
        String timeChanged = "The preparation time has changed. Please choose a new time.";
        if (type == 2) {
            ready = now + minimum * MIN;
        } else if (bool(in, "is_asap", false)) {
            int wait = integer(in, "selected_wait_time", -1);
            if (wait < minimum) return error(timeChanged, 1004, null);
            ready = now + wait * MIN;
            if (!Shop.openAt(s, type, ready)) return error(str(s, "name") + " is closed at that time.", 1004, null);
        } else {
            Long at = parseIso(str(in, "selected_ready_time"));
            if (at == null) return error("Please choose when your order should be ready.", 0, null);
            ready = at;
            boolean sameDay = zoned(ready).toLocalDate().equals(zoned(now).toLocalDate());
            if (ready < now + (minimum - 2) * MIN || !Shop.openAt(s, type, ready) || (!sameDay && !bool(s, "allow_advance_ordering", true))
                    || ready > now + 7 * 24 * 60 * MIN) {
                return error(timeChanged, 1004, null);
            }
            if (!sameDay && confirmed.add(guid + "")) {
                return error("Your order is scheduled for " + zoned(ready).getDayOfWeek().toString().charAt(0)
                        + zoned(ready).getDayOfWeek().toString().substring(1).toLowerCase(Locale.US) + ". Place it anyway?", 1002, null);
            }
        }
        long pickup = ready - travel * MIN;
        long send = Math.max(now, pickup - (Shop.isHomeDelivery(type) ? minimum - travel : prep) * MIN);

        // tip, credit and card
        JsonObject tip = null;
        int tipTotal = 0;
        if (in.has("tip") && in.get("tip").isJsonObject() && bool(s, "tips_allowed", false)) {
            JsonObject t = in.getAsJsonObject("tip");
            int a = integer(t, "store_amount", 0), b = integer(t, "orderahead_amount", 0);
            if (a < 0 || b < 0) return error("Please check the tip amount.", 0, null);
            if (a + b > 0) {
                tip = new JsonObject();
                tip.addProperty("id", nextId++);
                tip.addProperty("store_amount", a);
                tip.addProperty("orderahead_amount", b);
                tipTotal = a + b;
            }
        }
        int payType = integer(s, "supported_payment_type", 0), credit = 0, tipCredit = 0;
        int balance = integer(u, "credit_remaining", 0);
        if (payType == 0) {
            credit = Math.min(balance, net);
            tipCredit = Math.min(balance - credit, tipTotal);
        }
        if (tip != null) tip.addProperty("towards_user_credit", tipCredit);
        int userTotal = net + tipTotal, stripe = payType == 0 ? userTotal - credit - tipCredit : 0;
        JsonObject card = defaultCard(u);
        if (stripe > 0 && card == null && !bool(u, "force_no_card", false)) return error("Please add a payment card.", 0, null);

        // the order
        JsonObject o = new JsonObject();
        int id = nextId++;
        o.addProperty("id", id);
        o.addProperty("_user_id", integer(u, "id", 0));
        o.addProperty("_cart_guid", guid);
        o.addProperty("_created", now);
        o.addProperty("_send", send);
        o.addProperty("_pickup", pickup);
        o.addProperty("_ready", ready);
        o.addProperty("_free_delivery", waived > 0);
        o.add("store_id", s.get("id"));
        o.add("store_name", s.get("name"));
        o.add("store_logo_url", s.get("logo_thumb_url"));
        o.add("store_address", s.get("address"));
        o.add("store_phone_number", s.get("phone_number"));
        o.add("store_latitude", s.get("latitude"));
        o.add("store_longitude", s.get("longitude"));
        o.addProperty("store_tips_allowed", bool(s, "tips_allowed", false));
        o.addProperty("preparation_type", type);
        o.addProperty("extra_delivery_minutes", Shop.isHomeDelivery(type) ? Math.max(0, integer(s, "max_delivery_time", 0) - integer(s, "min_delivery_time", 0)) : 0);
        o.addProperty("amount", subtotal);
        o.addProperty("sales_tax", salesTax);
        o.addProperty("fee_total", feeTotal);
        o.add("fees", fees);
        o.add("order_preparation_type_fees", prepFees);
        o.addProperty("total", net);
        o.addProperty("user_total", userTotal);
        o.addProperty("stripe_total", stripe);
        o.addProperty("refund_total", 0);
        o.addProperty("towards_user_credit", credit);
        o.addProperty("payment_type", payType);
        o.addProperty("card_type", stripe > 0 && card != null ? str(card, "type") : "");
        o.addProperty("last4", stripe > 0 && card != null ? str(card, "last4") : "");
        if (tip != null) o.add("tip", tip);
        if (address != null) o.add("order_delivery_address", address);
        JsonArray items = new JsonArray();
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < lines.size(); i++) {
            Shop.Line l = lines.get(i);
            for (int q = 0; q < l.quantity; q++) {
                JsonObject bi = new JsonObject();
                bi.addProperty("id", nextId++);
                bi.add("menu_item_id", l.item.get("id"));
                bi.addProperty("quantity", 1);
                bi.addProperty("amount", l.unit);
                bi.addProperty("special_instructions", notes.get(i));
                bi.addProperty("grouping_id", i + 1);
                bi.add("selected_options", Shop.selectedOptions(l));
                items.add(bi);
            }
            text.append(i > 0 ? ", " : "").append(l.quantity).append("x ").append(str(l.item, "name"));
        }
        o.add("bag_items", items);
        o.addProperty("bag_items_text", text.toString());
        JsonObject survey = seed.getAsJsonObject("survey"), fb = new JsonObject();
        fb.add("survey_id", survey.get("id"));
        fb.add("survey", survey);
        fb.add("responses", new JsonArray());
        o.add("feedback", fb);
        orders.put(id, o);
        u.addProperty("credit_remaining", balance - credit - tipCredit);
        if (waived > 0) u.addProperty("free_oa_delivery_count", integer(u, "free_oa_delivery_count", 0) - 1);
        JsonObject out = new JsonObject();
        out.addProperty("success", true);
        out.add("order", orderJson(r, o, false));
        return json(out);
    }

    // ---------------------------------------------------------------- order state

    static long captureAt(JsonObject o) {
        return ms(o, "_ready") + integer(seed, "capture_delay_minutes", 60) * MIN;
    }

    /** Not cancelled and not yet captured: shown among the current orders and counted as load. */
    static boolean isActive(JsonObject o) {
        return !o.has("cancelled_at") && now() < captureAt(o);
    }

    static JsonObject status(String type, String title, String description, long from, Long to) {
        JsonObject st = new JsonObject();
        st.addProperty("type", type);
        st.addProperty("title", title);
        st.addProperty("description", description);
        st.addProperty("timestamp", iso(from));
        if (to != null) st.addProperty("timestamp_end", iso(to));
        st.addProperty("show_timestamp", true);
        st.addProperty("is_current", false);
        st.addProperty("is_final", false);
        return st;
    }

    /** The order as the app reads it; statuses, runner, capture and reorderability follow the clock. */
    static JsonObject orderJson(Req r, JsonObject o, boolean shallow) {
        long now = now(), created = ms(o, "_created"), send = ms(o, "_send"), pickup = ms(o, "_pickup"), ready = ms(o, "_ready");
        int type = integer(o, "preparation_type", 0);
        boolean delivery = Shop.isHomeDelivery(type);
        JsonObject out = new JsonObject();
        for (Map.Entry<String, JsonElement> e : o.entrySet()) if (!e.getKey().startsWith("_")) out.add(e.getKey(), e.getValue());
        absolute(r, out, "store_logo_url");
        out.addProperty("created_at", iso(created));
        out.addProperty("send_time", iso(send));
        out.addProperty("ready_time", iso(ready));
        boolean cancelled = o.has("cancelled_at");
        out.add("captured_at", !cancelled && now >= captureAt(o) ? new JsonPrimitive(iso(captureAt(o))) : JsonNull.INSTANCE);
        JsonArray statuses = new JsonArray();
        statuses.add(status("orderplaced", "Order placed", "We've got your order.", created, null));
        JsonObject last;
        int current = 0;
        if (cancelled) {
            statuses.add(last = status("canceled", "Canceled", "Your order was canceled.", Long.parseLong(str(o, "_cancelled")), null));
            current = 1;
        } else {
            String vehicle = type == 3 ? "Bike" : "Car";
            statuses.add(status("sent", "Sent to " + str(o, "store_name"), "The kitchen has your order.", send, null));
            statuses.add(status("clock", "Preparing", "Your order is being prepared.", Math.min(send + MIN, pickup), pickup));
            if (delivery) statuses.add(status(type == 3 ? "biker" : "driver", "On the way", "Your order is on its way.", pickup, ready));
            last = status("pickedup", delivery ? "Delivered" : "Ready", delivery ? "Your order has arrived." : "Your order is ready for pickup.",
                    ready, ready + integer(o, "extra_delivery_minutes", 0) * MIN);
            statuses.add(last);
            for (int i = 0; i < statuses.size(); i++) {
                if (parseIso(str(statuses.get(i).getAsJsonObject(), "timestamp")) <= now) current = i;
            }
            if (now >= ready) {
                if (bool(o, "store_tips_allowed", false) && !o.has("tip") && now < captureAt(o)) {
                    JsonObject t = status("tip", "Add a tip", "Thank the team with a tip.", ready, null);
                    t.addProperty("action", "tip");
                    t.addProperty("action_text", "Add tip");
                    statuses.add(t);
                    current = statuses.size() - 1;
                }
                if (!o.getAsJsonObject("feedback").has("id")) {
                    JsonObject f = status("feedback", "How was it?", "Tell us about your order.", ready, null);
                    f.addProperty("action", "feedback");
                    f.addProperty("action_text", "Give feedback");
                    statuses.add(f);
                    current = statuses.size() - 1;
                }
            }
            if (delivery && now >= pickup && now < ready) {
                JsonObject runner = new JsonObject(), a = o.getAsJsonObject("order_delivery_address");
                double f = (now - pickup) * 1.0 / Math.max(1, ready - pickup);
                runner.addProperty("last_seen_latitude", dbl(o, "store_latitude", 0) + f * (dbl(a, "latitude", 0) - dbl(o, "store_latitude", 0)));
                runner.addProperty("last_seen_longitude", dbl(o, "store_longitude", 0) + f * (dbl(a, "longitude", 0) - dbl(o, "store_longitude", 0)));
                runner.addProperty("vehicle_name", vehicle);
                out.add("runner", runner);
            }
        }
        last.addProperty("is_final", true);
        statuses.get(current).getAsJsonObject().addProperty("is_current", true);
        out.add("statuses", statuses);
        JsonObject s = Shop.store(str(o, "store_id"));
        boolean reorderable = s != null && !bool(s, "not_accepting_orders", false);
        for (JsonElement e : arr(o, "bag_items")) reorderable &= s != null && Shop.sells(s, type, str(e.getAsJsonObject(), "menu_item_id"));
        out.addProperty("reorderable?", reorderable);
        out.addProperty("reorderable_text", reorderable ? "Order again" : "Some items are no longer available.");
        if (shallow) {
            out.remove("bag_items"); out.remove("statuses"); out.remove("runner"); out.remove("feedback");
        }
        return out;
    }

    static JsonObject own(Req r, String id) {
        JsonObject o = id != null && id.matches("\\d{1,9}") ? orders.get(Integer.parseInt(id)) : null;
        return o != null && r.user != null && integer(o, "_user_id", 0) == integer(r.user, "id", -1) ? o : null;
    }

    /** users/orders, users/orders/current[/{id}], users/orders/{id}/(cancel_order|create_tip|feedback). */
    static Resp route(Req r) {
        String c = r.seg(2), d = r.seg(3);
        if (c == null) return pastOrders(r);
        if ("current".equals(c) && d == null) {
            if (r.user == null) return ok(false, "Please sign in.");
            JsonArray list = new JsonArray();
            for (JsonObject o : orders.values()) if (own(r, str(o, "id")) != null && isActive(o)) list.add(orderJson(r, o, false));
            JsonObject out = new JsonObject();
            out.addProperty("success", true);
            out.add("orders", list);
            return json(out);
        }
        JsonObject o = own(r, "current".equals(c) ? d : c);
        if (o == null) return "cancel_order".equals(d) ? cancelResult("We couldn't find this order.", null) : "create_tip".equals(d) ? ok(false, "We couldn't find this order.") : fail(404);
        if ("current".equals(c)) {
            JsonObject out = new JsonObject();
            out.add("order", orderJson(r, o, false));
            return json(out);
        }
        if ("cancel_order".equals(d)) return cancel(r, o);
        if ("create_tip".equals(d)) return tip(r, o);
        if ("feedback".equals(d)) return feedback(r, o);
        return fail(404);
    }

    static Resp pastOrders(Req r) {
        if (r.user == null) return ok(false, "Please sign in.");
        JsonObject filter = r.q("store_id") != null ? Shop.store(r.q("store_id")) : null;
        List<JsonObject> mine = new ArrayList<>();
        for (JsonObject o : orders.values()) {
            if (own(r, str(o, "id")) == null) continue;
            if (r.q("store_id") != null && (filter == null || !str(filter, "id").equals(str(o, "store_id")))) continue;
            mine.add(o);
        }
        mine.sort((a, b) -> a.get("_created").getAsLong() != b.get("_created").getAsLong()
                ? Long.compare(b.get("_created").getAsLong(), a.get("_created").getAsLong()) : Integer.compare(integer(b, "id", 0), integer(a, "id", 0)));
        int page = Math.max(1, (int) (double) Optional.ofNullable(r.num("page")).orElse(1.0));
        int per = Math.max(1, (int) (double) Optional.ofNullable(r.num("per")).orElse(10.0));
        JsonArray data = new JsonArray();
        for (int i = (page - 1) * per; i < Math.min(mine.size(), page * per); i++) data.add(orderJson(r, mine.get(i), r.flag("shallow")));
        JsonObject out = new JsonObject();
        out.addProperty("success", true);
        out.add("data", data);
        return json(out);
    }

    static Resp cancelResult(String error, JsonObject order) {
        JsonObject out = new JsonObject();
        if (error != null) out.addProperty("error_message", error);
        else out.addProperty("success_message", "Your order was canceled.");
        if (order != null) out.add("order", order);
        return json(out);
    }

    /** Only before the order is sent to the store; gives back the credit and the free delivery. */
    static Resp cancel(Req r, JsonObject o) {
        if (o.has("cancelled_at")) return cancelResult("This order was already canceled.", orderJson(r, o, false));
        if (now() >= ms(o, "_send")) return cancelResult("This order has already been sent to the store and can't be canceled.", orderJson(r, o, false));
        o.addProperty("_cancelled", now());
        o.addProperty("cancelled_at", iso(now()));
        o.addProperty("refund_total", integer(o, "stripe_total", 0));
        int credit = integer(o, "towards_user_credit", 0) + (o.has("tip") ? integer(o.getAsJsonObject("tip"), "towards_user_credit", 0) : 0);
        r.user.addProperty("credit_remaining", integer(r.user, "credit_remaining", 0) + credit);
        if (bool(o, "_free_delivery", false)) r.user.addProperty("free_oa_delivery_count", integer(r.user, "free_oa_delivery_count", 0) + 1);
        return cancelResult(null, orderJson(r, o, false));
    }

    /** A tip after the order: before capture, where the store takes tips, and only once. */
    static Resp tip(Req r, JsonObject o) {
        if (!r.json.has("tip") || !r.json.get("tip").isJsonObject()) return ok(true, null);
        if (o.has("cancelled_at")) return ok(false, "This order was canceled.");
        if (!bool(o, "store_tips_allowed", false)) return ok(false, "This place doesn't take tips.");
        if (o.has("tip")) return ok(false, "You've already tipped on this order.");
        if (now() >= captureAt(o)) return ok(false, "It's too late to tip on this order.");
        JsonObject t = r.json.getAsJsonObject("tip");
        int a = integer(t, "store_amount", 0), b = integer(t, "orderahead_amount", 0);
        if (a < 0 || b < 0 || a + b == 0) return ok(false, "Please choose a tip amount.");
        int credit = integer(o, "payment_type", 0) == 0 ? Math.min(integer(r.user, "credit_remaining", 0), a + b) : 0;
        JsonObject tip = new JsonObject();
        tip.addProperty("id", nextId++);
        tip.addProperty("store_amount", a);
        tip.addProperty("orderahead_amount", b);
        tip.addProperty("towards_user_credit", credit);
        o.add("tip", tip);
        o.addProperty("user_total", integer(o, "user_total", 0) + a + b);
        o.addProperty("stripe_total", integer(o, "stripe_total", 0) + a + b - credit);
        r.user.addProperty("credit_remaining", integer(r.user, "credit_remaining", 0) - credit);
        JsonObject out = new JsonObject();
        out.addProperty("success", true);
        out.addProperty("message", "Thanks for the tip!");
        out.add("tip", tip);
        return json(out);
    }

    /** Answers must follow the survey: known, reachable questions and offered answers. */
    static Resp feedback(Req r, JsonObject o) {
        JsonObject fb = o.getAsJsonObject("feedback"), survey = fb.getAsJsonObject("survey");
        JsonObject in = r.json.has("feedback") ? r.json.getAsJsonObject("feedback") : new JsonObject();
        if (integer(in, "survey_id", -1) != integer(fb, "survey_id", -2)) return fail(422);
        Map<String, JsonObject> questions = new HashMap<>();
        for (JsonElement e : arr(survey, "all_questions")) questions.put(str(e.getAsJsonObject(), "id"), e.getAsJsonObject());
        Map<String, JsonArray> answers = new LinkedHashMap<>();
        for (JsonElement e : arr(in, "responses_attributes")) answers.put(str(e.getAsJsonObject(), "question_id"), arr(e.getAsJsonObject(), "response"));
        Set<String> reachable = new HashSet<>();
        Deque<String> todo = new ArrayDeque<>();
        for (JsonElement e : arr(survey, "question_ids")) todo.add(e.getAsString());
        while (!todo.isEmpty()) {
            String q = todo.poll();
            if (!reachable.add(q) || !questions.containsKey(q) || !answers.containsKey(q)) continue;
            JsonElement tree = questions.get(q).get("decision_tree");
            if (tree == null || !tree.isJsonObject()) continue;
            for (JsonElement a : answers.get(q)) for (JsonElement next : arr(tree.getAsJsonObject(), a.getAsString())) todo.add(next.getAsString());
        }
        JsonArray responses = new JsonArray();
        for (Map.Entry<String, JsonArray> e : answers.entrySet()) {
            JsonObject q = questions.get(e.getKey());
            if (q == null || !reachable.contains(e.getKey()) || e.getValue().size() == 0) return fail(422);
            int kind = integer(q, "question_type", 0);
            if (kind == 0 && e.getValue().size() != 1) return fail(422);
            for (JsonElement a : e.getValue()) if (kind != 2 && !arr(q, "answers").contains(a)) return fail(422);
            JsonObject resp = new JsonObject();
            resp.addProperty("question_id", Integer.parseInt(e.getKey()));
            resp.add("response", e.getValue());
            responses.add(resp);
        }
        fb.add("responses", responses);
        if (!fb.has("id")) fb.addProperty("id", nextId++);
        return json(fb);
    }

    // ---------------------------------------------------------------- groups and bags

    static boolean open(JsonObject g) {
        return g != null && !g.has("order") && now() < g.get("_created").getAsLong() + 24 * 60 * MIN;
    }

    static Resp group(Req r, String gid) {
        JsonObject g = gid == null ? null : groups.get(gid);
        return g == null ? fail(404) : json(groupJson(r, g));
    }

    static JsonObject groupJson(Req r, JsonObject g) {
        JsonObject out = new JsonObject();
        for (Map.Entry<String, JsonElement> e : g.entrySet()) if (!e.getKey().startsWith("_")) out.add(e.getKey(), e.getValue());
        JsonObject s = Shop.store(str(g, "store_id"));
        out.add("store_name", s.get("name"));
        out.addProperty("created_at", iso(g.get("_created").getAsLong()));
        if (g.has("ready_in_minutes")) out.addProperty("ready_time", iso(g.get("_created").getAsLong() + integer(g, "ready_in_minutes", 0) * MIN));
        out.remove("ready_in_minutes");
        JsonArray list = new JsonArray();
        for (JsonObject b : bags.values()) if (str(g, "id").equals(str(b, "bag_group_id"))) list.add(bagJson(b));
        out.add("bags", list);
        return out;
    }

    static JsonObject bagJson(JsonObject b) {
        JsonObject out = new JsonObject();
        for (Map.Entry<String, JsonElement> e : b.entrySet()) if (!e.getKey().startsWith("_")) out.add(e.getKey(), e.getValue());
        out.addProperty("updated_at", iso(b.get("_updated").getAsLong()));
        return out;
    }

    /** POST bags / PUT bags/{id}: join, change items, finish or leave; a refused change answers the bag unchanged. */
    static Resp saveBag(Req r, String bid) {
        JsonObject bag;
        if (bid == null) {
            bag = new JsonObject();
            bag.addProperty("id", nextId++);
            bag.add("bag_items", new JsonArray());
            bag.addProperty("_updated", 0L);
            bags.put(str(bag, "id"), bag);
        } else {
            bag = bags.get(bid);
            if (bag == null) return fail(404);
        }
        updateBag(bag, r.json, r.user);
        return json(bagJson(bag));
    }

    static void updateBag(JsonObject bag, JsonObject in, JsonObject user) {
        String gid = str(in, "bag_group_id");
        JsonObject g = gid == null ? null : groups.get(gid);
        JsonObject before = groups.get(String.valueOf(str(bag, "bag_group_id")));
        if (gid != null && !open(g) || before != null && !open(before)) return;
        JsonObject s = Shop.store(g != null ? str(g, "store_id") : str(bag, "store_id"));
        JsonArray items = bag.getAsJsonArray("bag_items");
        if (in.has("bag_items_attributes") && g != null) {
            JsonArray next = new JsonArray();
            int total = 0;
            for (JsonElement e : arr(in, "bag_items_attributes")) {
                JsonObject a = e.getAsJsonObject();
                Shop.Line l = Shop.price(s, integer(g, "preparation_type", 0), str(a, "menu_item_id"), str(a, "selected_menu_item_options"), integer(a, "quantity", 1));
                if (l.error != null) return;
                JsonObject bi = new JsonObject();
                boolean known = false;
                for (JsonElement old : items) known |= str(old.getAsJsonObject(), "id").equals(str(a, "id"));
                bi.addProperty("id", known ? integer(a, "id", 0) : nextId++);
                bi.addProperty("bag_id", integer(bag, "id", 0));
                bi.add("menu_item_id", l.item.get("id"));
                bi.addProperty("quantity", l.quantity);
                bi.addProperty("amount", l.unit * l.quantity);
                bi.addProperty("special_instructions", str(a, "special_instructions") == null ? "" : str(a, "special_instructions"));
                bi.addProperty("selected_menu_item_options", str(a, "selected_menu_item_options") == null ? "{}" : str(a, "selected_menu_item_options"));
                bi.add("selected_options", Shop.selectedOptions(l));
                total += l.unit * l.quantity;
                next.add(bi);
            }
            if (total > integer(g, "participant_order_limit", Integer.MAX_VALUE)) return;
            bag.add("bag_items", next);
        }
        if (in.has("user_id") && !in.get("user_id").isJsonNull() && users.containsKey(integer(in, "user_id", -1))) {
            JsonObject u = users.get(integer(in, "user_id", -1));
            bag.add("user_id", u.get("id"));
            bag.add("user_name", u.get("first_name"));
        } else {
            bag.add("user_id", JsonNull.INSTANCE);
            if (str(in, "user_name") != null) bag.addProperty("user_name", str(in, "user_name"));
            else if (user != null) bag.add("user_name", user.get("first_name"));
        }
        if (in.has("editable")) bag.addProperty("editable", bool(in, "editable", true));
        else if (!bag.has("editable")) bag.addProperty("editable", true);
        bag.add("bag_group_id", g == null ? JsonNull.INSTANCE : g.get("id"));
        if (g != null) bag.add("store_id", g.get("store_id"));
        long prev = bag.has("_updated") ? bag.get("_updated").getAsLong() : 0;
        bag.addProperty("_updated", Math.max(now() / 1000 * 1000, prev + 1000));
        for (JsonObject changed : new JsonObject[]{g, before}) {
            if (changed != null) changed.addProperty("timestamp", integer(changed, "timestamp", 0) + 1);
        }
    }
}
