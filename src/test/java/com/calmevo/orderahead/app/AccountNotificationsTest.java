/*
 * Checks that the notification tables in AccountNotifications stay in step, and that tip settings
 * are stored under separate keys for each order type and each setting. Every notification type
 * needs a key, an on label, an off label and a default bit, and the default bit must be on.
 */
package com.calmevo.orderahead.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class AccountNotificationsTest {

    @Test
    public void everyNotificationTypeHasAKeyLabelsAndIsOnByDefault() {
        int types = AccountNotifications.NOTIFICATION_KEYS.length;
        // The key array sets the count of types, and each other table is checked against it.
        // Adding a type means extending all four tables together.
        assertEquals(4, types);
        assertEquals(types, AccountNotifications.NOTIFICATION_ON_LABELS.length);
        assertEquals(types, AccountNotifications.NOTIFICATION_OFF_LABELS.length);
        assertEquals(types, AccountNotifications.DEFAULT_NOTIFICATION_BITS.length());
        for (int i = 0; i < types; i++) {
            assertTrue(AccountNotifications.DEFAULT_NOTIFICATION_BITS.get(i));
        }
    }

    @Test
    public void tipSettingsOfEachOrderTypeUseTheirOwnKeys() {
        AccountNotifications.TipNotificationType pickup = AccountNotifications.TipNotificationType.PICKUP;
        AccountNotifications.TipNotificationType delivery = AccountNotifications.TipNotificationType.DELIVERY;
        // Pickup and delivery must not share a preference key, and within one type the percent and
        // split keys must differ. Otherwise one setting would overwrite another.
        assertNotEquals(pickup.prefKey, delivery.prefKey);
        assertNotEquals(pickup.getPercentKey(), pickup.getSplitKey());
        assertNotEquals(pickup.getPercentKey(), delivery.getPercentKey());
        // The default store percent for pickup is pinned at 100.
        assertEquals(100, pickup.getDefaultStorePercent());
    }
}
