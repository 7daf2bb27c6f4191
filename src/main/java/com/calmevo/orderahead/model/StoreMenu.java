/*
 * Presents one store's menu for a fulfillment type and an optional requested time, delegating data
 * and hours to the MenuLoader the store returns for that fulfillment type. Readiness is tracked in
 * loadState: once the loader's categories are known, the constructor waits on every category's
 * ready() promise and then hands loadState to AppUtils.deliverIfReady, while refresh() calls each
 * category's load() so those promises can resolve. Category ids are looked up once for the
 * requested time and cached. Order status is derived from menu hours and store flags and cached,
 * being recomputed at most every 30 seconds.
 */
package com.calmevo.orderahead.model;

import com.calmevo.orderahead.app.AppServices;
import com.calmevo.orderahead.lib.AppUtils;
import com.calmevo.orderahead.lib.DateTimeUtils;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.jdeferred.Deferred;
import org.jdeferred.DoneCallback;
import org.jdeferred.Promise;

public class StoreMenu {
    private final Store storeConfig;
    private final FulfillmentType customer;
    /**
     * Null means as soon as possible; getRequestedTime then derives a time from the store clock
     * plus the wait time.
     */
    private final Calendar requestedTime;
    /**
     * Available category ids, cached on the first read after categories are ready and not reset
     * afterwards.
     */
    private String[] itemIds;

    public StoreMenu(Store pickupLocation, FulfillmentType checkoutContext, Calendar checkoutTime) {
        storeConfig = pickupLocation;
        customer = checkoutContext;
        requestedTime = checkoutTime;
        // Starts the readiness chain when the loader's categories arrive; the callback looks up
        // this menu's own categories rather than using its result.
        store().categoriesFuture().done(new DoneCallback<StoreMenu>() {
            @Override
            public void onDone(StoreMenu result) {
                // A time with no categories has nothing to wait for (when() refuses no promises).
                if (getItems().length == 0) {
                    AppUtils.deliverIfReady(loadState, StoreMenu.this);
                    return;
                }
                // Waits for every category's ready() promise; a category resolves either at
                // construction or after a successful load(), which refresh() starts.
                new org.jdeferred.impl.DefaultDeferredManager().when(AppUtils.mapArray(getItems(), new AppUtils.Mapper<MenuCategory, Promise>() {
                    @Override
                    public Promise map(MenuCategory obj) {
                        return obj.ready();
                    }
                }, Promise.class)).done(new DoneCallback<org.jdeferred.multiple.MultipleResults>() {
                    @Override
                    public void onDone(org.jdeferred.multiple.MultipleResults resultMultiple) {
                        AppUtils.deliverIfReady(loadState, StoreMenu.this);
                    }
                });
            }
        });
    }

    public Promise<StoreMenu, Exception, Number> ready() {
        // ready() and whenLoaded() return the loader's promises, not loadState; only refresh()
        // hands out loadState.
        return store().refresh();
    }

    public Promise<StoreMenu, Exception, Number> whenLoaded() {
        return store().loadMenu();
    }

    public Promise<StoreMenu, Exception, Number> refresh() {
        whenLoaded().done(new DoneCallback<StoreMenu>() {
            @Override
            public void onDone(StoreMenu result) {
                // Categories are only loaded while this menu is still pending, so no new requests
                // start once it has been delivered.
                if (loadState.isPending()) {
                    MenuCategory[] cats = getItems();
                    for (MenuCategory cat : cats) {
                        cat.load();
                    }
                }
            }
        });
        return loadState.promise();
    }
    /**
     * Field initializers run before the constructor body, so this deferred exists when the
     * constructor's callbacks use it even though it is declared later.
     */
    private Deferred<StoreMenu, Exception, Number> loadState = new org.jdeferred.impl.DeferredObject<StoreMenu, Exception, Number>();

    public Calendar getRequestedTime() {
        if (requestedTime != null) {
            return requestedTime;
        }
        // Cloned so the addition does not change the loader's timestamp; field 12 is
        // Calendar.MINUTE, so the wait time is added in minutes.
        Calendar calendar = (Calendar)getCurrentTime().clone();
        calendar.add(12, getWindowMinutes(true));
        return calendar;
    }

    public Calendar getCurrentTime() {
        return store().getTimestamp();
    }

    private MenuLoader store() {
        return getStore().getStoreMenu(customer);
    }

    public boolean isAvailable() {
        return store().categoriesReady() && itemsReady();
    }

    private String[] getItemIds() {
        if (itemIds == null) {
            // Nothing is cached before categories are ready, so a later call can still compute the
            // real list.
            if (!store().categoriesReady()) {
                return new String[]{};
            }

            // The ids depend on the requested time and the offset at the moment of first read.
            itemIds = getStore().getAvailableMenuIds(customer, getRequestedTime(), getOffsetMinutes());
        }

        return itemIds;
    }

    public int getItemCount() {
        return getItemIds().length;
    }

    public MenuCategory[] getItems() {
        return AppUtils.mapArray(getItemIds(), new AppUtils.Mapper<String, MenuCategory>() {
            @Override
            public MenuCategory map(String obj) {
                return StoreMenu.this.getItemById(obj);
            }
        }, MenuCategory.class);
    }

    public MenuCategory getItem(int index) {
        return getItems()[index];
    }

    public MenuItem findMenuItem(String id) {
        MenuCategory[] cats = getItems();
        MenuItem item = null;

        // The first category that is ready and lists the id wins; the item itself comes from the
        // store's shared menu data.
        for (MenuCategory cat : cats) {
			// Migrating first builds the category's id set that containsItem reads.
			cat.prepare();
            if (cat.isReady() && cat.containsItem(id)) {
                item = getStore().getMenu(customer, id);
                break;
            }
        }

        return item;
    }

    public boolean canFulfill(Bag checkCart) {
        boolean success = false;

        // Returns false at the first cart item not on this menu; an empty cart yields true.
        for (int i = 0; i < checkCart.getItemCount(); i++) {
            CartItem item = checkCart.getItem(i);
            if (findMenuItem(item.getMenuItemId()) == null) {
                return success;
            }
        }

        success = true;
        return success;
    }

    public Promise<StoreMenu, Exception, Number> resolve(Bag checkCart) {
        // A cart fully covered by the current menu just waits for the loader; otherwise categories
        // are reloaded through refresh().
        return canFulfill(checkCart) ? whenLoaded() : refresh();
    }

    private boolean allReady(final String[] theIds) {
        Boolean[] loadStates = AppUtils.mapArray(theIds, new AppUtils.Mapper<String, Boolean>() {
            @Override
            public Boolean map(String obj) {
                return getItemById(obj).isReady();
            }
        }, Boolean.class);

        // ANDs the flags starting from true, so an empty id list counts as ready.
        return AppUtils.fold(loadStates, AppUtils.AND, true);
    }

    public void reloadItems() {
        MenuCategory[] cats = getItems();
        if (cats != null) {
            for (MenuCategory cat : cats) {
                cat.load();
            }
        }
    }

    private boolean itemsReady() {
        return allReady(getItemIds());
    }

    private MenuCategory getItemById(String theId) {
        return getStore().getOffer(customer, theId);
    }

    public StoreHours getHours() {
        return store().getAlternateHours();
    }

    public StoreHours getOpenHours() {
        return store().getStoreHours();
    }

    public boolean isStale() {
        return store().isStale();
    }

    public boolean isFetching() {
        return store().isFetching();
    }

    public int getTimeOffset() {
        // Only delivery adds the store's delivery time range; other fulfillment types add nothing.
        return getContext().isDeliveryType() ? getStore().getDeliveryTimeRange() : 0;
    }

    public Store getStore() {
        return storeConfig;
    }

    public FulfillmentType getContext() {
        return customer;
    }

    public String getOpeningText() {
        Calendar requestedTime = (Calendar) getRequestedTime().clone();
        StoreHours.HoursWindow window = getHours().findWindow(requestedTime, getOffsetMinutes());
        String detail = "";
        // No hours window for the requested time gives an empty string.
        if (window == null) {
            return detail;
        }
        // Field 7 is Calendar.DAY_OF_WEEK. On the same weekday, a window opening 45 minutes after
        // the requested time gives "in 45 minutes", one opening 90 minutes after gives "at" plus
        // the h:mm aa time, and a window already open gives "".
        if (requestedTime.get(7) == window.getWeekday().calendarDay) {
            int minutes = (int)((window.getOpenCalendar().getTimeInMillis() - requestedTime.getTimeInMillis()) / 60000);
            if (minutes <= 0) {
                detail = "";
            } else if (minutes < 1) {
                detail = "in less than a minute";
            } else {
                detail = minutes < 60 ?
                           "in " + minutes + " " + AppUtils.pluralize(minutes, "minute") :
                           "at " + DateTimeUtils.formatCalendar(window.getOpenCalendar(), "h:mm aa");
            }
        } else {
            // A copy of the requested time is moved forward a day; the stored one stays.
            requestedTime.add(7, 1);
            if (requestedTime.get(7) == window.getWeekday().calendarDay) {
                detail = "tomorrow at " + DateTimeUtils.formatCalendar(window.getOpenCalendar(), "h:mm aa");
            } else {
                // Days further off name the weekday taken from the opening calendar.
                detail = DateTimeUtils.formatCalendar(window.getOpenCalendar(), "dddd 'at' h:mm aa");
            }
        }

        return detail;
    }

    public OrderStatus getStatus() {
        OrderStatus status;
        // Stores with menu hours use the throttled cached status; others ask the loader directly.
        if (storeConfig.hasMenuHours()) {
            ensureStatus();
            status = cachedStatus;
        } else {
            status = store().isClosed() ? OrderStatus.OPEN_NOW : OrderStatus.CLOSED;
        }

        return status;
    }

    public void ensureStatus() {
        if (cachedStatus == null) {
            updateStatus();
        }
    }

    public boolean canOrder() {
        boolean value = true;
        if (!isOpenNow()) {
            OrderStatus status = getStatus();
            // Outside the open statuses only COMING_SOON and NOT_ACCEPTING_ORDERS block ordering;
            // CLOSED still allows it.
            value = !(status == OrderStatus.COMING_SOON || status == OrderStatus.NOT_ACCEPTING_ORDERS);
        }
        return value;
    }

    public boolean isOpenNow() {
        OrderStatus status = getStatus();
        return status == OrderStatus.OPEN_NOW || status == OrderStatus.OPEN_LATER;
    }

    public boolean isOpenLater() {
        return getStatus() == OrderStatus.OPEN_LATER;
    }

    public boolean isOpenNowRefreshed() {
        // updateStatus is throttled, so two calls close together can return the same cached
        // answer.
        updateStatus();
        return isOpenNow();
    }

    public boolean isOpenLaterRefreshed() {
        return isOpenNowRefreshed() && isOpenLater();
    }

    // Recomputes the cached status at most once every 30 seconds.
    public void updateStatus() {
        // lastStatusMillis starts at 0, so the first call computes the status.
        if (storeConfig.hasMenuHours() && System.currentTimeMillis() - lastStatusMillis > 30000) {
            cachedStatus = computeStatus(getHours());
            lastStatusMillis = System.currentTimeMillis();
        }
    }

    private OrderStatus computeStatus(StoreHours hours) {
        Calendar now = getRequestedTime();
        StoreHours.HoursWindow window = hours.windowAt(now, getOffsetMinutes(), false);
        // Flags take precedence over hours: coming soon first, then not accepting orders, then no
        // window (CLOSED), then whether the window is open at the requested time.
        return storeConfig.isComingSoon() ? OrderStatus.COMING_SOON : isNotAcceptingOrders() ?
                OrderStatus.NOT_ACCEPTING_ORDERS : window == null ? OrderStatus.CLOSED :
                window.isOpenAt(now) ? OrderStatus.OPEN_NOW : OrderStatus.OPEN_LATER;
    }

    public boolean allowsPreorder() {
        return store().allowsAdvanceOrdering();
    }

    public boolean tipsAllowed() {
        return store().tipsAllowed();
    }

    public int getLeadMinutes() {
        // The minimum is based on the delivery address of the app-wide bag.
        return store().getMinimum(AppServices.getBag().getDeliveryAddress());
    }

    public boolean isNotAcceptingOrders() {
        return store().isNotAcceptingOrders();
    }

    public boolean canSchedule() {
        // True only for delivery orders when the store has a long prep duration or is busy now.
        return customer.isDeliveryType() && storeConfig.hasLongPrepDuration() ||
                customer.isDeliveryType() && storeConfig.isBusyNow();
    }

    public String getMessage() {
        return store().getStoreMessage();
    }
    
    public enum OrderStatus {
        OPEN_NOW("open_now"), OPEN_LATER("open_later"), CLOSED("closed"),
        NOT_ACCEPTING_ORDERS("not_accepting_orders"), COMING_SOON("coming_soon");
        /**
         * Maps each code string to its constant, filled once when the enum class loads.
         */
        private static final Map<String, OrderStatus> byCode = new HashMap<>();
        public final String code;

        static {
            for (OrderStatus status: OrderStatus.values()) {
                byCode.put(status.code, status);
            }
        }

        OrderStatus(String codeString) {
            this.code = codeString;
        }
    }
    private OrderStatus cachedStatus = null;
    private long lastStatusMillis = 0;

    private int getOffsetMinutes() {
        // Passes true when no time was requested and false for a scheduled time.
        return getWindowMinutes(requestedTime == null);
    }

    public int getWindowMinutes(boolean isPickup) {
        // Reads the app-wide bag; getMinutesFor takes an explicit cart instead.
        return store().getWaitTime(isPickup, AppServices.getBag());
    }

    public int getWindowMinutesFor(Bag cart) {
        return getMinutesFor(requestedTime == null, cart);
    }

    public int getMinutesFor(boolean isPickup, Bag cart) {
        return store().getWaitTime(isPickup, cart);
    }

    public int getTotalMinutes(boolean isPickup, Bag cart) {
        // Adds the delivery offset from getTimeOffset to the loader's wait time; for non-delivery
        // contexts the offset is 0.
        return getMinutesFor(isPickup, cart) + getTimeOffset();
    }
}
