/*
 * Enumerates the ways an order can be fulfilled, each with a numeric code, a display label, a
 * status word and action text. Predicates group the delivery kinds, and a static table built when
 * the enum loads maps each code back to its constant for fromCode.
 */
package com.calmevo.orderahead.model;

import android.util.SparseArray;

import com.calmevo.orderahead.app.AccountNotifications;

public enum FulfillmentType {
    LAST(-2, "Last Ordered"),
    NONE(-1, "None", "nothinged"),
    PICKUP(0, "Pickup", "prepared", "pick up"),
    DINE_IN(1, "Dine-in", "prepared", "dine in"),
    WHOLESALE(2, "Wholesale", "delivered"),
    DELIVERY(3, "Delivery", "delivered"),
    OA_DELIVERY(4, "Delivery", "delivered");

    private static final SparseArray<FulfillmentType> byCode = new SparseArray<FulfillmentType>();

    static {
        for (FulfillmentType type : values())
            byCode.put(type.code, type);
    }

    public final int code;
    public final String label;
    public final String actionText;
    public final String statusWord;

    /**
     * The two-argument form uses the label as both status word and action text, so LAST reads
     * "Last Ordered" for all three.
     */
    FulfillmentType(int code, String label) {
        this(code, label, label);
    }

    /**
     * The three-argument form reuses the label as action text, so WHOLESALE gets "Wholesale".
     */
    FulfillmentType(int code, String label, String statusWord) {
        this(code, label, statusWord, label);
    }

    FulfillmentType(int code, String label, String statusWord, String actionText) {
        this.code = code;
        this.label = label;
        this.actionText = actionText;
        this.statusWord = statusWord;
    }

    public boolean isDeliveryType() {
        return this == WHOLESALE || this == DELIVERY || this == OA_DELIVERY;
    }

    public boolean isHomeDelivery() {
        return this == DELIVERY || this == OA_DELIVERY;
    }

    public boolean isDirectSale() {
        return this != WHOLESALE;
    }

    public String lowerLabel() {
        return label.toLowerCase();
    }

    /**
     * OA_DELIVERY gives the store 0 and DELIVERY gives it 100. Every other type, WHOLESALE
     * included, reads the saved pickup tip percentage from the account manager.
     */
    public int merchantPercentageFor(AccountManager accountManager) {
        int percentage;

        switch (this) {
            case OA_DELIVERY:
                percentage = 0;
                break;

            case DELIVERY:
                // Fixed store share for DELIVERY, not read from account preferences.
                percentage = 100;
                break;

            default:
                percentage = accountManager.readTipStorePercent(AccountNotifications.TipNotificationType.PICKUP);
                break;
        }

        return percentage;
    }

    public boolean isNotOaDelivery() {
        return this != OA_DELIVERY;
    }

    /**
     * Returns null for a code that has no constant, since SparseArray.get yields null for a
     * missing key.
     */
    public static FulfillmentType fromCode(int typeCode) { return byCode.get(typeCode); }
}
