/*
 * Repeats action every delayMillis on the Handler of the thread that created this object, because
 * each run reschedules itself until cancel is called. runNow drops any pending run, runs the
 * action at once on the calling thread and then schedules the next run.
 */
package com.calmevo.orderahead.lib;

import android.os.Handler;

public class DelayedRunnable {
	private Runnable action;
	private long delayMillis;
	private Handler handler = new Handler();
	private Runnable scheduledTask = new Runnable() {
		public void run() {
			if (action != null) action.run();
			schedule();
		}
	};

	public DelayedRunnable(Runnable action, long delayMillis) {
		this.action = action;
		this.delayMillis = delayMillis;
	}

	public void runNow() {
		cancel();
		scheduledTask.run();
	}

	public void schedule() {
		cancel();
		handler.postDelayed(scheduledTask, delayMillis);
	}

	public void cancel() {
		handler.removeCallbacks(scheduledTask);
	}
}
