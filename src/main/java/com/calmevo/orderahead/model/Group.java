/*
 * Wraps one group order's JSON and starts from only a store id until a fetch fills in the rest.
 * Each applied response clears the cached ready time and posts a BagGroupHolder on the app event
 * bus. Totals walk the "bags" array and use the caller's local Bag in place of that participant's
 * server copy. Pricing and entry listing drop items whose menu item id is absent from the menu,
 * which comes from the lazily built Store for the group's preparation type and ready time. As a
 * Tickable it refetches itself.
 */
package com.calmevo.orderahead.model;

import com.calmevo.orderahead.R;
import com.calmevo.orderahead.app.ApiUrls;
import com.calmevo.orderahead.app.ArgumentHolders;
import com.calmevo.orderahead.app.AppServices;
import com.calmevo.orderahead.json.JsonArrayWrapper;
import com.calmevo.orderahead.json.JsonObjectWrapper;
import com.calmevo.orderahead.lib.AppUtils;
import com.calmevo.orderahead.lib.DateTimeUtils;
import com.calmevo.orderahead.lib.Tickable;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class Group extends JsonApiRequest<Group> implements Tickable {
    /**
     * Holds the Store despite its name. getStore builds it once, and applyData does not reset it,
     * so it keeps the store id and name from the first call.
     */
    private Store menu;
    /**
     * Parse cache for getReadyTime; null means either not parsed yet or no ready_time present.
     */
    private Calendar readyTime = null;

    /**
     * Starts with only "id", which is all isValid requires; other fields arrive with the first
     * fetch.
     */
    public Group(String storeId) {
        this.data = new JsonObjectWrapper();
        data.putString("id", storeId);
    }

    @Override protected boolean isValid(JsonObjectWrapper data) {
        return hasIdField(data);
    }

    @Override protected void setData(JsonObjectWrapper data) {
        applyData(data);
    }

    /**
     * Clearing readyTime first makes the next getReadyTime parse the new value. The event is
     * posted after super.applyData, so listeners read the new data.
     */
    protected void applyData(JsonObjectWrapper data) {
        readyTime = null;
        super.applyData(data);
        AppServices.getEventBus().post(new ArgumentHolders.BagGroupHolder(this));
    }

    public boolean hasOrderLimit() {
        return data.hasValue("participant_order_limit");
    }

    /**
     * An absent limit gives Integer.MAX_VALUE, so any int count stays at or below it.
     */
    public int getOrderLimit() {
        return data.getIntOr("participant_order_limit", Integer.MAX_VALUE);
    }

    public long getTimestamp() {
        return data.getIntOr("timestamp", 0);
    }

    public String getStoreId() {
        return data.getString("store_id");
    }

    /**
     * Active means no order placed yet and not past the expiry window.
     */
    public boolean isActive() {
        return !hasOrder() && !isExpired();
    }

    public boolean hasOrder() {
        return data.hasValue("order");
    }

    /**
     * A null current never matches, so no server bag is skipped.
     */
    private boolean isSameParticipant(JsonObjectWrapper bag, Bag current) {
        return (current != null && BagGroup.readId(bag).equals(current.getId()));
    }

    /**
     * Sums item quantities over the server bags, but replaces the bag whose id equals current's id
     * with current's own count. Example: bag A holds quantities 1 and 3, bag B has current's id
     * and holds 5, and current.getTotalCount() is 4; the result is 1 + 3 + 4 = 8.
     */
    public int getTotalItemCount(Bag current) {
        int amount = 0;
        JsonArrayWrapper bagGroups = getBags();
        for (int bi = 0; bi < bagGroups.size(); ++bi) {
            JsonObjectWrapper bagGroup = bagGroups.getJsonObject(bi);
            if (!isSameParticipant(bagGroup, current)) {
                JsonArrayWrapper items = BagGroup.findBagItems(bagGroup);
                for (int ii = 0; ii < items.size(); ++ii) {
                    JsonObjectWrapper item = items.getJsonObject(ii);
                    amount += BagItem.readQuantity(item);
                }
            }
        }
        if (current != null) {
            amount += current.getTotalCount();
        }
        return amount;
    }

    /**
     * Uses the same substitution as getTotalItemCount. Another participant's item adds its
     * CartItem amount only if its menu item id is found in the current menu, while current adds
     * its getTotalPrice unchanged.
     */
    public int getTotal(Bag current) {
        int amount = 0;
        JsonArrayWrapper bagGroups = getBags();
        for (int bi = 0; bi < bagGroups.size(); ++bi) {
            JsonObjectWrapper bagGroup = bagGroups.getJsonObject(bi);
            if (!isSameParticipant(bagGroup, current)) {
                JsonArrayWrapper items = BagGroup.findBagItems(bagGroup);
                for (int ii = 0; ii < items.size(); ++ii) {
                    JsonObjectWrapper item = items.getJsonObject(ii);
                    if (getMenu().findMenuItem(BagItem.readMenuItemId(item)) != null) {
                        amount += (new CartItem(item, getStore(), getPreparationType())).getAmount();
                    }
                }
            }
        }
        if (current != null) {
            amount += current.getTotalPrice();
        }
        return amount;
    }

    // Expired once created more than a day ago.
    public boolean isExpired() {
        return Calendar.getInstance().getTimeInMillis() - getCreatedAt().getTimeInMillis() > 86400000L;
    }

    private Calendar getCreatedAt() {
        return DateTimeUtils.parseDateTime(data.getString("created_at"),
                "yyyy-MM-dd'T'HH:mm:ssZZZZZ");
    }

    public Calendar getReadyTime() {
        // Parsed once and then cached. A later data update clears the cache.
        if (readyTime == null && data.hasValue("ready_time")) {
            readyTime = DateTimeUtils.parseDateTime(data.getString("ready_time"),
                    "yyyy-MM-dd'T'HH:mm:ssZZZZZ");
        }
        return readyTime;
    }

    /**
     * With no ready time this shows the ASAP string. A time today shows only "h:mm a", and any
     * other day adds "MMM d, ".
     */
    public String getReadyTimeLabel() {
        Calendar readyTime = getReadyTime();
        if (readyTime == null) {
            return AppServices.getStringById(R.string.group_asap);
        } else {
            return (DateTimeUtils.isToday(readyTime) ?
                    AppUtils.formatResource(R.string.group_at, DateTimeUtils.formatCalendar(readyTime, "h:mm a")) :
                    AppUtils.formatResource(R.string.group_on, DateTimeUtils.formatCalendar(readyTime, "MMM d, h:mm a")));
        }
    }

    public Store getStore() {
        if (menu == null) {
            menu = new Store(getStoreId(), null, getStoreName());
        }
        return menu;
    }

    public StoreMenu getMenu() {
        return getStore().loadAvailability(getPreparationType(), getReadyTime());
    }

    @Override public String getUrl() {
        return ApiUrls.bagGroupUrl(this);
    }

    protected boolean hasIdField(JsonObjectWrapper data) {
        return data.has("id");
    }

    public String getOwnerName() {
        return data.hasValue("owner") ? getOwnerJson().getString("first_name") : AppServices.getStringById(R.string.group_default_owner_name);
    }

    private JsonObjectWrapper getOwnerJson() {
        return data.getObject("owner");
    }

    public String getStoreName() {
        return data.getString("store_name");
    }

    public FulfillmentType getPreparationType() {
        return FulfillmentType.fromCode(data.getInt("preparation_type"));
    }

    private static boolean matchesBagName(JsonObjectWrapper bagGroup, String userName) {
        return BagGroup.readId(bagGroup).equals(userName);
    }

    private static boolean matchesItemId(JsonObjectWrapper bagGroup, AccountManager accountManager) {
        return BagGroup.readUserId(bagGroup).equals(accountManager.getUserId());
    }

    /**
     * A non-null accountManager selects matching by user id, and userName is then ignored.
     * Otherwise each bag's id is compared with userName. An empty bags array gives false.
     */
    private boolean containsItem(String userName, AccountManager accountManager) {
        JsonArrayWrapper bagGroups = getBags();
        for (int i = 0; i < bagGroups.size(); ++i) {
            if (accountManager != null) {
                if (matchesItemId(bagGroups.getJsonObject(i), accountManager)) {
                    return true;
                }
            } else if (matchesBagName(bagGroups.getJsonObject(i), userName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * A null name returns false without scanning.
     */
    public boolean hasBagFor(String userName) {
        return userName != null && containsItem(userName, null);
    }

    /**
     * A logged-out account returns false before any scan.
     */
    public boolean hasItem(AccountManager accountManager) {
        return accountManager.isLoggedIn() && containsItem(null, accountManager);
    }

    /**
     * Returns the first bag whose id equals userName, or null.
     */
    public JsonObjectWrapper findBag(String userName) {
        JsonArrayWrapper bagGroups = getBags();
        for (int i = 0; i < bagGroups.size(); ++i) {
            JsonObjectWrapper bagGroup = bagGroups.getJsonObject(i);
            if (BagGroup.readId(bagGroup).equals(userName)) {
                return bagGroup;
            }
        }
        return null;
    }

    /**
     * Returns null when logged out or when no bag carries the user's id.
     */
    public JsonObjectWrapper findBagForItem(AccountManager accountManager) {
        if (accountManager.isLoggedIn()) {
            JsonArrayWrapper bagGroups = getBags();
            for (int i = 0; i < bagGroups.size(); ++i) {
                JsonObjectWrapper bagGroup = bagGroups.getJsonObject(i);
                if (BagGroup.readUserId(bagGroup).equals(accountManager.getUserId())) {
                    return bagGroup;
                }
            }
            return null;
        } else {
            return null;
        }
    }

    public JsonArrayWrapper getBags() {
        return data.getArray("bags");
    }

    /**
     * Returns true once any bag has at least one item. No bags, or only empty ones, give false.
     */
    public boolean hasItems() {
        JsonArrayWrapper bagGroups = getBags();
        for (int bi = 0; bi < bagGroups.size(); ++bi) {
            JsonObjectWrapper bagGroup = bagGroups.getJsonObject(bi);
            JsonArrayWrapper items = BagGroup.findBagItems(bagGroup);
            if (items.size() > 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Flattens the bags for display: each bag that has items adds its own JSON object, followed by
     * a CartItem for each of its items found on the menu. Bags with no items are left out, but a
     * bag whose items are all off the menu still adds its header. Example: bags A (items x and y,
     * y not on the menu) and B (no items) give [A, CartItem(x)].
     */
    public Object[] getBagEntries() {
        List<Object> entries = new ArrayList<>();
        JsonArrayWrapper bags = getBags();
        for (int bi = 0; bi < bags.size(); ++bi) {
            JsonObjectWrapper bagGroup = bags.getJsonObject(bi);
            JsonArrayWrapper items = BagGroup.findBagItems(bagGroup);
            if (items.size() > 0) {
                entries.add(bagGroup);
                for (int ii = 0; ii < items.size(); ++ii) {
                    JsonObjectWrapper item = items.getJsonObject(ii);
                    if (getMenu().findMenuItem(BagItem.readMenuItemId(item)) != null) {
                        entries.add(new CartItem(item, getStore(), getPreparationType()));
                    }
                }
            }
        }
        return entries.toArray(new Object[entries.size()]);
    }

    /**
     * Each Tickable run refetches the group; getDelayMillis reports 10000 ms as the delay.
     */
    @Override public void execute() {
        fetch();
    }

    @Override public long getDelayMillis() {
        return 10000;
    }
}
