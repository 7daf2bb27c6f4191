/*
 * Wires both the close button and its surrounding container so that a click on either calls
 * closeBanner on the target, through ButterKnife's debouncing listener. findRequiredView fails if
 * either id is absent. Nothing is stored on the target, so unbind has nothing to clear.
 */
package com.calmevo.orderahead.views;

import android.view.View;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.calmevo.orderahead.R;

public class AnnouncementBanner$$ViewBinder<T extends AnnouncementBanner> implements ButterKnife.ViewBinder<T> {
	
	@Override
	public void bind(final ButterKnife.Finder finder, final T target, Object context) {
		View view;
		view = finder.findRequiredView(context, R.id.announcement_banner_close, "method 'closeBanner'");
		view.setOnClickListener(new DebouncingOnClickListener() {
			
			@Override
			public void doClick(View p0) {
				target.closeBanner();
			}
		});
		view = finder.findRequiredView(context, R.id.announcement_banner_close_container, "method 'closeBanner'");
		view.setOnClickListener(new DebouncingOnClickListener() {
			
			@Override
			public void doClick(View p0) {
				target.closeBanner();
			}
		});
	}
	
	@Override
	public void unbind(T target) {
	
	}
	
}
