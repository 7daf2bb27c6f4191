/*
 * Holds the fragment, the target layout and the inflater from the time a menu load is started
 * until the promise resolves. On success it hands all three, plus the result cast to StoreMenu, to
 * PreparationTypeFragment.onMenuLoaded, which fills that same layout.
 */
package com.calmevo.orderahead;

import android.view.LayoutInflater;
import android.widget.LinearLayout;

import com.calmevo.orderahead.model.StoreMenu;

final class LayoutSuccessCallback implements org.jdeferred.DoneCallback {
  private final LayoutInflater inflater;
  private final StoreMenuActivity.PreparationTypeFragment adapter;
  private final LinearLayout layout;

  private LayoutSuccessCallback(StoreMenuActivity.PreparationTypeFragment adapter, LinearLayout layout, LayoutInflater inflater) {
    this.adapter = adapter;
    this.layout = layout;
    this.inflater = inflater;
  }

  public static org.jdeferred.DoneCallback create(StoreMenuActivity.PreparationTypeFragment adapter, LinearLayout layout, LayoutInflater inflater) {
    return new LayoutSuccessCallback(adapter, layout, inflater);
  }

  /**
   * The menu arrives untyped and is cast to StoreMenu before being handed on.
   */
  @Override public void onDone(Object menu) {
    StoreMenuActivity.PreparationTypeFragment.onMenuLoaded(adapter, layout, inflater, (StoreMenu) menu);
  }
}
