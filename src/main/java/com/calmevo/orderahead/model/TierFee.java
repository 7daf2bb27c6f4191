/*
 * Reads a fee from JSON that switches to a flat tier amount and tier name once an order's item
 * count reaches a threshold. Below the threshold it falls back to the base Fee calculation and
 * display name.
 */
package com.calmevo.orderahead.model;

import com.calmevo.orderahead.lib.JsonUtils;

import org.json.JSONObject;

public class TierFee extends Fee {

    protected int preparationTypeId;
    protected Integer tierThreshold;
    protected Integer tierAmount;
    protected String tierName;
    protected boolean unwaivable;

    public TierFee(JSONObject json) {
        this.feeType = json.optInt("fee_type_id");
        this.typeModifier = json.optInt("item_count");
        this.amount = json.optInt("amount");
        this.displayName = json.optString("name");
        this.percentage = 0;
        this.preparationTypeId = json.optInt("preparation_type_id");
        // Tier fields stay null when absent, and any null tier field turns the tier off.
        this.tierThreshold = JsonUtils.hasValue(json, "tier_threshold") ? json.optInt("tier_threshold") : null;
        this.tierAmount = JsonUtils.hasValue(json, "tier_amount") ? json.optInt("tier_amount") : null;
        this.tierName = JsonUtils.getStringOrNull(json, "tier_name");
        this.unwaivable = json.optBoolean("unwaivable", false);
    }

    protected float getAmount() {
        return amount;
    }

    public int getPreparationTypeId() {
        return preparationTypeId;
    }

    public boolean isWaivable() {
        return !unwaivable;
    }

    @Override
    public int computeAmount(int itemCount, int orderAmount, int orderTotal) {
        return reachesTier(itemCount) ?
                tierAmount :
                super.computeAmount(itemCount, orderAmount, orderTotal);
    }

    public String labelFor(int itemCount, int orderAmount, int orderTotal) {
        return reachesTier(itemCount) ? tierName : getDisplayName();
    }

    private boolean reachesTier(int itemCount) {
        // All three tier fields must be present. With a threshold of 10 and a tier amount of 500,
        // 12 items give 500, while 9 items use the base Fee amount.
        return tierThreshold != null && tierName != null && tierAmount != null && itemCount >= tierThreshold;
    }
}
