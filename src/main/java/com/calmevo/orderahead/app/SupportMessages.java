package com.calmevo.orderahead.app;

import android.text.Html;

import com.calmevo.orderahead.R;
import com.calmevo.orderahead.lib.AppUtils;

/**
 * Support texts shown with orders.
 */
public class SupportMessages {

    /**
     * Receipt footer of delivery orders; like the order status support text, the string gets the
     * support SMS link and the formatted number as its two arguments.
     */
    public static CharSequence getDeliverySupportMessage() {
        return Html.fromHtml(AppUtils.formatResource(R.string.delivery_support_message,
                ApiUrls.smsUrl("5555550100"), AppUtils.formatPhoneNumber("5555550100")));
    }
}
