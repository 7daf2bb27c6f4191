package com.calmevo.orderahead.app;

import com.calmevo.orderahead.R;
import com.calmevo.orderahead.lib.IntBitSet;

/**
 * Notification settings of the account. Types index the arrays below: 0 pickup reminders, 1 tip
 * reminders, 2 messages (push), 3 feedback requests.
 */
public class AccountNotifications {

    /**
     * Default bits of the "oa_notifications" setting: every type on.
     */
    public static final IntBitSet DEFAULT_NOTIFICATION_BITS = new IntBitSet(0x0F);

    /**
     * Per-type boolean keys of older versions, moved into the bit set once.
     */
    public static final String[] NOTIFICATION_KEYS = {
            "notification_reminders",
            "notification_tips",
            "notification_messages",
            "notification_feedback"
    };

    public static final int[] NOTIFICATION_ON_LABELS = {
            R.string.account_notification_on,
            R.string.account_tip_notification_on,
            R.string.account_message_notification_on,
            R.string.account_feedback_on
    };

    public static final int[] NOTIFICATION_OFF_LABELS = {
            R.string.account_notification_off,
            R.string.account_tip_notification_off,
            R.string.account_message_notification_off,
            R.string.account_feedback_off
    };

    /**
     * Default tip settings per order type: defaultOption (0 no default, 1 send a notification, 2
     * default tip), defaultPercent, the tip percentage, and getDefaultStorePercent, the percentage
     * of the tip that goes to the store.
     */
    public enum TipNotificationType {
        PICKUP("pickup_tip_option", 1, 15, 100, "Pickup"),
        DELIVERY("delivery_tip_option", 1, 15, 100, "Delivery");

        public final String prefKey;
        public final int defaultOption;
        public final int defaultPercent;
        private final int defaultStorePercent;
        public final String label;

        TipNotificationType(String prefKey, int defaultOption, int defaultPercent, int defaultStorePercent, String label) {
            this.prefKey = prefKey;
            this.defaultOption = defaultOption;
            this.defaultPercent = defaultPercent;
            this.defaultStorePercent = defaultStorePercent;
            this.label = label;
        }

        public String getPercentKey() {
            return prefKey + "_percent";
        }

        public String getSplitKey() {
            return prefKey + "_split";
        }

        public int getDefaultStorePercent() {
            return defaultStorePercent;
        }
    }
}
