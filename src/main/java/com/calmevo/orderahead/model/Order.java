/*
 * Wraps one order's server JSON in the inherited data field and reads everything from it: the
 * status timeline, the timing, the totals, the payment, the store and the bag items. Refreshing
 * goes through the JsonApiRequest hooks: getUrl builds the request, applyData merges the
 * response's "order" object, and onComplete posts an OrderFetchedHolder event. cancel runs its own
 * POST and reports back through a promise. The tip and feedback are moved out of the JSON into
 * fields on first access; copyData and writeToParcel carry them separately so they are not lost.
 * Static helpers read the same keys from raw JSON for list rows, and parseQuantities regroups
 * bag_items in place, guarded by a flag.
 */
package com.calmevo.orderahead.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.SparseArray;

import com.calmevo.orderahead.FeedbackActivity;
import com.calmevo.orderahead.R;
import com.calmevo.orderahead.TipActivity;
import com.calmevo.orderahead.app.ApiUrls;
import com.calmevo.orderahead.app.AppServices;
import com.calmevo.orderahead.app.ArgumentHolders;
import com.calmevo.orderahead.app.PreferenceStore;
import com.calmevo.orderahead.json.JsonArrayWrapper;
import com.calmevo.orderahead.json.JsonObjectWrapper;
import com.calmevo.orderahead.lib.AppUtils;
import com.calmevo.orderahead.lib.DateTimeUtils;
import com.calmevo.orderahead.lib.ResultChecks;
import com.calmevo.orderahead.lib.ResponseHolder;
import com.newrelic.agent.android.instrumentation.JSONObjectInstrumentation;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The tip and feedback start inside data but are moved into fields the first time they are read.
 * After that, the JSON no longer holds them and only the fields do.
 */
public class Order extends JsonApiRequest<Order> implements Parcelable {

    /**
     * Built lazily by getDeliveryAddress and never parceled, so an unparceled order rebuilds it
     * from the JSON.
     */
    private DeliveryAddress deliveryAddress;
    /**
     * Filled by loadTip from the "tip" key or by setTip. copyData and writeToParcel write it back
     * out, because data no longer contains it.
     */
    private PaymentSplit tip;
    private Survey feedback;

    /**
     * Starts with only an id, so accessors for other keys read absent values until applyData
     * merges a server response.
     */
    public Order(int id) {
        data = new JsonObjectWrapper();
        data.putNumber("id", id);
    }

    /**
     * Keeps the caller's wrapper itself, not a copy, so later in-place edits such as
     * parseQuantities or setTip also change the caller's JSON.
     */
    public Order(JsonObjectWrapper jsonObject) {
        data = jsonObject;
        setupCache();
    }

    /**
     * Reads in the same order writeToParcel writes: the JSON string, then the tip, then the
     * feedback. Changing one side without the other corrupts the unparceled order.
     */
    public Order(Parcel in) {
        data = new JsonObjectWrapper(in.readString());
        tip = in.readParcelable(PaymentSplit.class.getClassLoader());
        feedback = in.readParcelable(Survey.class.getClassLoader());
        setupCache();
    }

    /**
     * If bag items are already present, this stores an already-resolved deferred in the inherited
     * pending field, so anyone waiting on that promise gets this order immediately.
     */
    private void setupCache() {
        if (hasBagItems()) {
            pending = new org.jdeferred.impl.DeferredObject<>();
            pending.resolve(this);
        }
    }

    @Override
    public String getUrl() {
        return ApiUrls.currentOrderByIdUrl(this);
    }

    @Override
    protected void applyData(JsonObjectWrapper jsonObject) {
        // With no data yet, the response's "order" object is adopted directly. Otherwise its keys
        // are merged over the existing ones, and quantities_parsed is reset so parseQuantities
        // regroups the freshly merged bag_items instead of trusting the old flag.
        if (data == null) {
            data = jsonObject.getObject("order");
        } else {
            data.putAll(jsonObject.getObject("order"));
            data.putBoolean("quantities_parsed", false);
        }
    }

    @Override
    protected void onComplete() {
        AppServices.getEventBus().post(new ArgumentHolders.OrderFetchedHolder(this));
    }

    @Override
    public JsonObjectWrapper copyData() {
        // loadTip and loadFeedback remove their keys from data, so without re-adding them here a
        // copy taken after either was accessed would lack the tip or feedback.
        JsonObjectWrapper data = super.copyData();
        if (tip != null) {
            data.putObject("tip", tip.wrapResponse());
        }
        if (feedback != null) {
            data.putObject("feedback", feedback.copyData());
        }
        return data;
    }

    /**
     * POSTs to the cancel URL and settles the returned promise with a user-facing message. A
     * response with "error_message" rejects with that text, and an error message takes precedence
     * over "success_message". A response with neither key resolves with the default cancel-success
     * string. A null result rejects with the default failure string, and the exception passed in
     * is not used. If the response carries "order", the order is merged and OrderFetchedHolder is
     * posted before the promise settles.
     */
    public org.jdeferred.Promise<String, Exception, Number> cancel() {
        // Single-element arrays act as mutable holders, because the anonymous callback can only
        // capture effectively final locals.
        final boolean[] success = { true };
        final String[] message = { null };

        final org.jdeferred.Deferred deferred = new org.jdeferred.impl.DeferredObject<>();

        ResultChecks.ion().load("POST", ApiUrls.cancelOrderUrl(Order.this))
                .asJsonObject().setCallback(new com.koushikdutta.async.future.FutureCallback<com.google.gson.JsonObject>() {
            @Override
            public void onCompleted(Exception e, com.google.gson.JsonObject result) {
                AppUtils.debugLogFormatted(this, "Outside: %b", result != null);
                if (result != null) {
                    JsonObjectWrapper json = new JsonObjectWrapper(result);
                    AppUtils.debugLog(this, json.toString());
                    if (json.hasValue("error_message")) {
                        message[0] = json.getString("error_message");
                        success[0] = false;
                    } else if (json.hasValue("success_message")) {
                        message[0] = json.getString("success_message");
                    }
                    if (json.hasValue("order")) {
                        Order order = Order.this;
                        order.applyData(json);
                        order.onComplete();
                    }
                } else {
                    success[0] = false;
                }
                if (success[0]) {
                    deferred.resolve(message[0] == null ? AppServices.getStringById(R.string.order_information_cancel_success) : message[0]);
                    // The cancellation event is posted only on success, after the promise has
                    // resolved.
                    AppServices.getEventBus().post(new ArgumentHolders.OrderCancelledHolder(Order.this));
                } else {
                    deferred.reject(new Exception(message[0] == null ? AppServices.getStringById(R.string.past_order_cancel_failure) : message[0]));
                }
            }
        });
        return deferred.promise();
    }

    public boolean hasBagItems() {
        return data.hasValue("bag_items");
    }

    public boolean hasLast4() {
        return data.hasValue("last4");
    }

    /**
     * The nested "address" key must be present and non-null; an outer object holding a null
     * address still counts as no address.
     */
    public boolean hasDeliveryAddress() {
        boolean hasAddress = false;
        if (data.hasValue("order_delivery_address")) {
            JsonObjectWrapper address = data.getObject("order_delivery_address");
            hasAddress = address.has("address") && !address.isNull("address");
        }
        return hasAddress;
    }

    /**
     * Converts the wrapper to an org.json object by round-tripping through its string form. A
     * JSONException is swallowed and leaves the cache null, so the next call tries again.
     */
    public DeliveryAddress getDeliveryAddress() {
        try {
            if (deliveryAddress == null) {
                JSONObject json = JSONObjectInstrumentation.init(data.getObject("order_delivery_address").toJsonString());
                deliveryAddress = new DeliveryAddress(json);
            }
        } catch (JSONException ignored) { }
        return deliveryAddress;
    }

    public boolean hasRunner() {
        return data.hasValue("runner");
    }

    /**
     * Used by the runner accessors below, which expect hasRunner to be true.
     */
    private JsonObjectWrapper getRunner() {
        return data.getObject("runner");
    }

    public float getRunnerLatitude() {
        return getRunner().getFloat("last_seen_latitude");
    }

    public float getRunnerLongitude() {
        return getRunner().getFloat("last_seen_longitude");
    }

    /**
     * A missing or unrecognised vehicle_name falls back to CAR through fromLabel.
     */
    public Vehicle getVehicle() {
        return Vehicle.fromLabel(getRunner().getString("vehicle_name"));
    }

    private JsonArrayWrapper getStatusesJson() {
        return data.getArray("statuses");
    }

    /**
     * Copies the statuses in array order and stops just after the first one marked current, so
     * later steps are hidden. For example, [placed, sent (current), picked up] gives [placed,
     * sent]. If no status is current, all of them are returned.
     */
    public Status[] getStatuses() {
        JsonArrayWrapper statuses = getStatusesJson();

        List<Status> list = new ArrayList<Status>();
        for (int i = 0; i < statuses.size(); i++) {
            Status status = new Status(statuses.getJsonObject(i));
            list.add(status);
            if (status.isCurrent()) break;
        }

        return list.toArray(new Status[list.size()]);
    }

    /**
     * Returns the first status in array order that the predicate accepts, or null if none does.
     * Each call builds new Status wrappers over the same JSON entries.
     */
    private Status findStatus(StatusPredicate predicate) {
        JsonArrayWrapper statuses = getStatusesJson();
        Status result = null;
        for (int i = 0; i < statuses.size(); i++) {
            Status status = new Status(statuses.getJsonObject(i));
            if (predicate.matches(status)) {
                result = status;
                break;
            }
        }
        return result;
    }

    public Status getCurrentStatus() {
        return findStatus(new StatusPredicate() {
            @Override
            public boolean matches(Status status) {
                return status.isCurrent();
            }
        });
    }

    public Status getFinalStatus() {
        return findStatus(new StatusPredicate() {
            @Override
            public boolean matches(Status status) {
                return status.isFinal();
            }
        });
    }

    /**
     * A refunded or canceled final status has no useful window of its own, so the order's
     * ready-time window is used instead. Every other type uses the final status's timestamp
     * window.
     */
    public OrderTiming getEstimatedWindow() {
        final Status status = getFinalStatus();
        return status.getType().isTerminal() ? getDeliveryWindow() : status.getTimeWindow();
    }

    public int getMinutesUntilReady() {
        // Negative results, such as for a window already in the past, are clamped to 0.
        return Math.max(DateTimeUtils.minutesBetween(Calendar.getInstance(), getEstimatedWindow().getEffectiveTime()), 0);
    }

    public OrderTiming getDeliveryWindow() {
        // The window starts at ready_time and adds extra_delivery_minutes, which defaults to 0
        // when absent.
        return new OrderTiming(getReadyTime(), getExtraDeliveryMinutes());
    }

    private int getExtraDeliveryMinutes() {
        return data.getIntOr("extra_delivery_minutes", 0);
    }

    public boolean isReadyTimeChanged() {
        // True only when the ready time falls on a different calendar day from the creation time.
        // A change within the same day is not reported.
        return !DateTimeUtils.isSameDay(getCreatedTime(), getReadyTime());
    }

    public Calendar getCreatedTime() {
        return DateTimeUtils.parseDateTime(getCreatedAt(), "yyyy-MM-dd'T'HH:mm:ssZZZZZ");
    }

    public Calendar getReadyTime() {
        return DateTimeUtils.parseDateTime(getReadyTimeText(), "yyyy-MM-dd'T'HH:mm:ssZZZZZ");
    }

    public String getReadyTimeText() {
        return data.getString("ready_time");
    }

    public int getTotal() {
        return readTotal(data);
    }

    public String getStoreLogoUrl() {
        return readStoreLogoUrl(data);
    }

    // Merges bag items sharing a grouping_id into one entry carrying a quantity.
    public static void parseQuantities(JsonObjectWrapper json) {
        // The flag makes this run once per JSON object, and it is reset by applyData after a
        // merge. Only the first bag item's grouping_id decides whether grouping happens. If that
        // item has none, the array is left alone but both flags are still set, with has_quantities
        // false. For example, grouping ids [7, 7, 9] become two entries, 7 with quantity 2 and 9
        // with quantity 1, and has_quantities is true.
        if (!json.getBooleanOr("quantities_parsed", false)) {
            SparseArray<JsonObjectWrapper> sparseArray = new SparseArray<JsonObjectWrapper>();
            boolean hasQuantities = false;

            JsonArrayWrapper originalArray = json.getArray("bag_items");
            if (originalArray.getJsonObject(0).getIntOr("grouping_id", -1) != -1) {
                JsonArrayWrapper filteredArray = new JsonArrayWrapper();
                for (int i = 0; i < originalArray.size(); i++) {
                    JsonObjectWrapper bagItem = originalArray.getJsonObject(i);
                    // The map holds the first item seen for each grouping_id. Later items with
                    // that id only raise its quantity and are dropped from the filtered array. The
                    // kept item itself is edited in place.
                    JsonObjectWrapper groupedItem = sparseArray.get(bagItem.getInt("grouping_id"));
                    if (groupedItem != null) {
                        int quantity = groupedItem.getIntOr("quantity", 1);
                        groupedItem.putNumber("quantity", quantity + 1);
                        hasQuantities = true;
                    } else {
                        bagItem.putNumber("quantity", 1);
                        sparseArray.put(bagItem.getInt("grouping_id"), bagItem);
                        filteredArray.addJsonObject(bagItem);
                    }
                }
                json.putArray("bag_items", filteredArray);
            }
            json.putBoolean("has_quantities", hasQuantities);
            json.putBoolean("quantities_parsed", true);
        }
    }

    /**
     * has_quantities is written only by parseQuantities, so this reads false until the bag items
     * have been fetched through getBagItems, unless the server sent the key.
     */
    public boolean hasQuantities() {
        return readHasQuantities(data);
    }

    public static boolean readHasQuantities(JsonObjectWrapper json) {
        return json.getBooleanOr("has_quantities", false);
    }

    public boolean isReorderable() {
        return data.getBoolean("reorderable?");
    }

    public FulfillmentType getPreparationType() {
        return FulfillmentType.fromCode(data.getInt("preparation_type"));
    }

    public void setReorderable(boolean enabled, String statusText) {
        data.putBoolean("reorderable?", enabled);
        data.putString("reorderable_text", statusText);
    }

    public String getCapturedAt() {
        return data.getStringOr("captured_at", null);
    }

    public String getReorderableText() {
        return data.getString("reorderable_text");
    }

    public int getUserTotal() {
        return readUserTotal(data);
    }

    public JsonArrayWrapper getBagItemsArray() {
        return getBagItems(data);
    }

    public int getRefundTotal() {
        return readRefundTotal(data);
    }

    public int getTowardsUserCredit() {
        return readTowardsUserCredit(data);
    }

    public int getFeeTotal() {
        return readFeeTotal(data);
    }

    public JsonArrayWrapper getPreparationFees() {
        // Gives an empty array when the key is absent, so callers can iterate without a check.
        return data.has("order_preparation_type_fees") ?
               data.getArray("order_preparation_type_fees") : new JsonArrayWrapper();
    }

    /**
     * For example, with user_total 1500, towards_user_credit 200 and a tip credit of 100, the
     * charge total is 1200. A refund_total of 500 makes the paid total 500 and the remaining total
     * 700. A refund of 1500 makes the paid total 1200, the remaining total 0 and
     * getRefundRemaining 300.
     */
    public int getRemainingTotal() {
        return getChargeTotal() - getPaidTotal();
    }

    public int getPaidTotal() {
        return Math.min(getChargeTotal(), getRefundTotal());
    }

    public int getTipTotal() {
        // Calling getTip runs loadTip, so reading any total that includes the tip also moves the
        // tip out of the JSON.
        return getTip() == null ? 0 : getTip().getTowardsUserCredit();
    }

    public int getChargeTotal() {
        return getUserTotal() - getTowardsUserCredit() - getTipTotal();
    }

    public int getRefundRemaining() {
        return getRefundTotal() - getPaidTotal();
    }

    public boolean hasPayment() {
        // Payment type 2 means no payment; a missing payment_type reads as 0, which isPaidInApp
        // treats as paid in the app.
        return readPaymentType(data) != 2;
    }

    public static int readPaymentType(JsonObjectWrapper json) {
        return json.getIntOr("payment_type", 0);
    }

    public int getPaymentTypeCode() {
        return readPaymentType(data);
    }

    public static boolean isPaidInApp(JsonObjectWrapper json) {
        return readPaymentType(json) == 0;
    }

    public boolean isPaidInApp() {
        return isPaidInApp(data);
    }

    /**
     * There are three cases. With no payment, the text names the preparation type. With an in-app
     * payment, a positive charge total shows the card's short name and last four digits, and
     * anything else shows the credit label. Every other payment type shows the receipt text. "Paid
     * with" is a fixed English string, not a resource.
     */
    public String getPaymentDescription() {
        if (!hasPayment()) {
            return String.format("%s %s.",
                    AppServices.getStringById(R.string.past_order_no_payment),
                    getPreparationType().lowerLabel());
        } else if (isPaidInApp()) {
            String creditLabel = AppServices.getStringById(R.string.oa_credit);
            if (getChargeTotal() > 0) {
                creditLabel = PaymentCard.formatCardLabel(PaymentCard.shortCardName(getCardType()), getLast4Text());
            }
            return "Paid with " + creditLabel;
        } else {
            return AppServices.getStringById(R.string.past_order_receipt_of_order);
        }
    }

    private String getCardType() {
        return data.getString("card_type");
    }

    private String getLast4Text() {
        return data.getString("last4");
    }

    public String getFeeDisplayName() {
        return getFeeDisplayName(data);
    }

    public int getAmount() {
        return data.getInt("amount");
    }

    public int getSalesTax() {
        return data.getInt("sales_tax");
    }

    public String getStoreName() {
        return readStoreName(data);
    }

    public float getStoreLatitude() {
        return data.getFloat("store_latitude");
    }

    public float getStoreLongitude() {
        return data.getFloat("store_longitude");
    }

    public String getStoreAddress() {
        return data.getString("store_address");
    }

    public String getStorePhoneNumber() {
        // Falls back to a fixed number when the key is absent.
        return data.getStringOr("store_phone_number", "5550100000");
    }

    public boolean isCancelled() {
        return data.hasValue("cancelled_at");
    }

    public boolean isSendTimeReached() {
        Calendar sendTime = DateTimeUtils.parseDateTime(data.getString("send_time"), "yyyy-MM-dd'T'HH:mm:ssZZZZZ");
        // True only strictly after send_time; at exactly that instant it is still false.
        return Calendar.getInstance().compareTo(sendTime) > 0;
    }

    public String getCreatedAt() {
        return data.getString("created_at");
    }

    public String getStoreId() {
        return data.getString("store_id");
    }

    public int getMerchantPercentage(AccountManager manager) {
        return getPreparationType().merchantPercentageFor(manager);
    }

    private void clearTip() {
        data.remove("tip");
    }

    /**
     * Moves the "tip" key into the field and then deletes it, so a later call cannot overwrite a
     * tip set through setTip. If the JSON has no tip, the current field is kept.
     */
    private void loadTip() {
        if (data.hasValue("tip")) {
            tip = new PaymentSplit(data.getObject("tip"));
        }
        clearTip();
    }

    public boolean hasTip() {
        return getTip() != null;
    }

    public PaymentSplit getTip() {
        loadTip();
        return tip;
    }

    /**
     * Adds or subtracts the tip's total amount on both user_total and stripe_total so they stay in
     * step. For example, user_total 1000 with a 200 tip added becomes 1200.
     */
    private void adjustTotals(PaymentSplit tip, boolean add) {
        int userTotal = data.getInt("user_total");
        data.putNumber("user_total", userTotal + (add ? 1 : -1) * tip.getTotalAmount());

        int stripeTotal = data.getInt("stripe_total");
        data.putNumber("stripe_total", stripeTotal + (add ? 1 : -1) * tip.getTotalAmount());
    }

    /**
     * Any previous tip is backed out first, so totals are not counted twice. Replacing a 200 tip
     * with 300 on 1000 gives 1000 − 200 + 300 = 1300. The new tip must be non-null because
     * adjustTotals reads its amount. clearTip then drops any stale "tip" key.
     */
    public void setTip(PaymentSplit tip) {
        if (hasTip()) {
            adjustTotals(this.tip, false);
        }
        this.tip = tip;
        adjustTotals(tip, true);
        clearTip();
    }

    public boolean canAddTip() {
        // A tip can be added only while the payment is not yet captured, the store allows tips,
        // and no tip exists.
        return getCapturedAt() == null && areTipsAllowed() && !hasTip();
    }

    public boolean areTipsAllowed() {
        return data.getBoolean("store_tips_allowed");
    }

    public boolean hasPendingFeedback() {
        return getFeedback() != null && !getFeedback().isNew();
    }

    private void clearFeedback() {
        data.remove("feedback");
    }

    /**
     * Stamps the feedback JSON with this order's id before wrapping it, then deletes the key so
     * later loads keep the current field.
     */
    private void loadFeedback() {
        if (data.hasValue("feedback")) {
            JsonObjectWrapper feedbackData = data.getObject("feedback");
            feedbackData.putString("past_order_id", getId());
            feedback = new Survey(feedbackData);
        }
        clearFeedback();
    }

    public void setFeedback(Survey feedback) {
        // Clearing the key stops an older JSON feedback from being loaded over the one set here.
        this.feedback = feedback;
        clearFeedback();
    }

    public Survey getFeedback() {
        loadFeedback();
        return feedback;
    }

    /**
     * Both values are stored in preferences under fixed keys; hasNotificationState checks only the
     * id key.
     */
    public static void setNotificationState(String orderId, String actionPage) {
        PreferenceStore.setString("notification_order_id", orderId);
        PreferenceStore.setString("notification_order_action", actionPage);
    }

    public static void clearNotificationState() {
        PreferenceStore.removeKey("notification_order_id");
        PreferenceStore.removeKey("notification_order_action");
    }

    public static boolean hasNotificationState() {
        return PreferenceStore.contains("notification_order_id");
    }

    public static boolean hasBagItemsJson(JSONObject json) {
        return json.has("bag_items");
    }

    /**
     * Maps the "tip" and "feedback" action pages to their screens and any other value to null.
     * actionPage must not be null, since switching on a null String throws.
     */
    public static Class getActivityClass(String actionPage) {
        Class cls = null;
        switch (actionPage) {
            case "tip":
                cls = TipActivity.class;
                break;
            case "feedback":
                cls = FeedbackActivity.class;
                break;
        }
        return cls;
    }

    public static int readUserTotal(JsonObjectWrapper json) {
        return json.getInt("user_total");
    }

    public static String readStoreLogoUrl(JsonObjectWrapper json) {
        return json.getString("store_logo_url");
    }

    public static String readStoreName(JsonObjectWrapper json) {
        return json.getString("store_name");
    }

    public static int readRefundTotal(JsonObjectWrapper json) {
        // The value is read as a float and truncated, so 12.9 becomes 12.
        return (int) json.getFloat("refund_total");
    }

    public static int readTowardsUserCredit(JsonObjectWrapper json) {
        return json.getInt("towards_user_credit");
    }

    public static int readFeeTotal(JsonObjectWrapper json) {
        return json.getInt("fee_total");
    }

    public static String getId(JSONObject json) {
        // optString returns an empty string rather than null when "id" is missing.
        return json.optString("id");
    }

    public static int readTotal(JsonObjectWrapper json) {
        return json.getInt("total");
    }

    public static String formatSummary(JsonObjectWrapper json) {
        // Orders paid in the app lead with an amount: what is left after refunds if there was a refund, else
        // the full stripe total. Other orders show only the items.
        return isPaidInApp(json) ?
                ((readRefundTotal(json) > 0 ? AppUtils.formatDollars(getStripeExcess(json)) : AppUtils.formatDollars(getStripeTotal(json)))
                        + " for " + getBagItemsSummary(json)) : getBagItemsSummary(json);
    }

    public static int getStripeExcess(JsonObjectWrapper json) {
        // With stripe_total 2000 and refund_total 500, this gives 1500. With a refund of 2500, the
        // refunded part is capped at 2000 and this gives 0.
        return getStripeTotal(json) - getRefundedStripe(json);
    }

    public static int getRefundedStripe(JsonObjectWrapper json) {
        return Math.min(getStripeTotal(json), readRefundTotal(json));
    }

    public static int getStripeTotal(JsonObjectWrapper json) {
        return json.getInt("stripe_total");
    }

    public static String getFeeDisplayName(JsonObjectWrapper json) {
        // The fee's own display_name is used only when there is exactly one fee. An empty or
        // larger array, or a null one, gives the generic fee label.
        JsonArrayWrapper fees = json.getArray("fees");
        return fees != null && fees.size() == 1 ? fees.getJsonObject(0).getString("display_name")
                : AppServices.getStringByName("fee_line_item");
    }

    private static String getBagItemsSummary(JsonObjectWrapper json) {
        // Server-provided bag_items_text takes precedence. Otherwise names are joined, which also
        // triggers parseQuantities through getBagItems.
        return json.hasValue("bag_items_text") ?
                json.getString("bag_items_text") : joinItemNames(getBagItems(json), readHasQuantities(json));
    }

    /**
     * Each name comes from the item's selected_options "menu_item.name" key. A " ×n" suffix is
     * added only when quantities are shown and the item carries a quantity, as in "Latte ×2".
     */
    private static String joinItemNames(JsonArrayWrapper bagItems, boolean showQuantities) {
        String[] itemNames = new String[bagItems.size()];
        for (int i = 0; i < bagItems.size(); i++) {
            JsonObjectWrapper bagItem = bagItems.getJsonObject(i);
            itemNames[i] = String.format("%s%s",
                    bagItem.getObject("selected_options").getString("menu_item.name"),
                    showQuantities && BagItem.quantityPresent(bagItem) ? String.format(" ×%d", BagItem.readQuantity(bagItem)) : "");
        }
        return TextUtils.join(", ", itemNames);
    }

    public static JsonArrayWrapper getBagItems(JsonObjectWrapper json) {
        // This mutates the passed JSON, grouping its bag_items the first time, before returning
        // the array.
        parseQuantities(json);
        return json.getArray("bag_items");
    }

    public static final Parcelable.Creator<Order> CREATOR = new Parcelable.Creator<Order>() {
        public Order createFromParcel(Parcel in) {
            return new Order(in);
        }

        public Order[] newArray(int size) {
            return new Order[size];
        }
    };

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel dest, int flags) {
        // The tip and feedback are written separately because they may already have been removed
        // from data; the delivery address is not written.
        dest.writeString(data.toString());
        dest.writeParcelable(tip, 0);
        dest.writeParcelable(feedback, 0);
    }

    /**
     * Wraps a single entry of the "statuses" array, read through the inherited source field.
     */
    public static class Status extends ResponseHolder {

        /**
         * Keys match a status's "type" string. DRIVER and BIKER reuse the Vehicle role strings, so
         * runner-role types get their own icons.
         */
        public static enum StatusType {
            SENT(Argument.SENT, R.drawable.ic_sent_orderstatus),
            PLACED(Argument.PLACED, R.drawable.ic_orderplaced_orderstatus),
            REFUNDED(Argument.REFUNDED, R.drawable.ic_refund_orderstatus),
            PICKED_UP(Argument.PICKED_UP, R.drawable.ic_pickedup_orderstatus),
            CANCELED(Argument.CANCELED, R.drawable.ic_canceled_orderstatus),
            CLOCK(Argument.CLOCK, R.drawable.ic_waiting_orderstatus),
            HOURGLASS(Argument.HOURGLASS, R.drawable.ic_hourglass_orderstatus),
            DRIVER(Vehicle.CAR.role, R.drawable.ic_driver_orderstatus),
            BIKER(Vehicle.BIKE.role, R.drawable.ic_bike_orderstatus),
            FEEDBACK(Argument.FEEDBACK, R.drawable.ic_feedback_orderstatus),
            TIP(Argument.TIP, R.drawable.ic_tip_orderstatus),
            DEFAULT(Argument.DEFAULT, R.drawable.ic_check_orderstatus);

            public final String key;
            public final int iconRes;

            private static class Argument {
                public static final String SENT = "sent";
                public static final String PLACED = "orderplaced";
                public static final String REFUNDED = "refunded";
                public static final String PICKED_UP = "pickedup";
                public static final String CANCELED = "canceled";
                public static final String CLOCK = "clock";
                public static final String HOURGLASS = "hourglass";
                public static final String FEEDBACK = "feedback";
                public static final String TIP = "tip";
                public static final String DEFAULT = "default";
            }

            private StatusType(String key, int iconRes) {
                this.key = key;
                this.iconRes = iconRes;
            }

            /**
             * Exact string match; an unmatched, empty or null key gives DEFAULT. For example,
             * "biker" gives BIKER.
             */
            public static StatusType fromKey(String key) {
                StatusType result = DEFAULT;
                for (StatusType type : StatusType.values()) {
                    if (type.key.equals(key)) {
                        result = type;
                        break;
                    }
                }
                return result;
            }

            public boolean isTerminal() {
                // getEstimatedWindow relies on this to choose the order's delivery window over the
                // status window.
                return this == REFUNDED || this == CANCELED;
            }
        }

        public Status(JsonObjectWrapper jsonObject) {
            source = jsonObject;
        }

        public boolean isCurrent() {
            return source.getBooleanOr("is_current", false);
        }

        public boolean isFinal() {
            return source.getBooleanOr("is_final", false);
        }

        public String getTitle() {
            return source.getString("title");
        }

        public String getDescription() {
            return source.getString("description");
        }

        public boolean showsTimestamp() {
            return source.getBooleanOr("show_timestamp", false);
        }

        public String getAction() {
            return source.getString("action");
        }

        public boolean hasAction() {
            return source.hasValue("action");
        }

        public String getActionText() {
            return source.getString("action_text");
        }

        private Calendar getTimestamp() {
            return DateTimeUtils.parseDateTime(source.getString("timestamp"), "yyyy-MM-dd'T'HH:mm:ssZZZZZ");
        }

        /**
         * Returns null when there is no end, and that null becomes the end of the OrderTiming
         * built in getTimeWindow.
         */
        private Calendar getTimestampEnd() {
            if (source.hasValue("timestamp_end")) {
                return DateTimeUtils.parseDateTime(source.getString("timestamp_end"), "yyyy-MM-dd'T'HH:mm:ssZZZZZ");
            } else {
                return null;
            }
        }

        public OrderTiming getTimeWindow() {
            return new OrderTiming(getTimestamp(), getTimestampEnd());
        }

        public StatusType getType() {
            // A missing type becomes an empty string and therefore maps to DEFAULT.
            return StatusType.fromKey(source.getStringOr("type", ""));
        }
    }

    /**
     * The label is matched against the runner's vehicle_name; the role doubles as a StatusType
     * key.
     */
    public static enum Vehicle {
        CAR("Car", "driver"),
        BIKE("Bike", "biker");

        public final String label;
        public final String role;

        private Vehicle(String label, String role) {
            this.label = label;
            this.role = role;
        }

        /**
         * The comparison is case-sensitive; a null or unmatched label gives CAR.
         */
        public static Vehicle fromLabel(String label) {
            Vehicle vehicle = CAR;
            for (Vehicle item : Vehicle.values()) {
                if (item.label.equals(label)) {
                    vehicle = item;
                    break;
                }
            }
            return vehicle;
        }
    }

    /**
     * Lets findStatus share one scan for the current and final status lookups.
     */
    private static interface StatusPredicate {
        boolean matches(Status status);
    }
}
