/*
 * Turns the announcements response into at most one dialog and one banner per fetch, remembering
 * in PreferenceStore which version of each was shown. Both public entry points build a URL and go
 * through fetchAndShow, whose callback parses the array and passes it to show. show walks the
 * array in order and skips versions already seen. It records a version as seen only when it is
 * actually put on a banner or queued for a dialog, so the first new entry of each type wins.
 */
package com.calmevo.orderahead.app;

import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;

import com.calmevo.orderahead.json.JsonArrayWrapper;
import com.calmevo.orderahead.json.JsonObjectWrapper;
import com.calmevo.orderahead.lib.AppUtils;
import com.calmevo.orderahead.lib.DialogUtils;
import com.calmevo.orderahead.lib.ResultChecks;
import com.calmevo.orderahead.model.AccountManager;
import com.calmevo.orderahead.model.Announcement;
import com.calmevo.orderahead.model.Store;
import com.calmevo.orderahead.views.AnnouncementBanner;

/**
 * Fetches the announcements for a place and shows them on a screen: a BANNER in the screen's
 * AnnouncementBanner view, an INTERSTITIAL as an AnnouncementDialog. One of each at most per
 * call. A non-persistent announcement is shown once per version (id and updated_at).
 */
public class AnnouncementDisplayer {

    public static void showAnnouncements(AppCompatActivity activity, AccountManager session) {
        // Announcements for the session's current location.
        fetchAndShow(activity, ApiUrls.announcementsUrl(session.getLocation()));
    }

    public static void showAnnouncementsForStore(AppCompatActivity activity, AccountManager session, Store store) {
        // Same request, but located at the store's coordinates rather than the session's.
        fetchAndShow(activity, ApiUrls.announcementsUrl(
                AppUtils.createLocation("store", store.getLatitude(), store.getLongitude())));
    }

    private static void fetchAndShow(final AppCompatActivity activity, String url) {
        ResultChecks.ion().load(url).asJsonObject()
                .setCallback((e, result) -> {
                    // Results that ResultChecks rejects, and screens already finishing when the
                    // reply arrives, show nothing.
                    if (!ResultChecks.isValidResult(e, result) || activity.isFinishing()) {
                        return;
                    }
                    JsonArrayWrapper announcements = Announcement.getAnnouncements(new JsonObjectWrapper(result));
                    if (announcements != null) {
                        show(activity, announcements);
                    }
                });
    }

    private static void show(final AppCompatActivity activity, JsonArrayWrapper announcements) {
        boolean bannerShown = false;
        boolean dialogShown = false;
        // Array order decides priority: after the first new interstitial and the first new banner,
        // further entries are left unmarked and stay new for a later fetch.
        for (int i = 0; i < announcements.size(); i++) {
            final Announcement announcement = new Announcement(announcements.getJsonObject(i));
            if (!isNew(announcement)) {
                continue;
            }
            if (announcement.getType() == Announcement.AnnouncementType.INTERSTITIAL) {
                if (!dialogShown) {
                    dialogShown = true;
                    // Marked seen when chosen, before the image callback; whether the dialog then
                    // opens depends on the screen still running at that point.
                    markSeen(announcement);
                    // The image is loaded first so the dialog opens complete; a failed load still
                    // shows it, and the dialog loads the image itself.
                    announcement.loadImage((success, loaded) -> AppUtils.runIfAlive(activity, () -> {
                        if (!activity.isFinishing()) {
                            DialogUtils.showOrderSummary(activity.getSupportFragmentManager(), announcement);
                        }
                    }));
                }
            } else if (!bannerShown) {
                AnnouncementBanner banner = findBanner(activity.getWindow().getDecorView());
                // With no banner view on this screen the announcement is not marked, so it can
                // still appear on a screen that has one.
                if (banner != null) {
                    bannerShown = true;
                    markSeen(announcement);
                    banner.setAnnouncement(announcement);
                }
            }
        }
    }

    private static String seenKey(Announcement announcement) {
        return "announcement_seen_" + announcement.getId();
    }

    private static boolean isNew(Announcement announcement) {
        // Persistent announcements always count as new; others are new unless the stamp stored
        // under their id equals their current updated_at, so a changed updated_at shows them
        // again.
        return announcement.isPersistent()
                || !announcement.getUpdatedAt().equals(PreferenceStore.getString(seenKey(announcement)));
    }

    private static void markSeen(Announcement announcement) {
        PreferenceStore.putString(seenKey(announcement), announcement.getUpdatedAt());
    }

    private static AnnouncementBanner findBanner(View view) {
        // Depth-first over the view tree; the first banner in child order is used.
        if (view instanceof AnnouncementBanner) {
            return (AnnouncementBanner) view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                AnnouncementBanner banner = findBanner(group.getChildAt(i));
                if (banner != null) {
                    return banner;
                }
            }
        }
        return null;
    }
}
