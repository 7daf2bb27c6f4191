/*
 * Describes when an order will be ready. It is either a fixed scheduled time or "as soon as
 * possible", meaning the clock plus the store's preparation minutes, moved to the next open time
 * when the store keeps menu hours. The store comes from the constructor or else from the session
 * bag. The clock is the store's own time unless preset minutes were given. A positive offset turns
 * the single resolved time into a window, used by the label and text methods.
 */
package com.calmevo.orderahead.model;

import com.calmevo.orderahead.R;
import com.calmevo.orderahead.app.AppServices;
import com.calmevo.orderahead.lib.AppUtils;
import com.calmevo.orderahead.lib.DateTimeUtils;

import java.util.Calendar;

public class OrderTiming {

    private StoreMenu store;
    private Calendar scheduled;
    /**
     * -1 means unset. A preset of 0 still switches the clock to the device, but gives no window,
     * because hasOffset needs more than 0.
     */
    private int presetMinutes = -1;

    private Bag session;

    public OrderTiming() {
        this.session = AppServices.getBag();
    }

    public OrderTiming(Calendar schedule) {
        this();

        this.scheduled = schedule;
    }

    public OrderTiming(StoreMenu store) {
        this();

        this.store = store;
    }

    /**
     * The schedule is cloned, so later changes to the caller's Calendar do not move this timing.
     * It must not be null.
     */
    public OrderTiming(Calendar schedule, int presetMinutes) {
        this((Calendar) schedule.clone());

        this.presetMinutes = presetMinutes;
    }

    public OrderTiming(Calendar startTime, Calendar endTime) {
        // The window length in minutes between the two times. With no end time it is 0, which sets
        // preset minutes but produces no window.
        this(startTime, endTime != null ? DateTimeUtils.minutesBetween(startTime, endTime) : 0);
    }

    // true if time is not set to now
    public boolean isDeferred() {
        return hasScheduled() || !isPrepTimeNow();
    }

    public boolean hasScheduled() {
        return scheduled != null;
    }

    public String isoTimestamp() {
        return DateTimeUtils.formatCalendar(resolveTime(), "yyyy-MM-dd'T'HH:mm:ssZZZZZ");
    }

    public String timeLabel() {
        return hasOffset() ?
                DateTimeUtils.formatTimeRange(resolveTime(), offsetTime()) :
                DateTimeUtils.formatCalendar(resolveTime(), "h:mm a");
    }

    public int prepMinutes() {
        // 20 minutes is the fallback when there is neither a store nor a session menu.
        return currentStore() != null ?
                currentStore().getMinutesFor(true, session) :
                20;
    }

    public String prepTimeText() {
        String timeMessage;

        // Scheduled times read as today, tomorrow or a dated time. Unscheduled ones read as ASAP,
        // as a preorder for the next open time, or as invalid when no open time exists.
        if (hasScheduled()) {
            String time = hasOffset() ?
                    DateTimeUtils.formatWindow(scheduled, minutesOffset()) :
                    DateTimeUtils.formatCalendar(scheduled, "h:mm a");

            if (DateTimeUtils.isToday(scheduled)) {
                timeMessage = AppUtils.formatResource(R.string.prep_time_today, time);
            } else if (DateTimeUtils.isTomorrow(scheduled)) {
                timeMessage = AppUtils.formatResource(R.string.prep_time_tomorrow, time);
            } else {
                timeMessage = AppUtils.format("%s, %s", DateTimeUtils.formatCalendar(scheduled, "MMM d"), time);
            }

        } else if (isPrepTimeNow()) {
            timeMessage = AppUtils.formatResource(R.string.prep_time_asap, AppUtils.formatDuration(prepMinutes(), minutesOffset()));

        } else if (isAvailable()) {
            timeMessage = AppUtils.formatResource(R.string.prep_time_preorder, timeLabel());

        } else {
            timeMessage = AppServices.getStringById(R.string.prep_time_invalid);
        }

        return timeMessage;
    }

    public String prepTimeMessage() {
        // The check assumes the text has at least two characters, since substring(0, 2) throws on
        // shorter text.
        String message = prepTimeText();

        // remove capitalization
        if (message.substring(0, 2).equals("To"))
            message = AppUtils.decapitalizeFirst(message);

        return message;
    }

    public String dateLabel() {
        return hasOffset() ?
                timeLabel() :
                DateTimeUtils.formatCalendar(resolveTime(), "MMM d, h:mm a");
    }

    @Override
    public String toString() {
        return prepTimeText();
    }

    private StoreMenu currentStore() {
        return store != null ? store : session.getMenu();
    }

    private Calendar currentTime() {
        return hasPresetMinutes() ?
                Calendar.getInstance() :
                store != null ?
                        store.getStore().getStoreTime() :
                        session.getStore() != null ? session.getStore().getStoreTime() : Calendar.getInstance();
    }

    // true if pickup time matches preparation time
    public boolean isPrepTimeNow() {
        boolean isNow = true;

        // Without store hours, every unscheduled order counts as now. With them, it counts as now
        // only when the next open time is exactly prep minutes away. With 20 prep minutes at
        // 10:00, an open time of 10:20 is now, but 11:00 gives 60 and is not.
        if (usesStoreHours()) {
            Calendar storeTime = currentTime();
            Calendar prepTime = adjustForHours(storeTime);
            isNow = prepTime != null && DateTimeUtils.minutesBetween(storeTime, prepTime) == prepMinutes();
        }

        return isNow;
    }

    public boolean isLaterThanPrep() {
        boolean isLater = true;

        if (usesStoreHours()) {
            Calendar storeTime = currentTime();
            Calendar prepTime = adjustForHours(storeTime);
            isLater = prepTime != null && DateTimeUtils.minutesBetween(storeTime, prepTime) > 0;
        }

        return isLater;
    }

    public Calendar resolveTime() {
        // The scheduled Calendar is returned itself rather than a copy, so callers must not change
        // it. Computed times are clones.
        if (hasScheduled())
            return scheduled;

        Calendar base = nextAvailable();

        // When no open time is found, falls back to the clock plus prep minutes.
        if (base == null)
            base = earliestTime();

        return (Calendar) base.clone();
    }

    public boolean isAvailable() {
        return hasScheduled() || nextAvailable() != null;
    }

    private Calendar earliestTime() {
        return addPrepTime(currentTime());
    }

    private Calendar addPrepTime(Calendar time) {
        time = (Calendar) time.clone();
        time.add(Calendar.MINUTE, prepMinutes());
        return time;
    }

    private boolean usesStoreHours() {
        return currentStore() != null && currentStore().getStore().hasMenuHours();
    }

    private Calendar nextAvailable() {
        return adjustForHours(currentTime());
    }

    private Calendar adjustForHours(Calendar time) {
        time = addPrepTime(time);

        return usesStoreHours() ? currentStore().getHours().nextOpenTime(time, session, currentStore()) : time;
    }

    public StoreHours.HoursWindow pickSlot() {
        StoreHours.HoursWindow window = null;

        if (usesStoreHours()) {
            Calendar start = nextAvailable();

            if (start != null)
                window = currentStore().getHours().mergedWindow(start, prepMinutes());
        }

        return window;
    }

    public Calendar getScheduledTime() {
        return hasScheduled() ? scheduled : null;
    }

    public Calendar getEffectiveTime() {
        return offsetTime();
    }

    public int minutesUntil() {
        // An ASAP order reports its prep minutes directly. Any other order counts the minutes from
        // the clock to the resolved time.
        return !hasScheduled() && isPrepTimeNow() ? prepMinutes() : DateTimeUtils.minutesBetween(currentTime(), resolveTime());
    }

    private boolean hasPresetMinutes() {
        return presetMinutes != -1;
    }

    private int minutesOffset() {
        // Without preset minutes this reads the store's offset, so it needs a current store.
        return hasPresetMinutes() ? presetMinutes : currentStore().getTimeOffset();
    }

    private boolean hasOffset() {
        return minutesOffset() > 0;
    }

    private Calendar offsetTime() {
        Calendar offsetTime = (Calendar) resolveTime().clone();

        // With a 15-minute offset and a resolved time of 12:00, this gives 12:15, the end of the
        // window that timeLabel shows.
        if (hasOffset())
            offsetTime.add(Calendar.MINUTE, minutesOffset());

        return offsetTime;
    }

    @Override
    public Object clone() {
        // The copy keeps the same scheduled Calendar object or store, but drops any preset
        // minutes.
        return hasScheduled() ?
                new OrderTiming(scheduled) :
                store != null ? new OrderTiming(store) : new OrderTiming();
    }

    @Override
    public boolean equals(Object obj) {
        boolean equals = false;

        if (obj != null)
            if (obj == this)
                equals = true;
            else if (obj instanceof OrderTiming) {
                OrderTiming other = (OrderTiming) obj;

                // Two scheduled timings match on hour and minute only. Two unscheduled ones match
                // on minutes until ready. A scheduled timing and an unscheduled one never match.
                if (other.hasScheduled() && hasScheduled())
                    equals = DateTimeUtils.isSameHourMinute(other.resolveTime(), resolveTime());
                else if (!other.hasScheduled() && !hasScheduled())
                    equals = other.minutesUntil() == minutesUntil();
            }

        return equals;
    }
}
