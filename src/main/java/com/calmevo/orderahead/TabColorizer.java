/*
 * Gives the sliding tab strip a color for each tab by calling StoreMenuActivity.getTabColor with
 * one color fixed at creation and the tab's position.
 */
package com.calmevo.orderahead;

import com.calmevo.orderahead.views.SlidingTabLayout;

final class TabColorizer implements SlidingTabLayout.TabColorSource {
  private final int color;

  private TabColorizer(int color) {
    this.color = color;
  }

  public static SlidingTabLayout.TabColorSource create(int color) {
    return new TabColorizer(color);
  }

  @Override public int getColor(int position) {
    return StoreMenuActivity.getTabColor(color, position);
  }
}
