/*
 * Sends named events with property maps to the analytics client, and builds those maps from
 * stores, orders, cart items and bags. initAnalytics must run before anything is recorded: until
 * it has built the client, trackEvent, identifyUser and trackSignOut do nothing. The property
 * builders are composed, so an added-item or checkout event carries item or total fields plus the
 * store fields when the bag has a store. Amounts are reported divided by 100.0.
 */
package com.calmevo.orderahead.app;

import android.app.Activity;
import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.calmevo.orderahead.model.AccountManager;
import com.calmevo.orderahead.model.Bag;
import com.calmevo.orderahead.model.CartItem;
import com.calmevo.orderahead.model.Order;
import com.calmevo.orderahead.model.Store;
import com.segment.analytics.Analytics;
import com.segment.analytics.Options;
import com.segment.analytics.Properties;
import com.segment.analytics.Traits;

/**
 * Static analytics facade over the analytics client. The client is built only when the manifest
 * carries a write key (meta-data WRITE_KEY_META); without one every call records nothing.
 */
public class AppEventTracker {
    public static final String WRITE_KEY_META = "com.calmevo.orderahead.ANALYTICS_WRITE_KEY";

    private static Analytics analytics;

    public static void initAnalytics(Application application) {
        String writeKey = null;
        try {
            ApplicationInfo info = application.getPackageManager()
                    .getApplicationInfo(application.getPackageName(), PackageManager.GET_META_DATA);
            // A missing meta-data bundle or missing key leaves writeKey null; an empty key is
            // treated the same way below.
            writeKey = info.metaData != null ? info.metaData.getString(WRITE_KEY_META) : null;
        } catch (PackageManager.NameNotFoundException e) {
            // no key: analytics stay off
        }
        if (writeKey != null && writeKey.length() > 0) {
            analytics = new Analytics.Builder(application, writeKey).build();
        }
    }

    public static void trackEvent(String event) {
        // Events without extra data still send an empty Properties object.
        trackEvent(event, new Properties());
    }

    public static void trackEvent(String event, Properties properties) {
        if (analytics != null) {
            analytics.track(event, properties);
        }
    }

    /**
     * Identifies the signed-in user; does nothing while logged out.
     */
    public static void identifyUser() {
        AccountManager session = AppServices.getSession();
        // Needs the client, a session and a logged-in session; the user id becomes the identity,
        // and the email and names become the traits.
        if (analytics != null && session != null && session.isLoggedIn()) {
            Traits traits = new Traits().putEmail(session.getEmail())
                    .putFirstName(session.getFirstName())
                    .putLastName(session.getLastName());
            analytics.identify(session.getUserId(), traits, new Options());
        }
    }

    public static void trackSignOut() {
        // Recorded before reset so the event still carries the identity being signed out.
        trackEvent("signed_out");
        if (analytics != null) {
            analytics.reset();
        }
    }

    public static Properties buildStoreProps(Store store) {
        return new Properties().putValue("store_id", store.getId())
                .putValue("store", store.getDisplayName());
    }

    public static Properties buildOrderProps(Order order) {
        // The total is divided by 100.0, so a total of 1250 is reported as price 12.5.
        return new Properties().putValue("past_order", order.getId())
                .putValue("store_id", order.getStoreId())
                .putValue("store", order.getStoreName())
                .putValue("price", order.getTotal() / 100.0D);
    }

    public static Properties buildOrderItemProps(CartItem item) {
        return new Properties().putValue("item_id", item.getMenuItemId())
                .putValue("item", item.getMenuItemName())
                .putValue("item_quantity", item.getQuantity())
                .putValue("price", item.getAmount() / 100.0D);
    }

    public static Properties buildAddedItemProps(CartItem item, Bag bag) {
        // Item fields come first; putAll then adds store_id and store, which no item key overlaps.
        Properties properties = buildOrderItemProps(item);
        if (bag.getStore() != null) {
            properties.putAll(buildStoreProps(bag.getStore()));
        }
        return properties;
    }

    public static Properties buildOrderTotalProps(Bag bag) {
        // Price is the bag's payable total over 100.0, alongside the bag's total item count.
        Properties properties = new Properties().putValue("price", bag.getPayableTotal() / 100.0D)
                .putValue("item_count", bag.getTotalCount());
        if (bag.getStore() != null) {
            properties.putAll(buildStoreProps(bag.getStore()));
        }
        return properties;
    }

    public static void trackAddedItem(CartItem item, Bag bag) {
        trackEvent("item_added", buildAddedItemProps(item, bag));
    }

    public static void trackOrderPlaced(Bag bag, Order order) {
        // Checkout carries the bag totals and store fields plus the new order's id.
        trackEvent("checkout_success", buildOrderTotalProps(bag).putValue("order_id", order.getId()));
    }

    /**
     * Load time of a store menu and whether it loaded, with where the store was opened from.
     */
    public static void trackMenuLoad(Store store, AccountManager session, Bag bag, String source,
                                     long millis, boolean resolved) {
        // Menu load data joins the store fields; source, elapsed millis and success come from the
        // caller, and the preparation type is the string form of the bag's fulfillment.
        trackEvent("store_menu_loaded", buildStoreProps(store)
                .putValue("source", source)
                .putValue("load_time", millis)
                .putValue("success", resolved)
                .putValue("preparation_type", String.valueOf(bag.getFulfillment()))
                .putValue("logged_in", session.isLoggedIn()));
    }

    /**
     * This build has no ad-attribution tracker, so there is no tracker id and no session to start
     * or stop.
     */
    public static String getTrackerId() {
        return null;
    }

    public static void startAdTracking(Activity activity) {
    }

    public static void stopAdTracking() {
    }

    /**
     * Picks one of two variants for an experiment, stable for this device and experiment name.
     */
    public static String getAbTestVariant(String name, String variantA, String variantB) {
        // The low bit of the hash picks the variant: an even hash code such as 6 gives variantA,
        // and an odd one, including negatives such as -3, gives variantB. The same device id and
        // name always hash alike.
        return ((DeviceId.getDeviceId() + name).hashCode() & 1) == 0 ? variantA : variantB;
    }
}
