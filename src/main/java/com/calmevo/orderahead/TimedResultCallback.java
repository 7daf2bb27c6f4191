package com.calmevo.orderahead;

import com.calmevo.orderahead.model.StoreMenu;

/**
 * Carries the start time captured when the request began, so the activity can measure elapsed time
 * when the result arrives.
 */
final class TimedResultCallback implements org.jdeferred.AlwaysCallback {
  private final StoreMenuActivity activity;
  private final long startTime;

  private TimedResultCallback(StoreMenuActivity activity, long startTime) {
    this.activity = activity;
    this.startTime = startTime;
  }

  public static org.jdeferred.AlwaysCallback create(StoreMenuActivity activity, long startTime) {
    return new TimedResultCallback(activity, startTime);
  }

  /**
   * Both results are cast without checks, so the source must deliver a StoreMenu and an Exception or
   * null.
   */
  @Override public void onAlways(org.jdeferred.Promise.State state, Object result, Object result1) {
    StoreMenuActivity.onTimedResult(activity, startTime, state, (StoreMenu) result,
        (Exception) result1);
  }
}
