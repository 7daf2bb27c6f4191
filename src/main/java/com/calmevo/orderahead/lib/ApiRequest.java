/*
 * Runs one HTTP request as a background task and parses the reply into a JSONObject, reporting
 * through an ApiCallback. doInBackground picks the HTTP verb from requestType, onPostExecute hands
 * the result to onResponse, and onResponse calls onSuccess for a parsed object or onFailure for
 * null. The optional timeout timer starts in onPreExecute and stops on any result or cancellation.
 * If the timer fires first, onTimeout cancels the request and reports the failure itself, because
 * the cancel path through onResult never calls the callback.
 */
package com.calmevo.orderahead.lib;

import com.newrelic.agent.android.instrumentation.JSONObjectInstrumentation;

import java.util.List;

import org.apache.http.NameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class ApiRequest
		extends AsyncTaskBase {
	/**
	 * onFailure has an empty default, so a caller that only overrides onSuccess hears nothing
	 * about failures or timeouts.
	 */
	public static abstract class ApiCallback {
		public abstract void onSuccess(ApiRequest request, JSONObject result);

		public void onFailure(ApiRequest request) {
		}
	}

	private DelayTask timeoutTimer;
	private ApiCallback callback;
	private List<NameValuePair> params;
	private int requestType;
	private String url;

	public ApiRequest(String url, int requestType, List<NameValuePair> params, ApiCallback callback) {
		this.callback = callback;
		this.url = url;
		this.requestType = requestType;
		this.params = params;
	}

	public ApiRequest(String url, int requestType,
			List<NameValuePair> params, ApiRequest.ApiCallback callback, long duration) {
		this(url, requestType, params, callback);
		this.timeoutTimer =
				new DelayTask(duration, new DelayTask.Callback() { public void onFinished(DelayTask task) {
					onTimeout();
				}});
	}

	/**
	 * The status and cancel checks stop a late timer from reporting failure for a request that has
	 * already finished or been cancelled.
	 */
	private void onTimeout() {
		if (getStatus() != AsyncTaskBase.Status.FINISHED && !isCancelled()) {
			cancel(true);
			this.callback.onFailure(this);
		}
	}

	private void startTimeout() {
		if (this.timeoutTimer != null) this.timeoutTimer.execute(new Object[0]);
	}

	private void stopTimeout() {
		if (this.timeoutTimer != null) this.timeoutTimer.cancel(true);
	}

	@Override
	protected void onPreExecute() {
		startTimeout();
	}

	protected void onResult(JSONObject result) {
		stopTimeout();
	}

	protected void onResponse(JSONObject result) {
		stopTimeout();
		if (result == null) {
			this.callback.onFailure(this);
		} else {
			this.callback.onSuccess(this, result);
		}
	}

	@Override
	protected JSONObject doInBackground(Object[] params) {
		JSONObject result = null;
		try {
			// Code 0 is GET, 1 is POST with params, 2 is PUT with params and 3 is DELETE. Any
			// other value leaves result null, as does a reply that fails to parse, and onResponse
			// reports either case as a failure.
			switch (this.requestType) {
			case 0:
				result = JSONObjectInstrumentation.init(HttpUtils.get(this.url));
				break;
			case 1:
				result = JSONObjectInstrumentation.init(HttpUtils.post(this.url, this.params));
				break;
			case 2:
				result = JSONObjectInstrumentation.init(HttpUtils.put(this.url, this.params));
				break;
			case 3:
				result = JSONObjectInstrumentation.init(HttpUtils.delete(this.url));
				break;
			}
		} catch (JSONException e) {
		}
		return result;
	}

	@Override
	protected void onPostExecute(Object result) {
		onResponse((JSONObject)result);
	}

	@Override
	protected void onCancelled(Object result) {
		onResult((JSONObject)result);
	}
}
