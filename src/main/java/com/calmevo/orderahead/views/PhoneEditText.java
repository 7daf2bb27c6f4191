/*
 * A DelineatedEditText that supplies insertion points 3 and 6 and a hyphen as delimiter text to
 * its base class, which places the delimiter at those positions.
 */
package com.calmevo.orderahead.views;

import android.content.Context;
import android.util.AttributeSet;

public class PhoneEditText extends DelineatedEditText {
    private static final int[] insertionPoints2 = new int[]{3, 6};

    public PhoneEditText(Context context) {
        super(context);
    }

    public PhoneEditText(Context context, AttributeSet oAttrs) {
        super(context, oAttrs);
    }

    @Override
    protected int[] getInsertionPoints() {
        return insertionPoints2;
    }

    @Override
    protected String getDelineatorText() {
        return "-";
    }
}
