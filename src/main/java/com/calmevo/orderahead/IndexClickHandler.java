/*
 * Binds a fixed list position to a click listener, so a click reaches
 * PreparationTypeFragment.onIndexClick with the fragment, that position and the clicked view.
 */
package com.calmevo.orderahead;

import android.view.View;

final class IndexClickHandler implements View.OnClickListener {
  /**
   * Final and set at creation, so it keeps the position given to create even if the row is reused.
   */
  private final int position;
  private final StoreMenuActivity.PreparationTypeFragment adapter;

  private IndexClickHandler(StoreMenuActivity.PreparationTypeFragment adapter, int position) {
    this.adapter = adapter;
    this.position = position;
  }

  public static View.OnClickListener create(StoreMenuActivity.PreparationTypeFragment adapter, int position) {
    return new IndexClickHandler(adapter, position);
  }

  @Override public void onClick(View view) {
    StoreMenuActivity.PreparationTypeFragment.onIndexClick(adapter, position, view);
  }
}
