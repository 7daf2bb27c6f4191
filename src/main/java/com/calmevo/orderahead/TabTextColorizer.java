package com.calmevo.orderahead;

import com.calmevo.orderahead.views.SlidingTabLayout;

/**
 * Supplies SlidingTabLayout's text colors by forwarding the stored color and each tab position to
 * StoreMenuActivity.lambda$tabColorizer$9.
 */
final class TabTextColorizer implements SlidingTabLayout.TabTextColorSource {
	private final int tabColor;

	private TabTextColorizer(int tabColor) {
		this.tabColor = tabColor;
	}

	public static SlidingTabLayout.TabTextColorSource create(int tabColor) {
		return new TabTextColorizer(tabColor);
	}

	@Override
	public int getTextColor(int position) {
		return StoreMenuActivity.lambda$tabColorizer$9(this.tabColor, position);
	}
}
