/*
 * Holds one shopper's bag for a single store: cart items, the chosen fulfillment type, a time
 * slot, a tip, a delivery address and, optionally, membership in a group order. Changing the
 * fulfillment or time slot reloads the store menu through jdeferred promises. Once the menu
 * resolves, items missing from the new menu are dropped, a scheduled time that no longer fits is
 * reset, and the default tip is reapplied. Totals are built from item prices, store fees, the tip
 * and account credit. State changes are announced as holder events on an Otto bus when one is set,
 * and login events arrive through the @Subscribe methods. Group membership is kept in
 * PreferenceStore under "group_id" and "bag_id" and restored by attachSession.
 */
package com.calmevo.orderahead.model;

import com.google.gson.JsonObject;
import com.calmevo.orderahead.OrderAheadApp;
import com.calmevo.orderahead.R;
import com.calmevo.orderahead.app.AppServices;
import com.calmevo.orderahead.app.PreferenceStore;
import com.calmevo.orderahead.app.ErrorTypes.ItemListException;
import com.calmevo.orderahead.app.ArgumentHolders.BagHolder;
import com.calmevo.orderahead.app.ArgumentHolders.DeliveryAddressHolder;
import com.calmevo.orderahead.app.ArgumentHolders.ItemHolder;
import com.calmevo.orderahead.app.ArgumentHolders.ItemListHolder;
import com.calmevo.orderahead.app.ArgumentHolders.ModelHolder;
import com.calmevo.orderahead.app.ArgumentHolders.PreparationTypeChangedHolder;
import com.calmevo.orderahead.app.ArgumentHolders.PreparationTypeSelectedHolder;
import com.calmevo.orderahead.app.ArgumentHolders.TimeSlotSelectedHolder;
import com.calmevo.orderahead.app.ArgumentHolders.PrepTimeChangedHolder;
import com.calmevo.orderahead.app.ArgumentHolders.BeforeLogoutHolder;
import com.calmevo.orderahead.app.ArgumentHolders.LoginStateChangedHolder;
import com.calmevo.orderahead.app.AccountNotifications.TipNotificationType;
import com.calmevo.orderahead.json.JsonArrayWrapper;
import com.calmevo.orderahead.json.JsonObjectWrapper;
import com.calmevo.orderahead.lib.AppUtils;
import com.calmevo.orderahead.lib.DateTimeUtils;
import com.calmevo.orderahead.lib.ResultCallback;
import com.squareup.otto.Bus;
import com.squareup.otto.Subscribe;
import org.jdeferred.AlwaysCallback;
import org.jdeferred.DoneCallback;
import org.jdeferred.FailCallback;
import org.jdeferred.Promise;
import org.jdeferred.impl.DeferredObject;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class Bag extends BagGroup {

    /**
     * Cart items in insertion order. Counts, prices, limit checks and the order payload all
     * iterate this list, and positional methods index into it directly.
     */
    private ArrayList<CartItem> items = new ArrayList<CartItem>();
    /**
     * Account used for login state, credit, saved addresses and tip preferences. Many methods
     * dereference it without a null check, so attachSession must run before notification, tip,
     * address-index, credit or delivery-fee methods are used.
     */
    private AccountManager session;
    private DeliveryAddress deliveryAddress;
    /**
     * Null until first read; getTimeSlot then creates a default OrderTiming through resetTimeSlot.
     */
    private OrderTiming timeSlot;
    /**
     * NONE means no choice yet. getFulfillment then falls back to the store's primary type, or to
     * PICKUP when there is no store.
     */
    private FulfillmentType fulfillment = FulfillmentType.NONE;
    /**
     * Only read when tipType is SET; the tip methods clear it to null for the other modes.
     */
    private PaymentSplit tip;
    private TipMode tipType = TipMode.NONE;
    private Store store;
    /**
     * Sent as cart_guid in the order request and replaced by a new random value every time the bag
     * is cleared.
     */
    private String cartGuid = AppUtils.randomUuid();
    /**
     * Id of the past order the bag was rebuilt from, or null for a fresh bag.
     */
    private String bagId = null;
    private Group group;
    /**
     * -1 means not chosen yet. getNotificationTime replaces it with 10 or -2 on first read.
     */
    private int notificationTime = -1;
    private boolean notificationOn = false;
    private boolean confirmed = false;
    /**
     * Index into the session's saved addresses, or -1. An explicit deliveryAddress takes
     * precedence over it.
     */
    private int addressIndex = -1;
    /**
     * Optional. Without a bus, postEvent drops every event.
     */
    private Bus bus;

    /**
     * Base-class data goes through setBagData so the stored "bag_id" preference stays in step with
     * the data.
     */
    @Override
    protected void setData(JsonObjectWrapper data) {
        setBagData(data);
    }

    public void setBus(Bus bus){
        this.bus = bus;
    }

    public void postEvent(Object event){
        if (bus != null)
            bus.post(event);
    }

    /**
     * Rebuilds the bag from a past order. If the current store can already list the order, the bag
     * is cleared, restored at once and the callback reports success. Otherwise the bag is cleared
     * for the same store, or the store is replaced for a different one. The availability menu for
     * the order's preparation type is then refreshed, and the order is restored only once that
     * refresh succeeds.
     */
    public void addItem(final Order order, final ResultCallback<Order> callback) {
        if (store != null && store.isAvailableForListing(order)){
            clearBag();
            restoreState(order);
            callback.onResult(true, order);
        } else {
            if (store != null && store.getId().equals(order.getStoreId())){
                clearBag();
            } else {
                setStore(new Store(order.getStoreId()));
            }
            // The callback fires on both outcomes and reports success exactly when no error came
            // back. After a failure the bag stays cleared and unrestored.
            store.getAvailability(order.getPreparationType()).refresh().done(
                new DoneCallback<StoreMenu>() {
                    @Override
                    public void onDone(StoreMenu menu) {
                        restoreState(order);
                    }
                }
            ).always(
                new AlwaysCallback<StoreMenu, Exception>() {
                    @Override
                    public void onAlways(Promise.State state, StoreMenu result, Exception error) {
                        callback.onResult(error == null, order);
                    }
                }
            );
        }
    }

    /**
     * Fulfillment and tip go first because addBagItem looks items up in getMenu(), which depends
     * on the fulfillment. The items are then matched against the order's preparation-type menu.
     */
    private void restoreState(Order order){
        restoreFromProduct(order);
        restoreFromOrder(order);
    }

    private void restoreFromProduct(final Order product) {
        setFulfillment(product.getPreparationType()).done(
            new DoneCallback<StoreMenu>() {
                @Override
                public void onDone(StoreMenu menu) {
                    // The fulfillment's menu applies the default tip when it comes in; the past
                    // order's tip, already shown, goes back over it.
                    restoreTip(product);
                }
            }
        );
        // The id is recorded before the menu loads. The tip is also restored immediately, so it
        // shows before the asynchronous reapply in the callback above.
        bagId = product.getId();
        restoreTip(product);
    }

    /**
     * Copies the order's store percentage and total amount into a new PaymentSplit. An order
     * without a tip gets the account's default tip instead.
     */
    private void restoreTip(Order product) {
        PaymentSplit tip = product.getTip();
        if (tip != null){
            setTip(new PaymentSplit(tip.getStorePercentage(),
                    tip.getTotalAmount()));
        } else {
            applyDefaultTip();
        }
    }

    public void restoreFromOrder(Order order) {
        restoreItems(order.getBagItemsArray());
    }

    /**
     * Each entry is added without a refresh, so no per-item events or group saves happen.
     * Afterwards a single ItemHolder event carrying the first item is posted; an empty array posts
     * nothing.
     */
    public void restoreItems(JsonArrayWrapper bagItems){
        for (int i = 0; i < bagItems.size(); i++)
            addBagItem(bagItems.getJsonObject(i));
        if (items.size() > 0)
            postEvent(new ItemHolder(items.get(0)));
    }

    /**
     * Entries whose menu item id is absent from the current menu are skipped silently. addCartItem
     * still applies the price limit, so an entry that would push the bag over the store's dollar
     * limit is dropped too. getMenu() must be non-null here, which means a store must be set.
     */
    public void addBagItem(JsonObjectWrapper item) {
        MenuItem original = getMenu().findMenuItem(BagItem.readMenuItemId(item));
        if (original != null)
            addCartItem(new CartItem(item, getStore(), getFulfillment()), false);
    }

    public int getItemCount() {
        return items.size();
    }

    /**
     * With onlyAvailable, only items that need preparation are counted. For example, quantities 2
     * (needs preparation) and 3 (does not) give 5 in total and 2 available.
     */
    private int countItems(boolean onlyAvailable) {
        int total = 0;
        for (CartItem item : items)
            total += !onlyAvailable || item.needsPreparation() ? item.getQuantity() : 0;
        return total;
    }

    public int getTotalCount() {
        return countItems(false);
    }

    public int getAvailableCount() {
        return countItems(true);
    }

    public boolean hasBagId() {
        return bagId != null;
    }

    public String getBagId() {
        return bagId;
    }

    /**
     * Same filter as countItems, summing getAmount instead of quantity.
     */
    private int sumPrices(boolean onlyAvailable) {
        int total = 0;
        for (CartItem item : items)
            total += !onlyAvailable || item.needsPreparation() ? item.getAmount() : 0;
        return total;
    }

    public int getTotalPrice() {
        return sumPrices(false);
    }

    public int getAvailablePrice() {
        return sumPrices(true);
    }

    /**
     * After storing the session, a saved group id may trigger an asynchronous fetch and join, so
     * group state can change after this returns.
     */
    public void attachSession(AccountManager session) {
        storeSession(session);
        restoreGroupFromPrefs();
    }

    private void storeSession(AccountManager session) {
        this.session = session;
    }

    public int getFiveMinuteSteps() {
        // One step per full 5 minutes of wait: 14 minutes gives 2.
        return (int) Math.floor(getWaitMinutes() / 5.0);
    }

    /**
     * Stores both values as given, with no range check. getNotificationTime applies the defaults
     * and the clamping.
     */
    public void setNotificationTime(int minutes, boolean enabled) {
        notificationOn = enabled;
        notificationTime = minutes;
    }

    /**
     * On first read, the default is 10 minutes (off) when account notification 0 is enabled,
     * otherwise -2 (off). Any value above the current wait is then clamped to the wait and
     * switched on. For example, a wait of 7 with a stored 10 becomes 7 with notifications on.
     */
    public int getNotificationTime() {
        if (notificationTime == -1)
            if (session.isNotificationEnabled(0))
                setNotificationTime(10, false);
            else
                setNotificationTime(-2, false);
        if (notificationTime > getWaitMinutes())
            setNotificationTime(getWaitMinutes(), true);
        return notificationTime;
    }

    public boolean isNotificationOn() {
        return notificationOn;
    }

    public Promise<StoreMenu, Exception, Number> setReadyTime(Calendar timeslot) {
        return applyTimeSlot(new OrderTiming(timeslot));
    }

    /**
     * The old menu is captured only when a slot already exists. getMenu reads getTimeSlot, which
     * on a null slot would itself call back into this method. The reload passes timeUpdated true,
     * so it neither resets the time nor reapplies the default tip. PrepTimeChangedHolder is posted
     * whether the reload succeeds or fails.
     */
    public Promise<StoreMenu, Exception, Number> applyTimeSlot(OrderTiming timeslot) {
        //notify preorder state change
        StoreMenu oldMenu = timeSlot != null ? getMenu() : null;
        this.timeSlot = timeslot;
        postEvent(new TimeSlotSelectedHolder(this.timeSlot));
        return reloadMenu(oldMenu, true).always(
            new AlwaysCallback<StoreMenu, Exception>() {
                @Override
                public void onAlways(Promise.State state, StoreMenu result, Exception error) {
                    postEvent(new PrepTimeChangedHolder(timeSlot));
                }
            }
        );
    }

    public boolean hasScalingPrepTime() {
        return getScalingPrepMinutes() > 0;
    }

    public int getScalingPrepMinutes() {
        return getStore().getScalingPrepTime(this);
    }

    /**
     * Menu minutes for ASAP or for scheduled ordering, depending on the current slot.
     */
    public int getTimeLimit() {
        return getMenuMinutes(isAsap());
    }

    public int getMenuMinutes(boolean asap){
        return getMenu().getMinutesFor(asap, this);
    }

    public int getStoreMinutes(boolean asap){
        return getStore().getPrepTime(asap, this);
    }

    /**
     * Returns the address only when one exists and, if a store is set, the store delivers to it
     * for the current fulfillment.
     */
    public DeliveryAddress getActiveAddress() {
        return isAddressValid() ?
                getDeliveryAddress() : null;
    }

    private OrderTiming createTimeSlot() {
        return new OrderTiming();
    }

    /**
     * Posts PrepTimeChangedHolder right away, and applyTimeSlot posts another one when its menu
     * reload finishes, so listeners see the event twice.
     */
    public void resetTimeSlot() {
        applyTimeSlot(createTimeSlot());
        postEvent(new PrepTimeChangedHolder(timeSlot));
    }

    private void ensureTimeSlot() {
        if (timeSlot == null)
            resetTimeSlot();
    }

    /**
     * Minutes until the slot, falling back to the menu's time limit when no slot is returned.
     */
    public int getWaitMinutes() {
        OrderTiming timeSlot = getTimeSlot();
        return timeSlot != null ?
                timeSlot.minutesUntil() : getTimeLimit();
    }

    public boolean isAsap() {
        return getTimeSlot() == null ||
                getTimeSlot().isLaterThanPrep();
    }

    public OrderTiming getTimeSlot() {
        ensureTimeSlot();
        return timeSlot;
    }

    public String getReadyTimeText() {
        return getTimeSlot().isoTimestamp();
    }

    public boolean isEnabled() {
        return true;
    }

    /**
     * Requires both a delivery-type fulfillment and a store.
     */
    public boolean isDeliveryOrder() {
        return getFulfillment().isDeliveryType() &&
                store != null;
    }

    public boolean isDirectSaleMode(){
        return getFulfillment().isDirectSale();
    }

    /**
     * True only in direct-sale mode, for a non-delivery fulfillment, and for a bag that is not a
     * group participant.
     */
    public boolean isPickupOnly() {
        return isDirectSaleMode() && !getFulfillment().isDeliveryType() &&
                getGroupRole() != OrderType.GROUP_PARTICIPANT;
    }

    /**
     * Applies the type only if the store offers it; otherwise nothing changes and no menu reload
     * starts. The store must be set.
     */
    public void selectFulfillment(FulfillmentType type){
        for (FulfillmentType option : store.getPreparationTypes()){
            if (option == type) {
                setFulfillment(option);
                break;
            }
        }
    }

    /**
     * When the store offers both types, OA_DELIVERY ends up selected because it is applied last.
     * Each type that matches starts its own menu reload.
     */
    public void selectDelivery(){
        selectFulfillment(FulfillmentType.DELIVERY);
        selectFulfillment(FulfillmentType.OA_DELIVERY);
    }

    /**
     * Only a previously chosen fulfillment supplies an old menu, so the very first choice never
     * prunes items. timeUpdated is false, so a scheduled slot that no longer fits is reset and the
     * default tip is reapplied. After the reload, PreparationTypeChangedHolder is always posted,
     * and PrepTimeChangedHolder only for an unscheduled slot.
     */
    public Promise<StoreMenu, Exception, Number> setFulfillment(final FulfillmentType type) {
        //notify preparation options change
        StoreMenu oldMenu = fulfillment != FulfillmentType.NONE ? getMenu() : null;
        fulfillment = type;
        postEvent(new PreparationTypeSelectedHolder(fulfillment));
        return reloadMenu(oldMenu, false).always(
            new AlwaysCallback<StoreMenu, Exception>() {
                @Override
                public void onAlways(Promise.State state, StoreMenu result, Exception error) {
                    postEvent(new PreparationTypeChangedHolder(fulfillment));
                    if (!getTimeSlot().hasScheduled())
                        postEvent(new PrepTimeChangedHolder(getTimeSlot()));
                }
            }
        );
    }

    /**
     * Re-evaluates the menu's open status and posts a ModelHolder only when that status flips.
     */
    public void refreshOpenState() {
        if (getStore() != null) {
            boolean oldValue = getMenu().isOpenNow();
            getMenu().updateStatus();
            if (oldValue != getMenu().isOpenNow())
                postEvent(new ModelHolder(getMenu()));
        }
    }

    /**
     * Checks the given type against the current slot without changing the bag.
     */
    public Promise<Bag, ItemListException, Number> checkFulfillment(FulfillmentType type) {
        return checkAvailability(type, getTimeSlot());
    }

    public Promise<Bag, ItemListException, Number> checkTime(OrderTiming slot) {
        return checkAvailability(getFulfillment(), slot);
    }

    /**
     * Tests a hypothetical fulfillment and slot against the menu for that schedule, leaving the
     * bag's own settings alone. The promise resolves with the bag when every item is on that menu.
     * Otherwise it rejects with an ItemListException listing the missing items. A failed menu load
     * rejects with a null list.
     */
    public Promise<Bag, ItemListException, Number> checkAvailability(FulfillmentType type, OrderTiming slot) {
        final StoreMenu menu = getStore().getAvailabilityForSchedule(type, slot);
        final DeferredObject deferred = new DeferredObject<Bag, ItemListException, Number>();
        menu.resolve(this).done(
            new DoneCallback<StoreMenu>() {
                @Override
                public void onDone(StoreMenu resolved) {
                    List<CartItem> removed = new ArrayList<CartItem>();
                    for (CartItem item : items) {
                        if (menu.findMenuItem(item.getMenuItemId()) == null)
                            removed.add(item);
                    }
                    if (removed.size() == 0)
                        deferred.resolve(Bag.this);
                    else
                        deferred.reject(new ItemListException(removed));
                }
            }
        ).fail(
            new FailCallback<Exception>() {
                @Override
                public void onFail(Exception error) {
                    deferred.reject(new ItemListException(null));
                }
            }
        );
        return deferred.promise();
    }

    /**
     * removeItem shifts later items down, so the index steps back after each removal to avoid
     * skipping the next item. Surviving items are updated with the new menu's data. Each removal
     * runs notifyChange, which triggers a group save for members. One ItemListHolder carrying all
     * removed items is posted at the end.
     */
    private void removeUnavailableItems(final StoreMenu menu) {
        List<CartItem> removed = new ArrayList<CartItem>();
        synchronized (items) {
            for (int i = 0; i < items.size(); i++) {
                MenuItem item = menu.findMenuItem(String.valueOf(items.get(i).getMenuItemId()));
                if (item == null) {
                    removed.add(getItem(i));
                    removeItem(i, true);
                    i--;
                } else {
                    getItem(i).updateMenuItem(item);
                }
            }
        }
        if (removed.size() > 0) {
            postEvent(new ItemListHolder(removed));
        }
    }

    /**
     * A scheduled slot is replaced by a fresh default when any of these holds: it is now earlier
     * than a new default would be; the menu's hours are not open at that time for the time limit;
     * or the menu disallows preorders and the slot is not on the store's current day. Unscheduled
     * slots are left alone.
     */
    private void resetTimeIfInvalid() {
        final OrderTiming timeslot = createTimeSlot();
        OrderTiming current = getTimeSlot();
        if (current.hasScheduled() &&
                (current.minutesUntil() < timeslot.minutesUntil() ||
                !getMenu().getHours().isOpen(current.resolveTime(), getTimeLimit()) ||
                        !getMenu().allowsPreorder() && !DateTimeUtils.isSameDay(current.resolveTime(), getStore().getStoreTime())))
            applyTimeSlot(timeslot);
    }

    /**
     * Without a store this returns an already-resolved promise with null. Otherwise the follow-up
     * steps run only when the resolved menu reports a refreshed open state. Items are pruned only
     * when an old menu existed and is a different object from the new one.
     */
    public Promise<StoreMenu, Exception, Number> reloadMenu(final StoreMenu oldMenu, final boolean timeUpdated) {
        if (getStore() == null) {
            return new DeferredObject<StoreMenu, Exception, Number>().resolve((StoreMenu)null).promise();
        }
        final StoreMenu state = getMenu();
        return state.resolve(this).done(
            new DoneCallback<StoreMenu>() {
                @Override
                public void onDone(StoreMenu resolved) {
                    if (state.isOpenNowRefreshed()) {
                        if (!timeUpdated && timeSlot != null)
                            resetTimeIfInvalid();
                        if (!timeUpdated)
                            applyDefaultTip();
                        if (oldMenu != null && oldMenu != state)
                            removeUnavailableItems(state);
                    }
                }
            }
        );
    }

    public boolean hasFulfillment() {
        return fulfillment != FulfillmentType.NONE;
    }

    public FulfillmentType getFulfillment() {
        return hasFulfillment() ? fulfillment :
            (store != null ? store.getPrimaryPreparationType() : FulfillmentType.PICKUP);
    }

    /**
     * Returns 0 both for the first option and when the fulfillment is not among the store's
     * options.
     */
    public int indexOfFulfillment(){
        FulfillmentType target = getFulfillment();
        FulfillmentType[] options = store.getPreparationTypes();
        int i = 0;
        for (; i < options.length; i++){
            if (options[i] == target)
                return i;
        }
        return 0;
    }

    /**
     * Amounts with tax are summed as doubles and rounded once at the end. For example, 1.4 + 1.4
     * gives 3, whereas rounding each amount first would give 2.
     */
    public int sumItemAmounts() {
        double total = 0.0;
        for (CartItem item : items)
            total += item.getAmountWithTax();
        return (int) Math.round(total);
    }

    public int getGrossTotal() {
        return getBaseTotal() + getFeeTotal();
    }

    /**
     * getDeliveryFee is non-zero only when the delivery fee is waived, so subtracting it takes the
     * waived amount back out of the net total.
     */
    public int getNetTotal(){
        return getGrossTotal() + getPreparationFee() - getDeliveryFee();
    }

    private int getTotalWithTip() {
        return getNetTotal() + getTipAmount();
    }

    /**
     * Item prices plus sumItemAmounts. The store fee rules receive this figure as their base
     * total.
     */
    private int getBaseTotal() {
        return getTotalPrice() + sumItemAmounts();
    }

    /**
     * Zero for group participants; otherwise the store computes it from count, price and base
     * total.
     */
    public int getFeeTotal() {
        return !isOwnBag() ? 0 :
            store.getStoreFeeTotal(getTotalCount(), getTotalPrice(), getBaseTotal());
    }

    public int getTierAmount(TierFee tier){
        return tier.computeAmount(getTotalCount(), getTotalPrice(), getBaseTotal());
    }

    public String getTierLabel(TierFee tier){
        return tier.labelFor(getTotalCount(), getTotalPrice(), getBaseTotal());
    }

    public ArrayList<TierFee> getTierFees() {
        return store.getPreparationFees(getFulfillment());
    }

    /**
     * The fee is waived only when all three hold: the account still has free deliveries, the
     * fulfillment is OA_DELIVERY, and the store allows free delivery.
     */
    public boolean isDeliveryFeeCharged() {
        return session.getFreeDeliveryCount() <= 0 || getFulfillment() != FulfillmentType.OA_DELIVERY
                || !store.allowsFreeDelivery();
    }

    private boolean isOwnBag() {
        return getGroupRole() != OrderType.GROUP_PARTICIPANT;
    }

    /**
     * Zero for group participants. Otherwise this is the store's unfiltered fee total for the
     * current fulfillment.
     */
    public int getPreparationFee() {
        return !isOwnBag() ? 0 :
                store.getFeeTotalUnfiltered(getFulfillment(), getTotalCount(), getTotalPrice(), getBaseTotal());
    }

    // Delivery fee that is waived when free delivery applies
    public int getDeliveryFee() {
        // For example, an own bag with a waived OA_DELIVERY fee returns the store's fee here. A
        // charged fee, or a participant bag, returns 0.
        return isOwnBag() && !isDeliveryFeeCharged() ?
            store.getFeeTotal(getFulfillment(), getTotalCount(), getTotalPrice(), getBaseTotal()) : 0;
    }

    public String getStoreIdentifier() {
        return store.getKey();
    }

    /**
     * For example, a net total of 1500 plus a 200 tip with 1000 credit remaining gives 700. With
     * 3000 credit remaining, the credit is capped at 1700 and the payable total is 0.
     */
    public int getPayableTotal() {
        return getTotalWithTip() - getCreditApplied();
    }

    /**
     * Credit applies only when a store is set, the store uses the default payment type, and the
     * bag is not a group participant.
     */
    private boolean canUseCredit() {
        return store != null && store.isDefaultPaymentType() &&
                getGroupRole() != OrderType.GROUP_PARTICIPANT;
    }

    public int getCreditApplied() {
        return canUseCredit() ? Math.min(session.getCreditRemaining(),
                getTotalWithTip()) : 0;
    }

    public String getFeeText() {
        return AppUtils.formatDollars(getFeeTotal());
    }

    public String getCreditText() {
        return "-" + AppUtils.formatDollars(getCreditApplied());
    }

    public String getDiscountText() {
        return AppUtils.formatDollars(sumItemAmounts());
    }

    public String getSubtotalText() {
        return AppUtils.formatDollars(getTotalPrice()) + " " +
                AppServices.getStringById(R.string.bottom_bar_subtotal);
    }

    public String getSubtotalValue() {
        return AppUtils.formatDollars(getTotalPrice());
    }

    public String getPayableText() {
        return AppUtils.formatDollars(getPayableTotal());
    }

    public void setConfirmed() {
        confirmed = true;
    }

    public void resetCartGuid() {
        this.cartGuid = AppUtils.randomUuid();
    }

    private void clearFulfillment(){
        fulfillment = FulfillmentType.NONE;
    }

    /**
     * Drops the address first, then the store, fulfillment and all per-order state.
     */
    public void clearCart() {
        clearDeliveryAddress();
        resetStore();
    }

    public void resetStore() {
        clearFulfillment();
        store = null;
        clearBag();
    }

    /**
     * Resets per-order state but keeps the store, fulfillment and address. Leaving the group and
     * replacing the bag data also update the saved group and bag preferences.
     */
    public void clearBag() {
        items.clear();
        bagId = null;
        timeSlot = null;
        clearTip();
        notificationTime = -1;
        notificationOn = false;
        confirmed = false;
        resetCartGuid();
        leaveGroup();
        setBagData(new JsonObjectWrapper());
    }

    /**
     * Reads the account's saved tip choice for delivery or pickup: 1 means tip later, 0 means no
     * tip, and 2 means a percentage from preferences (a stored 15 becomes 0.15). Any other value
     * leaves the current tip untouched. When the menu disallows tips, the tip is cleared
     * regardless.
     */
    private void applyDefaultTip() {
        if (!getMenu().tipsAllowed()) {
            clearTip();
            return;
        }
        TipNotificationType prompt = fulfillment.isDeliveryType() ?
                TipNotificationType.DELIVERY : TipNotificationType.PICKUP;
        int option = session.readTipOption(prompt);
        if (option == 1)
            setLaterTip();
        else if (option == 0)
            clearTip();
        else if (option == 2){
            PaymentSplit alt = new PaymentSplit(fulfillment.merchantPercentageFor(session), session.readTipPercent(prompt) / 100.0);
            setTip(alt);
        }
    }

    private void restoreGroupSession() {
        if (isGroupMember())
            updateFrom(session);
    }

    /**
     * Only reacts to this bag's session. A login reloads group details from the account for group
     * members. A logout drops the address, since a saved index points into the departing account's
     * list.
     */
    @Subscribe
    public void loginStateChange(LoginStateChangedHolder t) {
        if (t.user == session){
            if (session.isLoggedIn())
                restoreGroupSession();
            else {
                clearDeliveryAddress();
            }
        }
    }

    /**
     * Before a group member logs out, the user id is removed from the bag and the change is saved.
     */
    @Subscribe
    public void beforeLogout(BeforeLogoutHolder t) {
        if (t.user == session && isGroupMember()){
            clearUserId();
            save();
        }
    }

    private boolean isSoloBag() {
        return getGroupRole() != OrderType.GROUP_PARTICIPANT;
    }

    public String getTipLabel() {
        return AppServices.getStringById(getFulfillment().isDeliveryType() ? R.string.driver_tip : R.string.tip);
    }

    /**
     * Shows the label alone when the tip amount is zero. Otherwise the label is followed by the
     * percentage, or by the "custom" string, in parentheses.
     */
    public String getTipDisplayText() {
        String tipType = getTipLabel();
        return getTipAmount() > 0 ?
                AppUtils.format("%s (%s)", tipType,
                        (getTip() != null && getTip().isPercentage()) ?
                                AppUtils.format("%d%%", getTip().getPercentage()) :
                                AppServices.getStringById(R.string.custom)) :
                tipType;
    }

    /**
     * Computed from the gross total, so store fees are included in the base. Always zero for group
     * participants.
     */
    public int getTipAmount() {
        return isSoloBag() && tipType == TipMode.SET
                ? tip.calcTotalAmount(getGrossTotal()) : 0;
    }

    public PaymentSplit getTip() {
        return tipType == TipMode.SET ? tip :
                null;
    }

    public TipMode getTipType() {
        return tipType;
    }

    public void clearTip() {
        this.tip = null;
        this.tipType = TipMode.NONE;
    }

    public void setLaterTip() {
        this.tip = null;
        this.tipType = TipMode.LATER;
    }

    public void setTip(PaymentSplit tip) {
        this.tip = tip;
        this.tipType = TipMode.SET;
    }

    /**
     * Switches to a SET tip first when needed, starting from a new split that uses the
     * fulfillment's merchant percentage. Then it overwrites the total.
     */
    public void setTipTotal(int total) {
        if (this.tipType != TipMode.SET)
            setTip(new PaymentSplit(getFulfillment().merchantPercentageFor(session)));
        this.tip.setTotal(total);
    }

    /**
     * Called with a default slot captured before an address change. The bag moves to a new default
     * when its slot is now earlier than a new default, or when its wait equals the captured
     * default's wait, so a bag that was on the default keeps following it.
     */
    private void resetIfLate(OrderTiming slot) {
        OrderTiming timeslot = createTimeSlot();
        if (slot != null && (getTimeSlot().minutesUntil() < timeslot.minutesUntil() ||
            (getTimeSlot().minutesUntil() == slot.minutesUntil()))) //keep same wait time
                applyTimeSlot(timeslot);
    }

    // Selects the saved account address matching the order's address
    public int selectOrderAddress(Order order, AccountManager account) {
        // Returns and selects the first saved address matching the order's address. It returns -1,
        // leaving the current address unchanged, when the order has no address or nothing matches.
        DeliveryAddress orderAddress = order.getDeliveryAddress();
        if (orderAddress != null) {
            for (int i = 0; i < account.getAddresses().length; i++) {
                if (account.getAddresses()[i].isSameAddress(orderAddress)) {
                    setAddressIndex(i);
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * An index and an explicit address are mutually exclusive: each setter clears the other.
     */
    public void setAddressIndex(int addrIndex) {
        applyAddress(null, addrIndex);
    }

    public void setDeliveryAddress(DeliveryAddress address) {
        applyAddress(address, -1);
    }

    public void clearDeliveryAddress() {
        applyAddress(null, -1);
    }

    /**
     * The default slot is computed before the address changes, and only when a store exists, so
     * resetIfLate can compare the old default wait with the current slot.
     */
    private void applyAddress(DeliveryAddress address, int index) {
        OrderTiming ts = null;
        if (getStore() != null)
            ts = createTimeSlot();
        this.addressIndex = index;
        this.deliveryAddress = address;
        postEvent(new DeliveryAddressHolder(deliveryAddress));
        if (ts != null)
            resetIfLate(ts);
    }

    public boolean isAddressReady() {
        return !getFulfillment().isDeliveryType() || isAddressValid();
    }

    /**
     * With no store, any present address counts as valid.
     */
    public boolean isAddressValid() {
        return hasAddress() && (store == null ||
                store.deliversToAddressFor(getDeliveryAddress(), getFulfillment()));
    }

    public boolean hasAddress() {
        return getDeliveryAddress() != null;
    }

    public int getAddressIndex() {
        return addressIndex;
    }

    /**
     * A saved index is ignored when logged out or when it is beyond the session's address list.
     */
    public DeliveryAddress getDeliveryAddress() {
        return deliveryAddress != null ? deliveryAddress :
                ((addressIndex != -1 && session.isLoggedIn() && addressIndex < session.getAddresses().length) ?
                    session.getAddresses()[addressIndex] : null);
    }

    public boolean isAddressAvailable(DeliveryAddress address) {
        return store.deliversToAddressFor(address, getFulfillment());
    }

    /**
     * For a different store, the fulfillment is kept only if the new store supports it, and the
     * bag is cleared; when there was no previous store, nothing is cleared. For the same store,
     * the object is replaced only when the new one has menu hours and the current one lacks them.
     */
    public void setStore(Store store) {
        boolean currentStore = true;
        if (this.store == null || !this.store.isSameStore(store))
        {
            currentStore = false;
            if (this.store != null)
            {
                if (!store.hasPreparationTypes() || !store.supportsPreparationType(getFulfillment()))
                    clearFulfillment();
                clearBag();
            }
        }
        else
            currentStore = !store.hasMenuHours() || this.store.hasMenuHours();
        if (!currentStore) {
            this.store = store;
        }
    }

    /**
     * Replaces a scheduled slot that is now earlier than a fresh default slot.
     */
    public void resetIfExpired(){
        OrderTiming timeslot = createTimeSlot();
        if (getTimeSlot().hasScheduled() && (getTimeSlot().minutesUntil() < timeslot.minutesUntil()))
            applyTimeSlot(timeslot);
    }

    /**
     * Uses position -1 because nothing is being replaced. Only the price limit is enforced here,
     * not the item limit. Over the limit, the item is not added and false is returned. The scaling
     * prep time is read before the add so notifyChange can compare.
     */
    public boolean addCartItem(CartItem item, boolean refresh) {
        boolean success = false;
        if (!exceedsPriceLimit(-1, item)) {
            success = true;
            int previousMax = getScalingPrepMinutes();
            items.add(item);
            if (refresh) {
                notifyChange(true, previousMax, item);
            }
        }
        return success;
    }

    public boolean addCartItem(CartItem item) {
        return addCartItem(item, true);
    }

    /**
     * With persist false, notifyChange is skipped entirely, including every event;
     * getPrepTimeDelta relies on this to undo a probe silently.
     */
    public void removeItem(int pos, boolean refresh, boolean persist){
        int previousMax = getScalingPrepMinutes();
        CartItem item = items.remove(pos);
        if (persist) {
            notifyChange(refresh, previousMax, item);
        }
    }

    public void removeItem(int pos, boolean refresh) {
        removeItem(pos, refresh, true);
    }

    /**
     * A longer prep time can make a scheduled slot too early, so the slot is checked for expiry. A
     * changed prep time with no scheduled slot posts PrepTimeChangedHolder. With refresh set, a
     * group participant's bag is saved as not submitted. An ItemHolder is always posted.
     */
    private void notifyChange(boolean refresh, int previousMax, CartItem item) {
        int currentMax = getScalingPrepMinutes();
        if (previousMax < currentMax)
            resetIfExpired();
        if (previousMax != currentMax && !getTimeSlot().hasScheduled()) {
            postEvent(new PrepTimeChangedHolder(getTimeSlot()));
        }

        if (refresh) {
            refreshGroupState();
        }
        postEvent(new ItemHolder(item));
    }

    /**
     * For example, a 5000 limit, a 3200 bag total and a 450 unit price give floor(1800 / 450) = 4.
     * The result is at least 1 even when the bag is already over the limit.
     */
    public int maxQuantityFor(CartItem item){
        return Math.max(1,
            (int) Math.floor((store.getOrderDollarLimit(getFulfillment()) -
                getTotalPrice()) / (1.0 * item.getUnitAmount())));
    }

    /**
     * The old item's amount is added back because it is being replaced. For example, a 5000 limit
     * and a 3200 total that includes a 900 item at 450 per unit give (900 + 1800) / 450 = 6.
     */
    public int maxQuantityAt(int itemIndex, CartItem item){
        CartItem oldItem = getItem(itemIndex);
        int limit = store.getOrderDollarLimit(getFulfillment()) - getTotalPrice();
        return Math.max(1,
            (int) Math.floor((oldItem.getAmount() + limit) / (1.0 * item.getUnitAmount())));
    }

    /**
     * Adds the item without notifications, measures the prep time, then removes the last element.
     * When the price limit refuses the item, nothing is added and the delta stays 0.
     */
    public int getPrepTimeDelta(CartItem item){
        int delta = 0;
        if (getStore().hasScalingPrepAttributes()){
            int prepTime = getMenu().getStore().getScalingPrepTime(this);
            if (addCartItem(item, false)) {
                delta = getMenu().getStore().getScalingPrepTime(this) - prepTime;
                removeItem(items.size() - 1, false, false);
            }
        }
        return delta;
    }

    /**
     * Swaps the new item in, measures, then swaps the original back, all without notifications.
     */
    public int getPrepTimeDeltaAt(int pos, CartItem item){
        int delta = 0;
        if (getStore().hasScalingPrepAttributes()){
            int prepTime = getMenu().getStore().getScalingPrepTime(this);
            CartItem oldItem = items.get(pos);
            replaceItem(pos, item, false, false);
            delta = getMenu().getStore().getScalingPrepTime(this) - prepTime;
            replaceItem(pos, oldItem, false, false);
        }
        return delta;
    }

    /**
     * Group members are limited by the whole group's count and total; solo bags by their own.
     */
    private int getCountForLimit() {
        return isGroupMember() ? group.getTotalItemCount(this) :
                getTotalCount();
    }

    private int getTotalForLimit() {
        return isGroupMember() ? group.getTotal(this) :
                getTotalPrice();
    }

    /**
     * Pass -1 for a new item; otherwise the quantity being replaced is subtracted. For example, a
     * count of 8 with an item of quantity 2 replaced by quantity 5 and a limit of 10 gives 8 + 5 -
     * 2 = 11, which exceeds the limit.
     */
    public boolean exceedsItemLimit(int pos, CartItem newItem){
        int adjust = pos >= 0 ? getItem(pos).getQuantity() : 0;
        return store.hasItemLimit() &&
                getCountForLimit() + newItem.getQuantity() - adjust >  store.getOrderItemLimit(getFulfillment());
    }

    public boolean exceedsPriceLimit(int pos, CartItem newItem){
        int adjust = pos >= 0 ? getItem(pos).getAmount() : 0;
        return getTotalForLimit() + newItem.getAmount() - adjust > store.getOrderDollarLimit(getFulfillment());
    }

    /**
     * Unlike exceedsPriceLimit, this compares only this bag's own total against the group's limit.
     */
    public boolean exceedsGroupLimit(int pos, CartItem newItem){
        if (group != null && group.hasOrderLimit()) {
            int adjust = pos >= 0 ? getItem(pos).getAmount() : 0;
            return getTotalPrice() + newItem.getAmount() - adjust > group.getOrderLimit();
        }
        return false;
    }

    public boolean meetsOrderMinimum() {
        return getTotalForLimit() >= store.getOrderDollarMinimum(getFulfillment());
    }

    public CartItem getItem(int pos) {
        return items.get(pos);
    }

    public void replaceItem(int pos, CartItem item, boolean refresh, boolean persist) {
        int previousMax = getScalingPrepMinutes();
        items.set(pos, item);
        if (persist) {
            notifyChange(refresh, previousMax, item);
        }
    }

    public void replaceItem(int pos, CartItem item, boolean refresh) {
        replaceItem(pos, item, refresh, true);
    }

    /**
     * Null without a store. Reading getTimeSlot here can create the default slot as a side effect.
     */
    public StoreMenu getMenu(){
        Store store = getStore();
        return store != null ?
                store.loadAvailability(getFulfillment(), getTimeSlot().getScheduledTime()) :
                null;
    }

    public Store getStore() {
        return store;
    }

    public Group getGroup(){
        return group;
    }

    /**
     * The promise is already resolved on return and does not wait for the menu refresh. Once the
     * group menu loads, the items are rebuilt from the server's bag items. With refreshMenu, the
     * previous local items are copied first, appended after the server's items, and the bag is
     * saved. That happens only when the server bag has items.
     */
    private Promise<BagGroup, Exception, Number>
    loadFromJson(JsonObjectWrapper data, final boolean refreshMenu) {
        setBagData(data);
        group.getMenu().refresh().done(
            new DoneCallback<StoreMenu>() {
                @Override
                public void onDone(StoreMenu menu) {
                    if (Bag.super.getBagItems().size() > 0){
                        List<CartItem> oldItems = refreshMenu ?
                                (List<CartItem>) items.clone() : null;
                        items.clear();
                        restoreItems(Bag.super.getBagItems());
                        if (oldItems != null){
                            for (CartItem item : oldItems){
                                addCartItem(new CartItem(item), false);
                            }
                            save();
                        }
                    }
                }
            }
        );
        return new DeferredObject<BagGroup, Exception, Number>().resolve(this);
    }

    public Promise<BagGroup, Exception, Number> joinGroup(Group group) {
        return joinGroup(group, null);
    }

    public Promise<BagGroup, Exception, Number> joinGroup(Group group, String groupName) {
        return joinGroup(group, groupName, false);
    }

    public Promise<BagGroup, Exception, Number> joinGroup(Group group, String groupName, boolean refreshMenu){
        // The group's store becomes the bag's store before the group is set; a bag from another
        // store is cleared, so the price and item limits that read the group see only its items.
        setStore(group.getStore());
        setGroup(group);
        setFulfillment(group.getPreparationType());
        applyTimeSlot(new OrderTiming(group.getReadyTime()));
        Promise<BagGroup, Exception, Number> promise;
        AppUtils.debugLogFormatted(this, "LASTBAGID: %s", getSavedBagId());
        // The bag data comes from the first source available: the session's bag in the group, then
        // the bag id stored in preferences ("-1" means none), and otherwise a new bag tagged with
        // the group id and the user id or guest name, which is then saved.
        if (group.hasItem(session)) {
            promise = loadFromJson(group.findBagForItem(session), refreshMenu);
        } else if (!"-1".equals(getSavedBagId()) && group.hasBagFor(getSavedBagId())) {
            promise = loadFromJson(group.findBag(getSavedBagId()), refreshMenu);
        } else {
            setBagData(new JsonObjectWrapper());
            data.putString("bag_group_id", group.getId());
            if (session.isLoggedIn()) {
                setUserId(session.getUserId());
            } else  if (groupName != null) {
                setUserName(groupName);
            }
            promise = save();
        }
        return promise;
    }

    /**
     * A stored value of the wrong type is treated as absent. A fetched group is joined only if it
     * is active; otherwise the saved group and bag ids are removed.
     */
    private void restoreGroupFromPrefs() {
        String groupId = null;
        try {
            groupId = PreferenceStore.getString("group_id");
        } catch ( ClassCastException ex ) {
            // Ignore a stored value of the wrong type
        }
        if (groupId != null) {
            Group fromPrefs = new Group(groupId);
            fromPrefs.fetch().done(
                new DoneCallback<Group>() {
                    @Override
                    public void onDone(Group group) {
                        if (group.isActive())
                            joinGroup(group);
                        else
                            clearSavedGroup();
                    }
                }
            );
        }
    }

    public Promise<BagGroup, Exception, Number> closeBag() {
        return closeBag(true);
    }

    /**
     * The bag is detached from the group on the server only when the group has no order yet, the
     * bag has an id, and the group lists it. With blocking, the bag leaves the group at once;
     * otherwise it leaves only after that save settles.
     */
    public Promise<BagGroup, Exception, Number> closeBag(boolean blocking){
        Promise<BagGroup, Exception, Number> promise;
        if (group != null && data != null && !group.hasOrder() && data.has("id") &&
                group.hasBagFor(getId())) {
            clearBagGroupId();
            promise = save();
        } else {
            promise = new DeferredObject<BagGroup, Exception, Number>().resolve(this).promise();
        }
        if (blocking){
            leaveGroup();
            setBagData(null);
        } else {
            promise.always(
                new AlwaysCallback<BagGroup, Exception>() {
                    @Override
                    public void onAlways(Promise.State state, BagGroup result, Exception error) {
                        leaveGroup();
                        setBagData(null);
                    }
                }
            );
        }
        return promise;
    }

    @Override
    public Promise<BagGroup, Exception, Number> save() {
        clearUpdatedAt();
        return super.save();
    }

    /**
     * Replaces the exception with the server's error_message, or with an empty message when the
     * body has none.
     */
    @Override
    protected Exception transformError(Exception ex, JsonObject body) {
        return new Exception(new JsonObjectWrapper(body).getStringOr("error_message", ""));
    }

    /**
     * The stored "bag_id" follows the current data: it is written when the data is not new and
     * removed otherwise.
     */
    protected void setBagData(JsonObjectWrapper data) {
        super.setData(data);
        if (!isNew()) {
            PreferenceStore.setString("bag_id", getId());
        } else
            PreferenceStore.removeKey("bag_id");
    }

    private void saveGroupId(){
        if (group != null)
            PreferenceStore.setString("group_id", group.getId());
        else
            PreferenceStore.removeKey("group_id");
    }

    private void clearSavedGroup(){
        PreferenceStore.removeKey("group_id");
        PreferenceStore.removeKey("bag_id");
    }

    private String getSavedBagId(){
        String id = PreferenceStore.getString("bag_id");
        return id != null ? id : "-1";
    }

    /**
     * Leaving first detaches any previous group service before the new group is stored, attached
     * to the app and announced with a BagHolder.
     */
    private void setGroup(Group group) {
        leaveGroup();
        this.group = group;
        saveGroupId();
        OrderAheadApp.getInstance().attachService(group);
        postEvent(new BagHolder(this));
    }

    /**
     * The preference is rewritten even without a group, so a stale "group_id" is removed.
     */
    public void leaveGroup() {
        if (group != null){
            OrderAheadApp.getInstance().detachService(group);
            group = null;
            postEvent(new BagHolder(this));
        }
        saveGroupId();
    }

    /**
     * When a store is set, a response whose store_id differs is rejected.
     */
    @Override
    protected boolean isValid(JsonObjectWrapper response) {
        return super.isValid(response) &&
                (store == null || store.getId().equals(response.getString("store_id")));
    }

    @Override
    public String getUserName() {
        return session.isLoggedIn() ? session.getFullName() : super.getUserName();
    }

    @Override
    public boolean hasUserName() {
        return session.isLoggedIn() || super.hasUserName();
    }

    /**
     * A new bag is created with only the group and user fields. Items are sent only once the bag
     * exists.
     */
    @Override
    protected JsonObjectWrapper createRequestBody() {
        JsonObjectWrapper request = new JsonObjectWrapper();
        request.putBoolean("editable", isEditable());
        request.putString("bag_group_id", hasBagGroupId() ? getBagGroupId() : null);
        request.putString("user_name", hasUserName() ? getUserName() : null);
        request.putString("user_id", hasUserId() ? getUserId() : null);
        if (!isNew()){
            JsonArrayWrapper items = new JsonArrayWrapper();
            for (CartItem item: this.items){
                items.addJsonObject(item.buildPayload(true));
            }
            request.putArray("bag_items_attributes", items);
        }
        return request;
    }

    public boolean isGroupLocked() {
        return group != null && data != null && !isEditable();
    }

    private void refreshGroupState() {
        if (isGroupMember()) {
            // Any item change by a participant marks the bag not submitted (editable) and saves it,
            // then the group is fetched again.
            setGroupSubmitted(false);
        }
    }

    /**
     * Posts a BagHolder only when the editable value actually changes.
     */
    @Override
    public void setEditable(boolean editable) {
        boolean oldValue = isEditable();
        super.setEditable(editable);
        if (oldValue != isEditable())
            postEvent(new BagHolder(this));
    }

    /**
     * Non-participants get an already-resolved promise and nothing changes. For participants, the
     * group is fetched again after the save succeeds.
     */
    public Promise<BagGroup, Exception, Number> setGroupSubmitted(boolean submitted) {
        Promise<BagGroup, Exception, Number> promise;
        if (getGroupRole() == OrderType.GROUP_PARTICIPANT) {
            // A submitted bag is no longer editable, so the stored editable value is the opposite
            // of the argument.
            setEditable(!submitted);
            promise = save().done(
                new DoneCallback<BagGroup>() {
                    @Override
                    public void onDone(BagGroup result) {
                        group.fetch();
                    }
                }
            );
        }
        else {
            promise = new DeferredObject<BagGroup, Exception, Number>().resolve(this).promise();
        }
        return promise;
    }

    /**
     * As written here, getGroupRole yields only DEFAULT or GROUP_PARTICIPANT, so this is true
     * exactly when a group is set.
     */
    public boolean isGroupMember() {
        return getGroupRole() == OrderType.GROUP_PARTICIPANT ||
            getGroupRole() == OrderType.GROUP_ORGANIZER;
    }

    public OrderType getGroupRole() {
        return group == null ? OrderType.DEFAULT : OrderType.GROUP_PARTICIPANT;
    }

    /**
     * Builds the checkout payload. In direct-sale mode, a deferred slot sends its ISO ready time
     * with is_asap false, and any other slot sends the wait minutes with is_asap true. A SET tip
     * is split into store and orderahead amounts computed from the gross total. A delivery order
     * embeds a new address or refers to a saved one by id.
     */
    public JsonObjectWrapper buildOrderRequest() {
        JsonObjectWrapper payload = new JsonObjectWrapper();
        JsonObjectWrapper order = new JsonObjectWrapper();
        order.putString("store_id", getStore().getId());
        order.putString("cart_guid", cartGuid);
        order.putBoolean("tier_delivery_fees", true);
        order.putBoolean("unwaivable_delivery_fees", true);
        // Set once the user accepted the server's confirmation request for this bag.
        if (confirmed)
            order.putBoolean("confirmed", true);

        order.putNumber("preparation_type", getFulfillment().code);
        JsonArrayWrapper items = new JsonArrayWrapper();
        for (CartItem item : this.items)
            items.addJsonObject(item.toPayload());
        order.putArray("bag_items_attributes", items);
        if(isDirectSaleMode() && getTimeSlot() != null) {
            if (getTimeSlot().isDeferred()) {
                order.putString("selected_ready_time", String.valueOf(getReadyTimeText()));
                order.putBoolean("is_asap", false);
            }
            else {
                order.putString("selected_wait_time", String.valueOf(getWaitMinutes()));
                order.putBoolean("is_asap", true);
            }
        }
        if (getTipType() == TipMode.SET) {
            JsonObjectWrapper tip = new JsonObjectWrapper();
            tip.putNumber("store_amount", getTip().calcStoreAmount(getGrossTotal()));
            tip.putNumber("orderahead_amount", getTip().calcOrderAheadAmount(getGrossTotal()));
            order.putObject("tip", tip);
        } else if (getTipType() == TipMode.LATER) {
            order.putBoolean("tip_later", true);
        }
        if (isDeliveryOrder()) {
            DeliveryAddress addr = getDeliveryAddress();
            if (addr.isNew()) {
                order.putObject("delivery_address", addr.toJsonWrapper());
            }
            else {
                order.putString("delivery_address_id", addr.getId());
            }
        }
        payload.putObject("order", order);
        return payload;
    }

    public boolean isNotGroupParticipant() {
        return getGroupRole() != OrderType.GROUP_PARTICIPANT;
    }

    public enum OrderType {
        DEFAULT,
        GROUP_PARTICIPANT,
        GROUP_ORGANIZER
    }

    /**
     * SET sends the tip split, LATER sends tip_later, and NONE sends no tip field.
     */
    public enum TipMode{
        SET,
        LATER,
        NONE
    }

    /**
     * && binds tighter than ||, so participants can always edit the tip. Other bags need a menu
     * that is open now.
     */
    public boolean canEditTip(){
        return getGroupRole() == OrderType.GROUP_PARTICIPANT || getMenu() != null &&
                getMenu().isOpenNow();
    }

    public boolean canEditTimeSlot(){
        return getStore().getAvailability(getFulfillment()).isOpenNow() || getGroupRole() == OrderType.GROUP_PARTICIPANT;
    }

    public boolean hasTipOption(){
        return getStore().isDefaultPaymentType() &&
                getGroupRole() != Bag.OrderType.GROUP_PARTICIPANT;
    }

    public boolean canChangeBag(){
        return getGroupRole() != OrderType.GROUP_PARTICIPANT;
    }

    public boolean hasFeeTotal(){
        return getGroupRole() != OrderType.GROUP_PARTICIPANT &&
                getFeeTotal() > 0;
    }

    public boolean hasDiscount(){
        return getGroupRole() != OrderType.GROUP_PARTICIPANT &&
                getCreditApplied() > 0;
    }

    /**
     * A delivery fulfillment shows the tip even when the amount is zero.
     */
    public boolean hasEditableTip(){
        return getGroupRole() != OrderType.GROUP_PARTICIPANT && getMenu().tipsAllowed() &&
                (getTipAmount() > 0 || getFulfillment().isDeliveryType());
    }

    public boolean canSetFulfillment() {
        return getGroupRole() == OrderType.GROUP_PARTICIPANT || session.isLoggedIn();
    }

    public boolean canSetPickup() {
        return getGroupRole() == OrderType.GROUP_PARTICIPANT || session.hasFirstName();
    }

    /**
     * Address editing is refused only for a non-participant whose store uses the default payment
     * type while the account has no card.
     */
    public boolean canEditAddress(){
        return getGroupRole() == OrderType.GROUP_PARTICIPANT || getStore() == null ||
                !getStore().isDefaultPaymentType() || !session.hasNoCard();
    }

    /**
     * Only a non-participant delivery order needs a valid address to check out.
     */
    public boolean canCheckout() {
        return getGroupRole() == OrderType.GROUP_PARTICIPANT || !isDeliveryOrder()
                || isAddressValid();
    }
}
