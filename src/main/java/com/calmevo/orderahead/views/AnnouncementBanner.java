/*
 * Shows a dismissible announcement strip whose text, color, close control and tap target come from
 * an Announcement. setAnnouncement undoes any earlier collapse and binds the content. closeBanner
 * shrinks the height to zero and hides the view after the animation.
 */
package com.calmevo.orderahead.views;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import butterknife.ButterKnife;
import butterknife.OnClick;

import com.calmevo.orderahead.R;
import com.calmevo.orderahead.app.ActivityNavigator;
import com.calmevo.orderahead.lib.ViewAnimations;
import com.calmevo.orderahead.lib.ViewUtils;
import com.calmevo.orderahead.model.Announcement;

public class AnnouncementBanner extends LinearLayout {
	
	public AnnouncementBanner(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	/**
	 * The announcement must not be null. This also undoes an earlier closeBanner that left the
	 * banner INVISIBLE and collapsed to no height.
	 */
	public void setAnnouncement(Announcement announcement) {
		setClickable(true);
		clearAnimation();
		getLayoutParams().height = LayoutParams.WRAP_CONTENT;
		setVisibility(View.VISIBLE);
		
		ViewUtils.setTextByIdOptional(this, R.id.announcement_banner_text, announcement.getContent());
		
		if (announcement.getHexColor() != null) {
			// Color.parseColor throws IllegalArgumentException for a string it cannot parse, so a
			// malformed hex value makes this bind fail.
			setBackgroundColor(Color.parseColor(announcement.getHexColor()));
		} else {
			setBackgroundColor(ContextCompat.getColor(getContext(), R.color.oa_notification_banner));
		}
		
		// Persistent announcements hide the close control, and onClick leaves them open as well.
		findViewById(R.id.announcement_banner_close_container).setVisibility(
				(announcement.isPersistent() ? GONE : VISIBLE));
		
		// With no external URL, any click listener from an earlier announcement is removed.
		if (announcement.getExternalUrl() != null) {
			setOnClickListener(AnnouncementBannerClickListener.create(this, announcement));
		} else {
			setOnClickListener(null);
		}
	}

	/**
	 * Opens the external URL with this view's context, then collapses the banner unless it is
	 * persistent.
	 */
	void onClick(Announcement announcement, View view) {
		ActivityNavigator.openUrlFromContext(getContext(), announcement.getExternalUrl());
		if (!announcement.isPersistent()) {
			closeBanner();
		}
	}
	
	@Override
	protected void onFinishInflate() {
		ButterKnife.bind(this);
	}
	
	@OnClick({
			R.id.announcement_banner_close, R.id.announcement_banner_close_container
	})
	public void closeBanner() {
		
		setVisibility(VISIBLE);
		// Animates from the current height to zero over 300 ms. The delayed post below uses the
		// same duration, so change both together.
		ViewAnimations.animateHeightWithOvershoot(this, getHeight(), 0, 300, 3);
		// hide once the collapse animation has finished
		postDelayed(AnnouncementBannerRunnable.create(this), 300);
	}

	void removeAnnouncement() {
		setVisibility(INVISIBLE);
	}
	
}
