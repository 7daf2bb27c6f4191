/*
 * Turns a view click into a call to StoreMenuActivity.onViewClick, passing the held activity and
 * the clicked view.
 */
package com.calmevo.orderahead;

import android.view.View;

final class ViewClickHandler implements View.OnClickListener {
  private final StoreMenuActivity activity;

  private ViewClickHandler(StoreMenuActivity activity) {
    this.activity = activity;
  }

  public static View.OnClickListener create(StoreMenuActivity activity) {
    return new ViewClickHandler(activity);
  }

  @Override public void onClick(View view) {
    StoreMenuActivity.onViewClick(activity, view);
  }
}
