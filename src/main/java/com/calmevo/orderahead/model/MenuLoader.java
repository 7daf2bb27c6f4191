/*
 * Loads and caches one store's menu for one fulfillment type, and lets callers share a single
 * promise. It fetches again when the last success is over fifteen minutes old or the last attempt
 * was rejected. A successful fetch replaces json, pushes it to the context, settles the one-time
 * categories promise and delivers the menu availability through pendingMenu. The remaining getters
 * read store flags, hours and times from json or the context, choosing delivery or preparation
 * times by the fulfillment type.
 */
package com.calmevo.orderahead.model;

import com.koushikdutta.async.future.FutureCallback;
import com.calmevo.orderahead.app.ApiUrls;
import com.calmevo.orderahead.lib.AppUtils;
import com.calmevo.orderahead.lib.JsonUtils;
import com.calmevo.orderahead.lib.ResultChecks;
import org.jdeferred.impl.DeferredObject;
import org.jdeferred.Deferred;
import org.jdeferred.Promise;

import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONObject;

public class MenuLoader extends BaseModel {

    /**
     * Zero means nothing has been fetched yet, which keeps isStale true until the first success.
     */
    private long lastFetchMillis = 0;
    private Deferred<StoreMenu, Exception, Number> pendingMenu;
    /**
     * Created once and settled only by the first successful fetch. Later fetches leave it resolved
     * with that first result.
     */
    private Deferred<StoreMenu, Exception, Number> categoriesPending
        = new DeferredObject<StoreMenu, Exception, Number>();
    private boolean categoriesLoaded = false;

    public MenuLoader(JSONObject json, Store store, FulfillmentType type) {
        super(json, store, type);
    }

    public boolean isFetching() {
        return pendingMenu != null && pendingMenu.isPending();
    }

    public boolean isStale() {
        // Fifteen minutes is 900000 ms, so a success at time t keeps the menu fresh until
        // t+900000.
        return System.currentTimeMillis() - lastFetchMillis > 1000*60*15;
    }

    public Promise<StoreMenu, Exception, Number> refresh() {
        // Clearing the timestamp forces a new fetch only when no request is in flight. Otherwise
        // loadMenu returns the pending promise.
        lastFetchMillis = 0;
        return loadMenu();
    }

    public Promise<StoreMenu, Exception, Number> categoriesFuture() {
        return categoriesPending.promise();
    }

    private void fetchMenu() {
        AppUtils.debugLog(this, "Menu Endpoint: " + ApiUrls.menuUrlForType(getContext(), settings));

        ResultChecks.ion()
        .load(ApiUrls.menuUrlForType(getContext(), settings))
        .asString()
        .setCallback(
            new FutureCallback<String>() {
                @Override
                public void onCompleted(Exception e, String data) {
                    if (e == null) {
                        lastFetchMillis = System.currentTimeMillis();

                        JSONObject obj = JsonUtils.parseJsonObject(data);

                        json = obj;
                        getContext().updateData(obj);

                        if (categoriesPending.isPending())
                            categoriesPending.resolve(getContext().getAvailability(getSettings()));

                        // If pendingMenu is null or already settled at this point, a fresh
                        // deferred is made to carry this result.
                        if (AppUtils.isNullOrDone(pendingMenu))
                            pendingMenu = new DeferredObject<StoreMenu, Exception, Number>();

                        AppUtils.deliverIfReady(pendingMenu, getContext().getAvailability(getSettings()));

                    } else {
                        // A failure leaves lastFetchMillis unchanged, so the last success still
                        // decides staleness.
                        AppUtils.deliverErrorIfReady(pendingMenu, e);
                    }
                }
            }
        );
    }

    public Promise<StoreMenu, Exception, Number> loadMenu() {
        // Starts a fetch with no promise, with a stale idle promise, or with a rejected one; otherwise callers share the request in flight.
        if (pendingMenu == null || (!pendingMenu.isPending() && isStale()) || pendingMenu.isRejected()) {
            pendingMenu = new DeferredObject<StoreMenu, Exception, Number>();

            fetchMenu();
        }

        return pendingMenu.promise();
    }

    public boolean tipsAllowed() {
        return json.optBoolean("tips_allowed");
    }

    public boolean categoriesReady() {
        return categoriesPending.isResolved();
    }

    public void loadCategories() {
        // The flag and the removal of the key make this run once. A later fetch that brings the
        // key back is not read, because categoriesLoaded stays true.
        if (!categoriesLoaded && json.has("all_menu_categories")) {
            JSONArray categories = JsonUtils.getJsonArray(json, "all_menu_categories");

            for (int i=0; i<categories.length(); i++) {
                JSONObject category = categories.optJSONObject(i);

                getContext().putOffer(new MenuCategory(category, context, getSettings()));
            }

            categoriesLoaded = true;

            json.remove("all_menu_categories");
        }
    }

    public StoreHours getStoreHours() {
        // Context hours win when the store has menu hours. Otherwise hours come from store_hours,
        // or null when that key is missing.
        return getContext().hasMenuHours() ?
                getAlternateHours() :
                json.has("store_hours") ? new StoreHours(json.optJSONArray("store_hours")) : null;
    }

    public StoreHours getAlternateHours() {
        return getContext().getHours(settings);
    }

    public Calendar getTimestamp() {
        return Store.storeTimeAt(json, lastFetchMillis);
    }

    public boolean allowsAdvanceOrdering() {
        // Defaults to true when the flag is absent, whereas tipsAllowed defaults to false.
        return json.optBoolean("allow_advance_ordering", true);
    }

    public boolean isClosed() {
        return Store.isClosedForOrders(json);
    }

    public boolean isNotAcceptingOrders() {
        return Store.isNotAcceptingOrders(json);
    }

    public String getStoreMessage() {
        return JsonUtils.getStringOrDefault(json, "store_message", "");
    }

    public int getWaitTime(boolean limitedCooldown, Bag session) {
        return settings.isDeliveryType() ?
                getContext().getTotalPrepTime(limitedCooldown, session) :
                getContext().getPrepTime(limitedCooldown, session);
    }

    public int getEstimate(boolean limitedCooldown, DeliveryAddress address) {
        return settings.isDeliveryType() ?
                getContext().getDeliveryTimeTo(limitedCooldown, address) :
                getContext().getPrepDuration(limitedCooldown);
    }

    public int getMinimum(DeliveryAddress address) {
        // Types that are not delivery have no minimum and return 0.
        return settings.isDeliveryType() ? getContext().getDeliveryTimeFor(address) : 0;
    }
}
