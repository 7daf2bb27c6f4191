package com.calmevo.orderahead.activitywrappers;

import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;

import com.calmevo.orderahead.R;
import com.calmevo.orderahead.app.AppEventTracker;

/**
 * Screen that sets a tip and asks once for confirmation before going on with a zero delivery tip.
 */
public abstract class TipModalActivity extends OrderAheadActivity {

    // True when a zero tip was already set once the content was ready; then no confirmation is asked
    private boolean zeroTipEligible = false;
    private boolean zeroTipShown = false;

    /**
     * True when the tip now entered is a zero delivery tip.
     */
    protected abstract boolean shouldShowZeroTipModal();

    protected String getModalViewedEvent() {
        return getViewedEventName();
    }

    protected String getModalAcceptedEvent() {
        return getAcceptedEventName();
    }

    protected String getViewedEventName() {
        return "zero_tip_modal_viewed";
    }

    protected String getAcceptedEventName() {
        return "zero_tip_modal_accepted";
    }

    /**
     * Called once the content is set: records whether a zero tip is already there.
     */
    public void initTipModal() {
        zeroTipEligible = shouldShowZeroTipModal();
    }

    public void onContentReady() {
        initTipModal();
    }

    /**
     * The zero-tip confirmation appears at most once per screen. "No" drops the action; any later
     * attempt runs the action directly.
     */
    public void runAfterZeroTipCheck(final Runnable action) {
        if (!zeroTipEligible && shouldShowZeroTipModal() && !zeroTipShown) {
            zeroTipShown = true;
            AppEventTracker.trackEvent(getModalViewedEvent());

            new AlertDialog.Builder(this).setTitle(R.string.no_delivery_tip_dialog_title).setMessage(R.string.no_delivery_tip_dialog_message).setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    AppEventTracker.trackEvent(getModalAcceptedEvent());
                    action.run();
                }
            }).setNegativeButton(R.string.no, null).show();
        } else {
            action.run();
        }
    }

    public void runAfterTipCheck(Runnable action) {
        runAfterZeroTipCheck(action);
    }
}
