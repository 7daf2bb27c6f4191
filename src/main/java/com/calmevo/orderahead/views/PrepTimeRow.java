/*
 * Keeps a text view in step with the shared bag's time slot. onFinishInflate binds the view,
 * renders it once and installs the click handler, and event-bus subscriptions re-render it
 * afterwards. A click opens a date picker that reports through a replaceable listener, which by
 * default writes the picked time into the bag. When the bag cannot be changed, the click shows a
 * toast with the current prep time instead.
 */
package com.calmevo.orderahead.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.squareup.otto.Subscribe;
import com.calmevo.orderahead.R;
import com.calmevo.orderahead.activitywrappers.OrderAheadActivity;
import com.calmevo.orderahead.app.ArgumentHolders;
import com.calmevo.orderahead.app.AppServices;
import com.calmevo.orderahead.lib.AppUtils;
import com.calmevo.orderahead.lib.DialogUtils;
import com.calmevo.orderahead.lib.ViewUtils;
import com.calmevo.orderahead.model.Bag;
import com.calmevo.orderahead.model.OrderTiming;

import java.util.Calendar;

/**
 * Row showing the prep time of the current bag. Tapping it opens the date picker
 * when the bag can be changed. It listens to prep time and prep type events
 * and updates its view as a result of these events.
 */
public class PrepTimeRow extends RelativeLayout {

    /**
     * Static and shared by every row; it sets the ready time on whichever bag AppServices returns
     * when the date is picked.
     */
    private static DialogUtils.DateSelectedListener defaultListener = new DialogUtils.DateSelectedListener() {
        @Override
        public void onDateSelected(Calendar calendar, boolean fromShortcut) {
            AppServices.getBag().setReadyTime(calendar);
        }
    };

    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Bag holder = AppServices.getBag();
            if(holder.canChangeBag()) {
                // Reads the listener field at click time, so a listener set by
                // setOnDateTimeSelectedListener applies from the next tap.
                DialogUtils.openDatePicker(getContext(), null, holder, null, dateTimeListener);
            } else {
                Toast.makeText(getContext(), AppUtils.formatResource(R.string.prep_time_row_group_order, holder.getTimeSlot().prepTimeText()), Toast.LENGTH_SHORT).show();
            }
        }
    };

    private DialogUtils.DateSelectedListener dateTimeListener = defaultListener;

    @Bind(R.id.primary_text)
    TextView text;

    /**
     * Unlike PersistentBarView there is no edit-mode check, so the context must always be an
     * OrderAheadActivity.
     */
    public PrepTimeRow(Context context, AttributeSet attrs) {
        super(context, attrs);
        ((OrderAheadActivity) getContext()).register(this);
    }

    @Override
    public void onFinishInflate() {
        super.onFinishInflate();
        // Must precede the first render below, which writes to the bound text field.
        ButterKnife.bind(this);
        ViewUtils.setImageResById(this, R.id.image_icon, R.drawable.ic_clock_row);
        // Passing null is harmless because the handler ignores its argument; this draws the
        // initial text before any event arrives.
        prepTimeChange(null);

        setOnClickListener(clickListener);
    }

    public void setOnDateTimeSelectedListener(DialogUtils.DateSelectedListener listener) {
        this.dateTimeListener = listener;
    }

    /**
     * Refreshes the row's text when the prep time changes.
     */
    @Subscribe
    public void prepTimeChange(ArgumentHolders.PrepTimeChangedHolder unused) {
        refreshTimeText();
    }


    @Subscribe
    public void prepTypeChange(ArgumentHolders.PreparationTypeChangedHolder holder) {
        refreshTimeText();
    }

    /**
     * An available slot shows its prep time text. Otherwise, if the menu is open (refreshed
     * check), the order-large message is shown; if not, the invalid-time message with the
     * fulfillment label.
     */
    private void refreshTimeText() {
        OrderTiming slot = AppServices.getBag().getTimeSlot();
        if (slot.isAvailable()) {
            this.text.setText(slot.prepTimeText());
        } else {
            if (AppServices.getBag().getMenu().isOpenNowRefreshed()) {
                this.text.setText(R.string.prep_time_row_order_large);
            } else {
                this.text.setText(AppUtils.formatResource(R.string.prep_time_row_invalid_time, AppServices.getBag().getFulfillment().lowerLabel()));
            }
        }
    }
}
