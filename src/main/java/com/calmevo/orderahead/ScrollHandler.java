/*
 * Forwards scroll events from an ObservableScrollView to StoreMenuActivity.onScrollChanged for the
 * held activity. The new left and top offsets and the previous ones are passed through unchanged.
 */
package com.calmevo.orderahead;

import com.calmevo.orderahead.views.ObservableScrollView;

final class ScrollHandler implements ObservableScrollView.ScrollListener {
  private final StoreMenuActivity activity;

  private ScrollHandler(StoreMenuActivity activity) {
    this.activity = activity;
  }

  public static ObservableScrollView.ScrollListener create(StoreMenuActivity activity) {
    return new ScrollHandler(activity);
  }

  @Override
  public void onScroll(ObservableScrollView scrollView, int l, int t, int oldL, int oldT) {
    StoreMenuActivity.onScrollChanged(activity, scrollView, l, t, oldL, oldT);
  }
}
