/*
 * Wraps an OrderAheadApp and a Tickable in a Runnable whose run passes the stored task to the
 * app's lambda$deferredTask$2, so the pair can go wherever a Runnable is taken.
 */
package com.calmevo.orderahead;

import com.calmevo.orderahead.lib.Tickable;

final class DeferredAppTask implements Runnable {
	private final OrderAheadApp app;
	private final Tickable task;

	private DeferredAppTask(OrderAheadApp app, Tickable task) {
		this.app = app;
		this.task = task;
	}

	public static Runnable create(OrderAheadApp app, Tickable task) {
		return new DeferredAppTask(app, task);
	}

	@Override
	public void run() {
		this.app.lambda$deferredTask$2(this.task);
	}
}
