package com.calmevo.orderahead;

/**
 * Reports menu load failures to the fragment; any non-Exception result fails the cast.
 */
final class LayoutErrorCallback implements c.a.e {
  private final StoreMenuActivity.PreparationTypeFragment adapter;

  private LayoutErrorCallback(StoreMenuActivity.PreparationTypeFragment adapter) {
    this.adapter = adapter;
  }

  public static c.a.e create(StoreMenuActivity.PreparationTypeFragment adapter) {
    return new LayoutErrorCallback(adapter);
  }

  @Override public void a(Object result) {
    StoreMenuActivity.PreparationTypeFragment.onMenuError(adapter, (Exception) result);
  }
}
