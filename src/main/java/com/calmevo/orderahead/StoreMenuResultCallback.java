/*
 * Builds a jdeferred DoneCallback that holds the activity and the showCustom flag from the time it
 * was created, so that when the promise resolves, the menu reaches the activity along with that
 * flag.
 */
package com.calmevo.orderahead;

import org.jdeferred.DoneCallback;

import com.calmevo.orderahead.model.StoreMenu;

/**
 * Gives the menu result, cast to StoreMenu, with the showCustom flag to
 * StoreMenuActivity.lambda$loadMenu$8.
 */
final class StoreMenuResultCallback implements DoneCallback {
	private final StoreMenuActivity activity;
	private final boolean showCustom;

	private StoreMenuResultCallback(StoreMenuActivity activity, boolean showCustom) {
		this.activity = activity;
		this.showCustom = showCustom;
	}

	/**
	 * The flag is fixed here, so two callbacks made with different values stay independent even if
	 * both promises resolve later.
	 */
	public static DoneCallback create(StoreMenuActivity activity, boolean showCustom) {
		return new StoreMenuResultCallback(activity, showCustom);
	}

	@Override
	public void onDone(Object menu) {
		// A resolved value that is not a StoreMenu fails this cast with a ClassCastException
		// before the activity is reached.
		this.activity.lambda$loadMenu$8(this.showCustom, (StoreMenu) menu);
	}
}
