package com.calmevo.orderahead.lib;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;

/**
 * Base of the app's background tasks, shaped like AsyncTask: onPreExecute runs on the caller's
 * thread, doInBackground on a pooled thread, then onPostExecute (or onCancelled) on the main
 * thread. Every task runs at once beside the others, so a request's timeout timer, which sleeps
 * in a task of its own, never holds a request back.
 */
public abstract class AsyncTaskBase<P, Q, R> {
	public enum Status {
		PENDING, RUNNING, FINISHED
	}

	private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();

	private volatile Status status = Status.PENDING;
	private volatile boolean cancelled;
	private FutureTask<R> future;

	protected abstract R doInBackground(P... params);

	protected void onPreExecute() {
	}

	protected void onPostExecute(R result) {
	}

	protected void onCancelled(R result) {
	}

	@SafeVarargs
	public final AsyncTaskBase<P, Q, R> execute(final P... params) {
		if (status != Status.PENDING) {
			throw new IllegalStateException("A task can be executed only once");
		}
		status = Status.RUNNING;
		onPreExecute();
		future = new FutureTask<R>(new Callable<R>() {
			public R call() {
				return doInBackground(params);
			}
		}) {
			@Override
			protected void done() {
				R result = null;
				RuntimeException failure = null;
				try {
					result = get();
				} catch (ExecutionException e) {
					failure = new RuntimeException("An error occurred while executing doInBackground()", e.getCause());
				} catch (Exception e) {
					// Cancelled: onCancelled gets a null result.
				}
				final R finalResult = result;
				final RuntimeException finalFailure = failure;
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					public void run() {
						if (finalFailure != null) {
							throw finalFailure;
						}
						finish(finalResult);
					}
				});
			}
		};
		EXECUTOR.execute(future);
		return this;
	}

	@SafeVarargs
	public final AsyncTaskBase<P, Q, R> start(P... params) {
		return execute(params);
	}

	private void finish(R result) {
		if (cancelled) {
			onCancelled(result);
		} else {
			onPostExecute(result);
		}
		status = Status.FINISHED;
	}

	public final boolean cancel(boolean mayInterruptIfRunning) {
		cancelled = true;
		return future != null && future.cancel(mayInterruptIfRunning);
	}

	public final boolean isCancelled() {
		return cancelled;
	}

	public final Status getStatus() {
		return status;
	}
}
