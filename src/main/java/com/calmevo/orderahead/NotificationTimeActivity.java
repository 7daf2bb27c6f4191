/*
 * Lets the user choose when to be notified about an order: a list with a "none" row, up to three
 * fixed presets spaced five minutes apart, and a custom row that opens a number-picker dialog.
 * Every choice is written straight to the bag through setNotificationTime, and the list is then
 * redrawn so that each checkbox reflects the bag's stored time and its isNotificationOn flag.
 * presetCount is computed once in onCreate and shared by the click handler and the adapter, so
 * both map positions to options in the same way. A non-selectable footer explains the notification
 * in words that depend on whether the fulfillment is a delivery.
 */
package com.calmevo.orderahead;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.calmevo.orderahead.activitywrappers.OrderAheadActivity;
import com.calmevo.orderahead.app.ActionBarTint;
import com.calmevo.orderahead.app.AppServices;
import com.calmevo.orderahead.lib.AppUtils;
import com.calmevo.orderahead.model.Bag;

public class NotificationTimeActivity extends OrderAheadActivity {

    /**
     * Bag read and written by every selection and by every row bind.
     */
    private Bag session;

    /**
     * Number of preset rows. For example, with getFiveMinuteSteps() of 2 the list has none, 5 min,
     * 10 min and custom; with 5 or more it stops at three presets.
     */
    private int presetCount = 0;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Finishes before any views exist when ActionBarTint.hasCartItems() is false.
        if (!ActionBarTint.hasCartItems()) {

            finish();

            return;

        }

        this.setContentView(R.layout.activity_notification_time);

        ActionBar actionBar = this.getSupportActionBar();

        if (null != actionBar) {

            actionBar.setDisplayHomeAsUpEnabled(true);

            actionBar.setDisplayShowHomeEnabled(false);

        }

        this.session = AppServices.getBag();

        this.presetCount = Math.min(3, this.session.getFiveMinuteSteps());

        ListView list = (ListView) this.findViewById(R.id.shared_view_group);

        View footerView = LayoutInflater.from(this).inflate(
                R.layout.item_centered_paragraph,
                list,
                false
        );

        // Delivery orders get their own sentence; any other order gets the generic sentence
        // followed by a space, the fulfillment's lowerLabel() and a full stop.
        String message =
                this.session.getFulfillment().isDeliveryType()
                ? this.getString(R.string.notification_message_delivery)
                : this.getString(R.string.notification_message) + " "
                        + this.session.getFulfillment().lowerLabel() + ".";

        TextView primaryText = (TextView) footerView.findViewById(R.id.primary_text);
        primaryText.setText(message);

        // An empty header view is added, so click positions are one higher than adapter positions;
        // the click handler below subtracts it again.
        list.addHeaderView(new View(this));

        // Added as not selectable, so tapping the explanatory text does not reach the item click
        // handler.
        list.addFooterView(
                footerView,
                null,
                false
        );

        list.setAdapter(new TimeOptionAdapter(this));
        list.setFooterDividersEnabled(false);

        list.setOnItemClickListener(
                new AdapterView.OnItemClickListener() {

                    @Override
                    public void onItemClick(AdapterView<?> parent, View view,
                                            int position, long id) {

                        // For example, tapping the first option reports position 1, and
                        // subtracting the one header gives 0, which means "none".
                        onPresetSelected(position - ((ListView) parent).getHeaderViewsCount());

                    }

                }
        );

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {

            // Falls through, so the up arrow and Done both just finish; there is nothing to save
            // because each choice is stored as soon as it is made.
            case android.R.id.home:

            case R.id.activity_done:

                finish();

                break;

            default:

                return super.onOptionsItemSelected(item);

        }

        return true;

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        this.getMenuInflater().inflate(R.menu.notification_time, menu);

        return true;

    }

    private void onPresetSelected(int position) {

        // Position 0 maps to -2 (none), positions 1 to presetCount map to position × 5 minutes,
        // and anything beyond opens the dialog. With three presets, position 2 stores 10 and
        // position 4 opens the dialog.
        if (0 == position) {

            this.setNotificationTime(-2 /* none */, false);

        } else if (position <= this.presetCount) {

            this.setNotificationTime(position * 5 /* time */, false);

        } else {

            this.showCustomTimeDialog();

        }

    }

    private void setNotificationTime(final int time, boolean isCustom) {

        this.session.setNotificationTime(time, isCustom);

        ListView list = (ListView) this.findViewById(R.id.shared_view_group);
        // Rebinding every visible row moves the checkmark to the newly stored choice.
        list.invalidateViews();

    }

    private void showCustomTimeDialog() {

        // The picker starts at the stored time, or at 10 when none (-2) is stored.
        int startValue = this.session.getNotificationTime() != -2
                ? this.session.getNotificationTime()
                : 10;

        View view = LayoutInflater.from(NotificationTimeActivity.this).inflate(
                R.layout.alert_number_picker,
                null,
                false
        );

        final NumberPicker picker = (NumberPicker) ButterKnife.findById(view, R.id.alert_number_picker_picker);
        picker.setMinValue(0);
        picker.setMaxValue(this.session.getWaitMinutes());
        picker.setValue(startValue);
        // With wrapping off, the wheel stops at 0 and at the wait time instead of cycling round.
        picker.setWrapSelectorWheel(false);

        new AlertDialog.Builder(NotificationTimeActivity.this)
                .setTitle(R.string.item_choose_quantity_title)
                .setMessage(R.string.item_set_quantity)
                .setView(view)

                .setPositiveButton(
                        R.string.okay,
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                // Only OK stores the value, with the custom flag set; Cancel has
                                // no listener, so the dialog just closes and nothing changes.
                                NotificationTimeActivity.this.setNotificationTime(
                                        picker.getValue(),
                                        true /* custom */
                                );

                            }

                        }
                )
                .setNegativeButton(R.string.cancel, null)

                .show();

    }

    private class TimeOptionAdapter extends BaseAdapter {

        private Context context;

        public TimeOptionAdapter(Context context) {

            this.context = context;

        }

        @Override
        public int getCount() {

            // For example, with three presets the count is 5: none, three presets and custom.
            return /* none */ 1 + /* custom */ 1 + NotificationTimeActivity.this.presetCount;

        }

        @Override
        public Object getItem(int i) {
            // Rows are bound from their position alone, so no item object is needed.
            return null;
        }

        @Override
        public long getItemId(int i) {

            return i;

        }

        private void bindPresetRow(int index, TimeOptionViewHolder holder) {

            // For example, index 3 shows 15 minutes.
            final int minutes = index * 5 /* time */;

            holder.primaryText.setText(
                    AppUtils.formatMinutes(minutes)
                            + " " + NotificationTimeActivity.this.getString(R.string.notification_before_pickup)
            );

            // A preset is checked only when isNotificationOn() is false and the stored minutes
            // match, so a custom value equal to a preset leaves the preset unchecked.
            holder.checkBox.setChecked(
                    !NotificationTimeActivity.this.session.isNotificationOn()
                            && NotificationTimeActivity.this.session.getNotificationTime() == minutes
            );

        }

        private void bindNoneRow(TimeOptionViewHolder holder) {

            holder.primaryText.setText(R.string.none);
            holder.checkBox.setChecked(
                    NotificationTimeActivity.this.session.getNotificationTime() == -2
            );

        }

        private void bindCustomRow(TimeOptionViewHolder holder) {

            // The custom row label has three cases: a plain label while isNotificationOn() is
            // false, "N before pickup" for a positive stored time, and the at-pickup text for 0,
            // which the picker allows.
            if (!NotificationTimeActivity.this.session.isNotificationOn()) {

                holder.primaryText.setText(R.string.notification_custom_time);

            } else if (NotificationTimeActivity.this.session.getNotificationTime() > 0) {

                holder.primaryText.setText(
                        AppUtils.formatMinutes(
                                NotificationTimeActivity.this.session.getNotificationTime()
                        )
                                + " " + NotificationTimeActivity.this.getString(
                                R.string.notification_before_pickup)
                );

            } else {

                holder.primaryText.setText(
                        NotificationTimeActivity.this.getString(R.string.notification_at_pickup)
                );

            }
            holder.checkBox.setChecked(
                    NotificationTimeActivity.this.session.isNotificationOn()
            );

        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            View view = convertView;

            TimeOptionViewHolder holder;

            if (null == view) {

                view = LayoutInflater.from(this.context).inflate(
                        R.layout.item_text_with_checkbox_group,
                        parent,
                        false
                );

                holder = new TimeOptionViewHolder();

                holder.primaryText = (TextView) view.findViewById(R.id.primary_text);
                holder.checkBox = (CheckBox) view.findViewById(R.id.check_box);

                view.setTag(holder);

            } else {

                holder = (TimeOptionViewHolder) view.getTag();

            }

            // Positions here exclude the header and follow the same mapping as onPresetSelected:
            // 0, then 1 to presetCount, then custom.
            if (0 == position) {

                this.bindNoneRow(holder);

            } else if (position <= NotificationTimeActivity.this.presetCount) {

                this.bindPresetRow(position, holder);

            } else {

                this.bindCustomRow(holder);


            }

            return view;

        }

        private class TimeOptionViewHolder {

            private TextView primaryText;
            private CheckBox checkBox;

        }

    }

}
