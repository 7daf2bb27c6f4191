/*
 * Routes a failed menu load to PreparationTypeFragment.onMenuError for the held fragment; the
 * rejection value is cast to Exception, so the promise must reject with one.
 */
package com.calmevo.orderahead;

final class LayoutErrorCallback implements org.jdeferred.FailCallback {
  private final StoreMenuActivity.PreparationTypeFragment adapter;

  private LayoutErrorCallback(StoreMenuActivity.PreparationTypeFragment adapter) {
    this.adapter = adapter;
  }

  public static org.jdeferred.FailCallback create(StoreMenuActivity.PreparationTypeFragment adapter) {
    return new LayoutErrorCallback(adapter);
  }

  @Override public void onFail(Object result) {
    StoreMenuActivity.PreparationTypeFragment.onMenuError(adapter, (Exception) result);
  }
}
