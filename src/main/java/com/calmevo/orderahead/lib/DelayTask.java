/*
 * Sleeps for a fixed number of milliseconds, then hands itself to a Callback from onPostExecute,
 * giving callers a one-shot timer built on AsyncTaskBase.
 */
package com.calmevo.orderahead.lib;

public class DelayTask extends AsyncTaskBase<Object, Integer, Object> {
	
	private final Callback	callback;
	private final long		delayMillis;
	
	public DelayTask(long millis, Callback callback) {
		this.callback = callback;
		this.delayMillis = millis;
	}
	
	@Override
	protected Object doInBackground(Object... params) {
		try {
			Thread.sleep(delayMillis);
		} catch (InterruptedException e) {
			// Restores the interrupt flag and returns early instead of throwing.
			Thread.currentThread().interrupt();
		}
		
		return null;
	}
	
	@Override
	protected void onPostExecute(Object result) {
		callback.onFinished(this);
	}
	
	public static abstract class Callback {
		public abstract void onFinished(DelayTask task);
	}
}
