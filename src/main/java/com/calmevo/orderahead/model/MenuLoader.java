package com.calmevo.orderahead.model;

import com.d.a.b.f;
import com.calmevo.orderahead.app.ApiUrls;
import com.calmevo.orderahead.lib.AppUtils;
import com.calmevo.orderahead.lib.JsonUtils;
import com.calmevo.orderahead.lib.ResultChecks;
import c.a.a.d_2;
import c.a.b_2;
import c.a.g;

import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONObject;

public class MenuLoader extends BaseModel {

    private long lastFetchMillis = 0;
    private b_2<Menu2, Exception, Number> pendingMenu;
    private b_2<Menu2, Exception, Number> categoriesPending
        = new d_2<Menu2, Exception, Number>();
    private boolean categoriesLoaded = false;

    public MenuLoader(JSONObject json, Store store, FulfillmentType type) {
        super(json, store, type);
    }

    public boolean isFetching() {
        return pendingMenu != null && pendingMenu.b();
    }

    public boolean isStale() {
        // Data older than 15 minutes (900000 ms) counts as stale.
        return System.currentTimeMillis() - lastFetchMillis > 1000*60*15;
    }

    public g<Menu2, Exception, Number> refresh() {
        // Resetting the fetch time makes the data look stale, so loadMenu may start a new request.
        lastFetchMillis = 0;
        return loadMenu();
    }

    public g<Menu2, Exception, Number> categoriesFuture() {
        return categoriesPending.a();
    }

    private void fetchMenu() {
        AppUtils.debugLog(this, "Menu Endpoint: " + ApiUrls.menuUrlForType(getContext(), fulfillmentType));

        ResultChecks.createResultSource()
        .b(ApiUrls.menuUrlForType(getContext(), fulfillmentType))
        .b()
        .a(
            new f<String>() {
                @Override
                public void a(Exception e, String data) {
                    if (e == null) {
                        // Timestamp set only on success, so failed fetches keep the menu stale.
                        lastFetchMillis = System.currentTimeMillis();

                        JSONObject obj = JsonUtils.parseJsonObject(data);

                        json = obj;
                        getContext().updateData(obj);

                        // Categories resolve only once; later fetches leave the first result in
                        // place.
                        if (categoriesPending.b())
                            categoriesPending.a(getContext().getAvailability(getSettings()));

                        // A promise already settled gets a new one so this result can still be
                        // delivered.
                        if (AppUtils.isNullOrDone(pendingMenu))
                            pendingMenu = new d_2<Menu2, Exception, Number>();

                        AppUtils.deliverIfReady(pendingMenu, getContext().getAvailability(getSettings()));

                    } else {
                        AppUtils.deliverErrorIfReady(pendingMenu, e);
                    }
                }
            }
        );
    }

    public g<Menu2, Exception, Number> loadMenu() {
        // Starts a fetch with no promise, with a stale idle promise, or with one in the state d()
        // reports; otherwise callers share the request in flight.
        if (pendingMenu == null || (!pendingMenu.b() && isStale()) || pendingMenu.d()) {
            pendingMenu = new d_2<Menu2, Exception, Number>();

            fetchMenu();
        }

        return pendingMenu.a();
    }

    public boolean tipsAllowed() {
        return json.optBoolean("tips_allowed");
    }

    public boolean categoriesReady() {
        return categoriesPending.c();
    }

    public void loadCategories() {
        // Runs once; the array is removed afterwards to free the parsed JSON.
        if (!categoriesLoaded && json.has("all_menu_categories")) {
            JSONArray categories = JsonUtils.getJsonArray(json, "all_menu_categories");

            for (int i=0; i<categories.length(); i++) {
                JSONObject category = categories.optJSONObject(i);

                getContext().putOffer(new MenuCategory(category, store, getSettings()));
            }

            categoriesLoaded = true;

            json.remove("all_menu_categories");
        }
    }

    public StoreHours getStoreHours() {
        return getContext().hasMenuHours() ?
                getAlternateHours() :
                json.has("store_hours") ? new StoreHours(json.optJSONArray("store_hours")) : null;
    }

    public StoreHours getAlternateHours() {
        return getContext().getHours(fulfillmentType);
    }

    public Calendar getTimestamp() {
        return Store.getCurrentHoursBlock(json, lastFetchMillis);
    }

    public boolean allowsAdvanceOrdering() {
        return json.optBoolean("allow_advance_ordering", true);
    }

    public boolean isClosed() {
        return Store.isClosedState(json);
    }

    public boolean isOpen() {
        // Returns the value of isNotAcceptingOrders directly, so its meaning is not inverted here.
        return Store.isNotAcceptingOrders(json);
    }

    public String getStoreMessage() {
        return JsonUtils.getStringOrDefault(json, "store_message", "");
    }

    public int getWaitTime(boolean limitedCooldown, Bag session) {
        return fulfillmentType.isDeliveryType() ?
                getContext().getTotalPrepTime(limitedCooldown, session) :
                getContext().getScaledPrepTime(limitedCooldown, session);
    }

    public int getEstimate(boolean limitedCooldown, DeliveryAddress address) {
        return fulfillmentType.isDeliveryType() ?
                getContext().getDeliveryTimeTo(limitedCooldown, address) :
                getContext().getPrepDuration(limitedCooldown);
    }

    public int getMinimum(DeliveryAddress address) {
        return fulfillmentType.isDeliveryType() ? getContext().getDeliveryTimeFor(address) : 0;
    }
}
