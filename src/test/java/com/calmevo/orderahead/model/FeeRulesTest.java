/*
 * Checks how Fee and TierFee turn a JSON fee definition into a cent amount from three numbers:
 * item count, subtotal and total so far. Each test builds its fee straight from a JSON literal and
 * calls computeAmount, or labelFor for tiers, with no state shared between tests.
 */
package com.calmevo.orderahead.model;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Fee amounts as Bag passes them: (item count, subtotal, total so far), all in cents.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, sdk = 35)
public class FeeRulesTest {

    private static Fee fee(String json) throws Exception {
        return new Fee(new JSONObject(json));
    }

    @Test
    public void feeTypesComputeFlatPerGroupAndPercentageAmounts() throws Exception {
        assertEquals(100, fee("{\"fee_type\":0,\"amount\":100,\"percentage\":\"0\"}").computeAmount(5, 1000, 1100));
        // Every started group of 2 items costs 100: 5 items are 3 groups.
        assertEquals(300, fee("{\"fee_type\":1,\"type_modifier\":2,\"amount\":100,\"percentage\":\"0\"}").computeAmount(5, 1000, 1100));
        // Percentages round up: 7.5% of 1001 is 75.075.
        assertEquals(76, fee("{\"fee_type\":2,\"percentage\":\"7.5\"}").computeAmount(5, 1001, 2000));
        // Type 3 takes its percentage from the third argument, the total so far, not the subtotal:
        // 7.5% of 2000 is exactly 150, so no rounding is involved.
        assertEquals(150, fee("{\"fee_type\":3,\"percentage\":\"7.5\"}").computeAmount(5, 1001, 2000));
        // An unrecognised fee_type yields 0 even though an amount of 100 is given.
        assertEquals(0, fee("{\"fee_type\":9,\"amount\":100,\"percentage\":\"0\"}").computeAmount(5, 1001, 2000));
    }

    @Test
    public void tierAmountReplacesTheFeeOnceTheItemCountReachesTheThreshold() throws Exception {
        TierFee tier = new TierFee(new JSONObject("{\"fee_type_id\":0,\"amount\":300,\"name\":\"Delivery\","
                + "\"tier_threshold\":10,\"tier_amount\":500,\"tier_name\":\"Large delivery\"}"));
        // Below the threshold of 10, the base amount of 300 and the base name apply.
        assertEquals(300, tier.computeAmount(9, 5000, 5400));
        assertEquals("Delivery", tier.labelFor(9, 5000, 5400));
        // At exactly 10 items the tier amount applies, so the threshold is inclusive.
        assertEquals(500, tier.computeAmount(10, 5000, 5400));
        assertEquals("Large delivery", tier.labelFor(12, 5000, 5400));
    }

    @Test
    public void tierNeedsThresholdNameAndAmount() throws Exception {
        TierFee noName = new TierFee(new JSONObject("{\"fee_type_id\":0,\"amount\":300,\"name\":\"Delivery\","
                + "\"tier_threshold\":1,\"tier_amount\":500}"));
        // Without tier_name, the tier never takes over, even at 20 items against a threshold of 1.
        assertEquals(300, noName.computeAmount(20, 5000, 5400));
    }
}
