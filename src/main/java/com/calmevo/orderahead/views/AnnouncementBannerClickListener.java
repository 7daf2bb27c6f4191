/*
 * Click handler for an announcement banner. It is bound to one banner and one announcement when
 * created, and on each click it passes that announcement and the clicked view to the banner's
 * onClick.
 */
package com.calmevo.orderahead.views;

import android.view.View;

import com.calmevo.orderahead.model.Announcement;

final class AnnouncementBannerClickListener implements View.OnClickListener {
    private final AnnouncementBanner banner;
    private final Announcement announcement;

    private AnnouncementBannerClickListener(AnnouncementBanner banner, Announcement announcement) {
        this.banner = banner;
        this.announcement = announcement;
    }

    public static View.OnClickListener create(AnnouncementBanner banner, Announcement announcement) {
        return new AnnouncementBannerClickListener(banner, announcement);
    }

    @Override
    public void onClick(final View view) {
        banner.onClick(announcement, view);
    }
}
