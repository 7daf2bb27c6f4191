/*
 * Lets the user pick an order time with four spinners: a day list whose first entry means ASAP,
 * then hour, a five-minute step and AM/PM. Each spinner's adapter greys out and disables items
 * through a SlotFilter. The filter compares each item against a reference time rounded up to five
 * minutes and, once setCartContext has supplied availability from the cart's menu, against that
 * availability. A change in any spinner refreshes the time adapters and calls
 * fixInvalidSelections, which moves disabled selections to a nearby enabled item. The selected day
 * is cached and cleared when the day changes, and getTime combines it with the time spinners.
 */
package com.calmevo.orderahead.views;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.calmevo.orderahead.R;
import com.calmevo.orderahead.model.Bag;
import com.calmevo.orderahead.model.OrderTiming;
import com.calmevo.orderahead.model.StoreHours;
import com.calmevo.orderahead.lib.AppUtils;
import com.calmevo.orderahead.lib.DateTimeUtils;
import com.calmevo.orderahead.lib.ViewUtils;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

public class DateTimeView extends LinearLayout {
    public DateTimeView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The binder fills these in during onFinishInflate, and every spinner stays null until then.
     */
    @Bind(R.id.date_picker_spinner)    Spinner datePickerSpinner;
    @Bind(R.id.hour_picker_spinner)    Spinner hourPickerSpinner;
    @Bind(R.id.minute_picker_spinner)  Spinner minutePickerSpinner;
    @Bind(R.id.ampm_picker_spinner)    Spinner ampmPickerSpinner;
    @Bind(R.id.date_time_open_now)  CheckboxRowView openNowRow;

    /**
     * Stays null until setCartContext, and the filters treat null as having no cart, which loosens
     * their checks.
     */
    private StoreHours availability;
    private boolean allowScheduling = true;
    /**
     * Passed along with currentTime to every availability query.
     */
    private int offsetHours = 0;
    /**
     * Earliest selectable moment, always rounded up to a five-minute boundary; the same-day checks
     * and isValidTime compare against it.
     */
    private Calendar currentTime;
    /**
     * Only key 0 is used, holding the selected day or null for ASAP, so a cached null still counts
     * as present.
     */
    private Map<Integer, Object> dayCache = new HashMap<>();
    /**
     * Set while fixInvalidSelections moves selections, so that the time listener skips starting
     * another fix.
     */
    private boolean updatingTime = false;

    /**
     * isItemEnabled rules on one position, and when hasNoCart is true the adapter treats every
     * item as enabled without asking isItemEnabled.
     */
    private interface SlotFilter {
        boolean isItemEnabled(int position);
        boolean hasNoCart();
    }

    @Override
    public void onFinishInflate() {
        super.onFinishInflate();
        ButterKnife.bind(this);
        currentTime = Calendar.getInstance();
        // Rounds up, so 10:07:30 becomes 10:10:00.
        roundToFiveMinutes(currentTime);

        datePickerSpinner.setAdapter(createSpinnerAdapter(getDates(), new SlotFilter() {
            @Override
            public boolean isItemEnabled(int position) {
                // Position 0 (ASAP) is always allowed and position 1 (today) needs an open window
                // from now. A later day needs scheduling allowed and windows on that day;
                // availability is non-null there because hasNoCart was false.
                return hasNoCart() || position == 0 ||
                       (position == 1 && availability.findWindow(currentTime, offsetHours) != null) ||
                       (position > 1 && allowScheduling && availability.hasWindows(getDayOffset(position)));
            }
            @Override
            public boolean hasNoCart() {
                return availability == null;
            }
        }));

        hourPickerSpinner.setAdapter(createSpinnerAdapter(getHours(), new SlotFilter() {
            @Override
            public boolean isItemEnabled(int position) {
                // An hour stays enabled if its PM reading is not before the current hour. At 14:20
                // the label "1" gives 13 < 14 and is disabled, while "2" gives 14 and stays
                // enabled; later days skip this check.
                boolean slotValid = (datePickerSpinner.getSelectedItemPosition() > 1 || hasNoCart() ||
                                     parseHour(position) + 12 >= currentTime.get(Calendar.HOUR_OF_DAY));

                if (slotValid && availability != null) {
                    // toHour24 takes the half of the day from the current AM/PM selection.
                    Calendar day = getDayAtHour(toHour24(position));
                    slotValid = availability.hasSlotWithin(day, currentTime, offsetHours, 5);
                }
                return slotValid;
            }
            @Override
            public boolean hasNoCart() {
                // For ASAP or today this is false even without a cart, so the current-time check
                // still applies there.
                return datePickerSpinner.getSelectedItemPosition() > 1 && availability == null;
            }
        }));

        minutePickerSpinner.setAdapter(createSpinnerAdapter(getMinutes(), new SlotFilter() {
            @Override
            public boolean isItemEnabled(int position) {
                // Treats the minute of day as PM: hour "3" with minute "10" gives 3*60+10+720 =
                // 910.
                int minuteOfDayPlusTwelve = (parseHour(hourPickerSpinner.getSelectedItemPosition())*60 +
                        parseMinute(position) + 60*12);
                boolean slotValid = (datePickerSpinner.getSelectedItemPosition() > 1 || hasNoCart() ||
                        minuteOfDayPlusTwelve >= DateTimeUtils.minutesOfDay(currentTime));
                if (slotValid && availability != null) {
                    Calendar time = getTimeAtMinute(parseMinute(position));
                    slotValid = availability.hasSlotFor(time, currentTime, offsetHours);
                }
                return slotValid;
            }
            @Override
            public boolean hasNoCart() {
                return datePickerSpinner.getSelectedItemPosition() > 1 && availability == null;
            }
        }));

        ampmPickerSpinner.setAdapter(createSpinnerAdapter(getAMPM(), new SlotFilter() {
            @Override
            public boolean isItemEnabled(int position) {
                int minuteOfDay = (parseHour(hourPickerSpinner.getSelectedItemPosition()) * 60 +
                        parseMinute(minutePickerSpinner.getSelectedItemPosition()) + position * 60 * 12);
                boolean slotValid = (datePickerSpinner.getSelectedItemPosition() > 1 || hasNoCart() ||
                        minuteOfDay >= DateTimeUtils.minutesOfDay(currentTime));
                if (slotValid && availability != null) {
                    Calendar time = getTimeWithAmpm(position == 0 ? Calendar.AM : Calendar.PM);
                    slotValid = availability.hasSlot(time, currentTime, offsetHours);
                }
                return slotValid;
            }
            @Override
            public boolean hasNoCart() {
                return datePickerSpinner.getSelectedItemPosition() > 1 && availability == null;
            }
        }));
        // Selects the rounded current time before any listener is attached.
        setTimeSpinners(currentTime);


        datePickerSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The chosen day changed, so the cached day must be rebuilt before the filters or
                // getTime read it again.
                clearDayCache(0);
                notifySpinnersChanged();
                // Time spinners are only usable for a scheduled day, and the open-now row only for
                // ASAP.
                boolean notNow = position != 0;
                ampmPickerSpinner.setEnabled(notNow);
                hourPickerSpinner.setEnabled(notNow);
                minutePickerSpinner.setEnabled(notNow);
                // Repairs the time for today, or for any day once availability is known.
                if (position == 1 || availability != null) {
                    fixInvalidSelections();
                }
                openNowRow.setEnabled(!notNow);
            }
            public void onNothingSelected(AdapterView<?> parent) {}
        });

        // Shared by the three time spinners: a change in one alters which items the others allow,
        // so all their adapters are refreshed.
        timeSpinnerListener = new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                notifySpinnersChanged();
                if (!updatingTime) {
                    fixInvalidSelections();
                }
            }
            public void onNothingSelected(AdapterView<?> parent) {}
        };

        ampmPickerSpinner.setOnItemSelectedListener(timeSpinnerListener);
        hourPickerSpinner.setOnItemSelectedListener(timeSpinnerListener);
        minutePickerSpinner.setOnItemSelectedListener(timeSpinnerListener);
    }

    public boolean isValidTime() {
        // ASAP is always valid; any other choice must not be before currentTime and, when
        // availability is known, must fall within open hours.
        boolean valid = datePickerSpinner.getSelectedItemPosition() == 0;
        if (!valid) {
            Calendar time = getTime();
            valid = (time.compareTo(currentTime) >= 0 &&
                    (availability == null || availability.isOpen(time, offsetHours)));
        }
        return valid;
    }

    private AdapterView.OnItemSelectedListener timeSpinnerListener;

    /**
     * Needs the adapters from onFinishInflate. It replaces the reference time with the rounded
     * time from OrderTiming and loads availability, offset and preorder permission from the menu.
     * It then refreshes the date adapter separately, since notifySpinnersChanged skips it, and
     * selects the bag's scheduled time.
     */
    public void setCartContext(Bag bag) {
        OrderTiming orderTiming = new OrderTiming();
        Calendar newTime = orderTiming.resolveTime();
        roundToFiveMinutes(newTime);
        currentTime = newTime;
        availability = bag.getMenu().getOpenHours();
        offsetHours = bag.getMenu().getTimeOffset();
        allowScheduling = bag.getMenu().allowsPreorder();
        notifySpinnersChanged();
        ((ArrayAdapter)datePickerSpinner.getAdapter()).notifyDataSetChanged();
        setTime(bag.getTimeSlot().getScheduledTime());
    }

    public void setOpenNow(boolean openNow) {
        // Makes the row visible and passes openNow into its content.
        openNowRow.setVisibility(VISIBLE);
        openNowRow.setContent("Only open now?", null, 0, openNow, null);
    }

    public boolean getOpenNow() {
        return openNowRow.isChecked();
    }

    /**
     * Fixes the hour first, then the minute, then AM/PM, stopping as soon as the time is valid; a
     * spinner moves only if its current item is disabled.
     */
    public void fixInvalidSelections() {
        if (!isValidTime()) {
            updatingTime = true;
            if (!isSelectionEnabled(hourPickerSpinner)) {
                selectNearestEnabled(hourPickerSpinner);
                if (isValidTime()) {
                    updatingTime = false;
                    return;
                }
            }
            if (!isSelectionEnabled(minutePickerSpinner)) {
                selectNearestEnabled(minutePickerSpinner);
                if (isValidTime()) {
                    updatingTime = false;
                    return;
                }
            }
            if (!isSelectionEnabled(ampmPickerSpinner)) {
                selectNearestEnabled(ampmPickerSpinner);
            }
            updatingTime = false;
        }
    }

    private void selectNearestEnabled(final Spinner spinner) {
        // Searches forward when item 0 is disabled and backward otherwise, stopping at the first
        // enabled item and leaving the selection alone if none is found.
        int step = isItemEnabled(spinner, 0) ? -1 : 1;
        int selection = spinner.getSelectedItemPosition();
        int count = spinner.getAdapter().getCount();
        for (int i = 1; i < count; i++) {
            // Forward example with count 12 and selection 3: it checks 4, 5, through 11, then 0,
            // 1, 2.
            int current = (selection + step * i) % count;
            if (isItemEnabled(spinner, current)) {
                spinner.setSelection(current);
                break;
            }
        }
    }

    private boolean isSelectionEnabled(final Spinner spinner) {
        return isItemEnabled(spinner, spinner.getSelectedItemPosition());
    }

    private boolean isItemEnabled(final Spinner spinner, int position) {
        ArrayAdapter adapter = (ArrayAdapter)spinner.getAdapter();
        // isEnabled returns true for every position when the filter reports no cart.
        return adapter.isEnabled(position);
    }

    /**
     * A null time selects ASAP. Otherwise a time before currentTime is raised to currentTime, and
     * a day count d selects date position d+1, so today is position 1. The rounding below changes
     * the passed Calendar in place.
     */
    public void setTime(Calendar time) {
        if (time == null) {
            datePickerSpinner.setSelection(0);
            time = currentTime;
        } else {
            Calendar newTime = time.compareTo(currentTime) < 0 ? currentTime : time;
            int days = DateTimeUtils.daysBetween(currentTime, newTime);
            datePickerSpinner.setSelection(days + 1);
            time = newTime;
        }
        roundToFiveMinutes(time);
        setTimeSpinners(time);
    }

    private void setTimeSpinners(Calendar time) {
        // Calendar.HOUR runs 0 to 11 and index 0 is labelled "12", so 14:35 selects PM, "2" and
        // minute index 7 ("35").
        ampmPickerSpinner.setSelection(time.get(Calendar.AM_PM) == Calendar.AM ? 0 : 1);
        hourPickerSpinner.setSelection(time.get(Calendar.HOUR) % 12);
        minutePickerSpinner.setSelection(time.get(Calendar.MINUTE) / 5);
    }

    /**
     * Skips the date adapter, since its filter reads none of the time spinners.
     */
    private void notifySpinnersChanged() {
        ((ArrayAdapter) hourPickerSpinner.getAdapter()).notifyDataSetChanged();
        ((ArrayAdapter) minutePickerSpinner.getAdapter()).notifyDataSetChanged();
        ((ArrayAdapter) ampmPickerSpinner.getAdapter()).notifyDataSetChanged();
    }

    private void roundToFiveMinutes(final Calendar time) {
        DateTimeUtils.clearSecondsAndMillis(time);
        // Rounds epoch milliseconds up to a multiple of 300000 and leaves a value already on a
        // boundary unchanged.
        time.setTimeInMillis((long)Math.ceil(time.getTimeInMillis() / (5*60.0*1000)) * (5*60*1000));
    }

    private int toHour24(int position) {
        // The label "12" gives 12 with PM and 0 with AM.
        return parseHour(position) + ampmPickerSpinner.getSelectedItemPosition()*12;
    }

    private int parseHour(int position) {
        // The modulo turns the "12" label into 0, so results run from 0 to 11.
        return Integer.valueOf((String)hourPickerSpinner.getItemAtPosition(position)) % 12;
    }

    private int parseMinute(int position) {
        return Integer.valueOf((String)minutePickerSpinner.getItemAtPosition(position));
    }

    /**
     * Returns null for ASAP; otherwise it sets minute and 24-hour hour from the spinners on a copy
     * of the selected day.
     */
    public Calendar getTime() {
        Calendar time = getDay();
        if (time == null) {
            return null;
        } else {
            time.set(Calendar.MINUTE, parseMinute(minutePickerSpinner.getSelectedItemPosition()));
            time.set(Calendar.HOUR_OF_DAY, toHour24(hourPickerSpinner.getSelectedItemPosition()));
            return time;
        }
    }

    public Calendar getTimeAtMinute(int newMinute) {
        // Keeps the selected hour and half of day but substitutes the minute, so the minute filter
        // can test one candidate.
        Calendar time = getDayAtHour(toHour24(hourPickerSpinner.getSelectedItemPosition()));
        time.set(Calendar.MINUTE, newMinute);
        return time;
    }

    /**
     * Puts the given hour on the selected day, which the hour filter uses to test a candidate.
     */
    public Calendar getDayAtHour(int newHour24) {
        Calendar day = getDay();
        day.set(Calendar.HOUR_OF_DAY, newHour24);
        return day;
    }

    public Calendar getTimeWithAmpm(int ampm) {
        Calendar time = getTime();
        if (time.get(Calendar.AM_PM) != ampm) {
            // Moves the hour into the requested half of the day: 9:15 AM asked for PM becomes
            // 21:15.
            time.set(Calendar.HOUR_OF_DAY, (time.get(Calendar.HOUR_OF_DAY) + 12) % 24);
        }
        return time;
    }

    public Calendar getDay() {
        if (!dayCache.containsKey(0)) {
            Calendar day = getDayOffset(datePickerSpinner.getSelectedItemPosition());
            dayCache.put(0, day);
        }
        // Returns a clone so callers can set fields without changing the cached day.
        return dayCache.get(0) != null ? (Calendar) ((Calendar) dayCache.get(0)).clone() : null;
    }

    /**
     * Maps a date position to a day: 0 is ASAP (null), 1 is now, and n > 1 is now plus n-1 days,
     * matching the labels from getDates.
     */
    private Calendar getDayOffset(int daysFromToday) {
        Calendar day = Calendar.getInstance();
        if (daysFromToday == 0) {
            day = null;
        } else if (daysFromToday > 1) {
            day.add(Calendar.DATE, daysFromToday - 1);
        }
        return day;
    }

    private void clearDayCache(int offset) {
        dayCache.remove(offset);
    }


    // Builds a spinner adapter whose items are enabled or greyed out by the given filter.
    private ArrayAdapter<CharSequence> createSpinnerAdapter(String[] data, final SlotFilter filter) {
        return new ArrayAdapter<CharSequence>(getContext(), R.layout.support_simple_spinner_dropdown_item, data) {
            @Override
            public boolean isEnabled(int position) {
                // An item counts as enabled when the whole list is; otherwise the filter decides.
                return areAllItemsEnabled() || filter.isItemEnabled(position);
            }

            @Override
            public boolean areAllItemsEnabled() {
                return (filter == null || filter.hasNoCart());
            }

            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                View view = super.getDropDownView(position, convertView, parent);
                ViewUtils.setBackgroundCompat(view, ContextCompat.getDrawable(getContext(), R.drawable.oa_list_item_selector_background));

                if (filter != null) {
                    TextView text = (TextView) ButterKnife.findById(view, android.R.id.text1);
                    // Greys out disabled items only in the dropdown, because the selected view is
                    // not overridden.
                    int colorId = (areAllItemsEnabled() || isEnabled(position)) ?
                            R.color.font_primary_color : R.color.font_disabled_color;
                    text.setTextColor(ContextCompat.getColor(getContext(), colorId));
                }
                return view;
            }
        };
    }

    public String[] getDates() {
        // Fifteen labels: index 0 formats null as ASAP, index 1 is today and index 14 is 13 days
        // ahead.
        String[] dates = new String[15];
        Calendar day = null;
        for (int i = 0; i <= 14; i++) {
            dates[i] = formatDate(day);
            if (day == null) {
                day = Calendar.getInstance();
            } else {
                day.add(Calendar.DATE, 1);
            }
        }
        return dates;
    }

    public String[] getHours() {
        String[] hours = new String[12];
        for (int i = 0; i < 12; i++) {
            // Gives "12" for i = 0 and i for 1 to 11, so a position equals its hour modulo 12.
            hours[i] = String.valueOf((12 + i - 1) % 12 + 1);
        }
        return hours;
    }

    public String[] getMinutes() {
        String[] minutes = new String[12];
        // Twelve labels from "00" to "55", so a position is the minute divided by 5.
        for (int i = 0; i < 60; i+=5) {
            minutes[i/5] = AppUtils.format("%02d", i);
        }
        return minutes;
    }

    public String[] getAMPM() {
        return new String[] { "AM", "PM" };
    }

    public static String formatDate(Calendar time) {
        // null gives ASAP, then Later Today, Tomorrow, or weekday, month and day.
        return time == null ? "ASAP" :
               DateTimeUtils.isToday(time) ? "Later Today" :
               DateTimeUtils.isTomorrow(time) ? "Tomorrow" :
               DateTimeUtils.formatCalendar(time, "EEEE, MMM d");

    }

    public static String formatTime(Calendar time) {
        // Today shows only the clock time, and other days add the month and day.
        return time == null ? "ASAP" :
               DateTimeUtils.isToday(time) ? DateTimeUtils.formatCalendar(time, "h:mm a") :
               DateTimeUtils.formatCalendar(time, "MMM d, h:mm a");
    }
}
