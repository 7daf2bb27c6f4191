/*
 * Click handler for the announcement dialog's action button when the announcement has an external
 * URL: it opens that URL from the dialog's context, then closes the dialog unless the announcement
 * is persistent.
 */
package com.calmevo.orderahead.views;

import android.view.View;

import com.calmevo.orderahead.app.ActivityNavigator;

final class AnnouncementButtonListener implements View.OnClickListener {
    private final AnnouncementDialog dialog;

    private AnnouncementButtonListener(AnnouncementDialog dialog) {
        this.dialog = dialog;
    }

    public static View.OnClickListener create(AnnouncementDialog dialog) {
        return new AnnouncementButtonListener(dialog);
    }

    @Override
    public void onClick(View view) {
        ActivityNavigator.openUrlFromContext(dialog.getContext(), dialog.announcement.getExternalUrl());
        if (!dialog.announcement.isPersistent()) {
            dialog.dismissDialog();
        }
    }
}
