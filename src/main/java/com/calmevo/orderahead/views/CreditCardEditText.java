/*
 * Card number field that supplies its delineated edit text base with the insertion positions 4, 8
 * and 12 and a two-space separator text. The position array is static and shared by every
 * instance.
 */
package com.calmevo.orderahead.views;

import android.content.Context;
import android.util.AttributeSet;

public class CreditCardEditText extends DelineatedEditText {
    public CreditCardEditText(Context context) {
        super(context);
    }

    public CreditCardEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private static final int[] insertionPoints = new int[] {4, 8, 12};

    @Override protected int[] getInsertionPoints() {
        return insertionPoints;
    }

    @Override protected String getDelineatorText() {
        return "  ";
    }
}
