package com.calmevo.orderahead.lib;

import java.util.Timer;
import java.util.TimerTask;

// Cancels any pending task before scheduling the new one
public class Debouncer {
	private Timer timer;

	public void schedule(TimerTask task, int delay) {
		synchronized (this) {
			// Cancelling the whole timer also drops its thread.
			if (this.timer != null)
				this.timer.cancel();

			this.timer = new Timer();
			this.timer.schedule(task, delay);
		}
	}
}
