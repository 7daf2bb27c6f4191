/*
 * Shows one announcement as a popup. newInstance stores the announcement, onCreateView fills the
 * layout with its image, title, content and action text and wires the action button, and onStart
 * sizes the window. The button gets AnnouncementButtonListener when an external URL exists and
 * AnnouncementDismissListener otherwise. Both listeners read the announcement field and call
 * dismissDialog. Persistent announcements are not closed by outside touches or by the button.
 */
package com.calmevo.orderahead.views;

import android.app.Dialog;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.ContextCompat;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;

import butterknife.ButterKnife;

import com.koushikdutta.ion.Ion;
import com.calmevo.orderahead.R;
import com.calmevo.orderahead.lib.AppUtils;
import com.calmevo.orderahead.lib.DialogUtils;
import com.calmevo.orderahead.lib.ViewUtils;
import com.calmevo.orderahead.model.Announcement;

/**
 * Full-width announcement popup; the announcement is held only as a field, so it is null after
 * recreation from saved state, and such a copy closes itself in onCreate.
 */
public class AnnouncementDialog extends DialogFragment {
    /**
     * Package-visible so the two button listeners can read the external URL and isPersistent; only
     * newInstance sets it.
     */
    Announcement announcement;

    public static AnnouncementDialog newInstance(Announcement announcement) {
        AnnouncementDialog dialog = new AnnouncementDialog();
        dialog.announcement = announcement;
        return dialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (announcement == null) {
            dismiss();
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Dialog dialog = super.onCreateDialog(savedInstanceState);
        // The title bar is turned off on the dialog itself, since the inflated layout has its own
        // title view.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.setStyle(DialogFragment.STYLE_NO_FRAME,
                R.style.Theme_OrderAhead);

        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View dialogView = LayoutInflater.from(
                new ContextThemeWrapper(getActivity(), R.style.Theme_OrderAhead)
        ).inflate(R.layout.alert_announcement, container, false);

        // Load image.
        String imageUrl = announcement.getImageUrl();
        // Without an image URL the image view is left untouched. With one, a bitmap the
        // announcement already holds is used directly, and Ion fetches the URL only when no bitmap
        // is present.
        if (imageUrl != null) {
            ImageView imageView = ButterKnife.findById(dialogView, R.id.announcement_image);
            Bitmap image = announcement.getImage();
            if (image != null) {
                imageView.setImageBitmap(image);
            } else {
                Ion.with(imageView)
                        .load(imageUrl);
            }
        }

        // Fill in the rest of the dialog fields.
        ViewUtils.setTextByIdOptional(dialogView, R.id.announcement_title, announcement.getTitle());
        ViewUtils.setTextByIdOptional(dialogView, R.id.announcement_content, announcement.getContent());
        ViewUtils.setTextByIdOptional(dialogView, R.id.announcement_action, announcement.getActionText());

        // Set action callback.  If the announcement has a URL defined we should open it.
        View button = dialogView.findViewById(R.id.announcement_action);
        // Persistent announcements ignore touches outside the window.
        getDialog().setCanceledOnTouchOutside(!announcement.isPersistent());

        if (announcement.getHexColor() != null) {
            // Color.parseColor throws IllegalArgumentException for a string it cannot parse, so
            // the hex value must be in a form it accepts.
            button.setBackgroundColor(Color.parseColor(announcement.getHexColor()));
        }

        if (announcement.getExternalUrl() != null) {
            button.setOnClickListener(AnnouncementButtonListener.create(this));
        } else {
            button.setOnClickListener(AnnouncementDismissListener.create(this));
        }

        return dialogView;
    }

    final void dismissDialog() {
        // Closes the underlying Dialog through DialogUtils.dismissSafely rather than calling the
        // fragment's dismiss.
        DialogUtils.dismissSafely(getDialog());
    }

    @Override
    public void onStart() {
        super.onStart();

        Dialog dialog = getDialog();
        // Window width is a share of the screen width: 65% in landscape and 85% otherwise. For
        // example, a 1080 px wide portrait screen gives (int)(1080 * 0.85) = 918 px.
        float percent = (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
                ? 0.65f
                : 0.85f;

        if (dialog != null) {
            int width = (int) (AppUtils.getScreenWidthPx() * percent);
            dialog.getWindow().setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT);
            // The window background is made transparent so that only the inflated layout's own
            // background shows.
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(getContext(), android.R.color.transparent)));
        }
    }
}
