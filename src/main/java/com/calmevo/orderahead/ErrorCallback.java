package com.calmevo.orderahead;

/**
 * Adapts the callback interface to the activity's error handler and casts the result to Exception.
 */
final class ErrorCallback implements c.a.e {
  private final StoreMenuActivity activity;

  private ErrorCallback(StoreMenuActivity activity) {
    this.activity = activity;
  }

  public static c.a.e create(StoreMenuActivity activity) {
    return new ErrorCallback(activity);
  }

  @Override public void a(Object result) {
    StoreMenuActivity.onError(activity, (Exception) result);
  }
}
