package com.calmevo.orderahead;

import c.a.d_2;

import com.calmevo.orderahead.model.Menu2;

/**
 * Gives the menu result, cast to Menu2, with the showCustom flag to
 * StoreMenuActivity.lambda$loadMenu$8.
 */
final class StoreMenuResultCallback implements d_2 {
	private final StoreMenuActivity activity;
	private final boolean showCustom;

	private StoreMenuResultCallback(StoreMenuActivity activity, boolean showCustom) {
		this.activity = activity;
		this.showCustom = showCustom;
	}

	public static d_2 create(StoreMenuActivity activity, boolean showCustom) {
		return new StoreMenuResultCallback(activity, showCustom);
	}

	@Override
	public void a(Object menu) {
		this.activity.lambda$loadMenu$8(this.showCustom, (Menu2) menu);
	}
}
