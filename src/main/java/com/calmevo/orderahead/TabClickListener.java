/*
 * Adapts a StoreMenuActivity and a WrapContentHeightViewPager to SlidingTabLayout's
 * TabClickCallback. Every tab click is forwarded, together with the pager stored at creation, the
 * clicked tab view and its position, to the activity's lambda$initPager$0.
 */
package com.calmevo.orderahead;

import android.view.View;

import com.calmevo.orderahead.views.SlidingTabLayout;
import com.calmevo.orderahead.views.WrapContentHeightViewPager;

final class TabClickListener implements SlidingTabLayout.TabClickCallback {
	private final StoreMenuActivity activity;
	private final WrapContentHeightViewPager pager;

	private TabClickListener(StoreMenuActivity activity, WrapContentHeightViewPager pager) {
		this.activity = activity;
		this.pager = pager;
	}

	/**
	 * Each callback is bound to a single pager, so tabs that drive a different pager need a
	 * separate instance.
	 */
	public static SlidingTabLayout.TabClickCallback create(StoreMenuActivity activity, WrapContentHeightViewPager pager) {
		return new TabClickListener(activity, pager);
	}

	@Override
	public void onTabClick(View tabView, int position) {
		this.activity.lambda$initPager$0(this.pager, tabView, position);
	}
}
