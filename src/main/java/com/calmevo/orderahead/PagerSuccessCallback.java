package com.calmevo.orderahead;

import com.calmevo.orderahead.model.StoreMenu;
import com.calmevo.orderahead.views.WrapContentHeightViewPager;

/**
 * Binds a loaded menu to one specific pager; the result must be a StoreMenu or the cast throws.
 */
final class PagerSuccessCallback implements org.jdeferred.DoneCallback {
  private final WrapContentHeightViewPager pager;

  private PagerSuccessCallback(WrapContentHeightViewPager pager) {
    this.pager = pager;
  }

  public static org.jdeferred.DoneCallback create(WrapContentHeightViewPager pager) {
    return new PagerSuccessCallback(pager);
  }

  @Override public void onDone(Object res) {
    StoreMenuActivity.updatePagerMenu(pager, (StoreMenu) res);
  }
}
