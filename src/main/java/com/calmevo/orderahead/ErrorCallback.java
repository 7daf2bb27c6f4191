/*
 * Forwards a jdeferred promise failure to StoreMenuActivity.onError for the held activity; the
 * failure value is cast to Exception, so the promise must reject with one.
 */
package com.calmevo.orderahead;

final class ErrorCallback implements org.jdeferred.FailCallback {
  private final StoreMenuActivity activity;

  private ErrorCallback(StoreMenuActivity activity) {
    this.activity = activity;
  }

  public static org.jdeferred.FailCallback create(StoreMenuActivity activity) {
    return new ErrorCallback(activity);
  }

  @Override public void onFail(Object result) {
    StoreMenuActivity.onError(activity, (Exception) result);
  }
}
