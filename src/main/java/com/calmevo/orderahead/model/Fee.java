/*
 * Computes one fee's amount in whole units from server JSON. fee_type picks the rule,
 * type_modifier is the item group size, amount is the fixed or per-group charge and percentage is
 * a percent rate; unknown types yield 0.
 */
package com.calmevo.orderahead.model;

import org.json.JSONObject;

public class Fee {
	protected int feeType;
	protected int typeModifier;
	protected int amount;
	protected String displayName;
	protected float percentage;

	protected Fee() {
	}

	public Fee(JSONObject res) {
		this.feeType = res.optInt("fee_type");
		this.typeModifier = res.optInt("type_modifier");
		this.amount = res.optInt("amount");
		this.displayName = res.optString("display_name");
		this.percentage = (float) res.optDouble("percentage", 0);
	}

	protected float getPercentage() {
		return this.percentage;
	}

	public int computeAmount(int totalItems, int subtotal, int currentTotal) {
		switch (feeType) {
			// fixed amount
			case 0:
				return amount;

			// amount for every started group of typeModifier items
			case 1: {
				// The group count rounds up, e.g. 7 items with a group size of 3 give 3 groups, so
				// the fee is 3 times amount.
				int appliedCount = (int) Math.ceil(totalItems * 1.0 / this.typeModifier);
				return appliedCount * this.amount;
			}

			// percentage of the subtotal
			case 2:
				// Rounds up to the next whole unit, e.g. 7.5 percent of 1010 is 75.75, giving 76.
				return (int) Math.ceil(getPercentage() / 100.0 * subtotal);

			// percentage of the current total
			case 3:
				return (int) Math.ceil(getPercentage() / 100.0 * currentTotal);
		}
		return 0;
	}

	public String getDisplayName() {
		return this.displayName;
	}

}
