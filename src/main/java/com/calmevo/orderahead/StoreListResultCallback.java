/*
 * Adapts a StoreListActivity and an AccountManager to the ResultCallback interface. Each onResult
 * call forwards the success flag and result, with the stored AccountManager, to the activity's
 * lambda$makeRequest$11.
 */
package com.calmevo.orderahead;

import com.calmevo.orderahead.lib.ResultCallback;
import com.calmevo.orderahead.model.AccountManager;

final class StoreListResultCallback implements ResultCallback {
	private final StoreListActivity activity;
	private final AccountManager prefs;

	private StoreListResultCallback(StoreListActivity activity, AccountManager prefs) {
		this.activity = activity;
		this.prefs = prefs;
	}

	public static ResultCallback create(StoreListActivity activity, AccountManager prefs) {
		return new StoreListResultCallback(activity, prefs);
	}

	@Override
	public void onResult(boolean successful, Object result) {
		// The AccountManager given at creation is passed on every call, not read again from
		// elsewhere.
		this.activity.lambda$makeRequest$11(this.prefs, successful, result);
	}
}
