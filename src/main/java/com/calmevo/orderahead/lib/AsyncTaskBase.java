package com.calmevo.orderahead.lib;

import android.os.AsyncTask;

/**
 * Base of the app's background tasks. start() runs the task on the shared thread pool, so it
 * does not queue behind other tasks (an ApiRequest's timeout timer runs beside its request).
 */
public abstract class AsyncTaskBase<P, Q, R> extends AsyncTask<P, Q, R> {

	@SafeVarargs
	public final AsyncTaskBase<P, Q, R> start(P... params) {
		executeOnExecutor(THREAD_POOL_EXECUTOR, params);
		return this;
	}
}
