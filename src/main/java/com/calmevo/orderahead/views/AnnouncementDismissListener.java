/*
 * Click handler for the announcement dialog's action button when no external URL is set: it closes
 * the dialog, but a click on a persistent announcement does nothing.
 */
package com.calmevo.orderahead.views;

import android.view.View;

final class AnnouncementDismissListener implements View.OnClickListener {
    private final AnnouncementDialog dialog;

    private AnnouncementDismissListener(AnnouncementDialog dialog) {
        this.dialog = dialog;
    }

    public static View.OnClickListener create(AnnouncementDialog dialog) {
        return new AnnouncementDismissListener(dialog);
    }

    @Override
    public void onClick(View view) {
        if (!dialog.announcement.isPersistent()) {
            dialog.dismissDialog();
        }
    }
}
