/*
 * Runnable that, whenever it runs, calls removeAnnouncement on the banner it was created with.
 */
package com.calmevo.orderahead.views;

final class AnnouncementBannerRunnable implements Runnable {
    private final AnnouncementBanner banner;

    private AnnouncementBannerRunnable(AnnouncementBanner banner) {
        this.banner = banner;
    }

    public static Runnable create(AnnouncementBanner banner) {
        return new AnnouncementBannerRunnable(banner);
    }

    @Override
    public void run() {
        this.banner.removeAnnouncement();
    }
}
