/*
 * Builds a weekly schedule of opening windows from JSON, with times as minutes after midnight, and
 * answers which window covers a given moment, lead time or pickup slot. Two schedules are built:
 * regular hours, which are sorted and merged when adjacent, and override hours, which are only
 * sorted. The constructor then copies later kitchen-open times from the override windows into the
 * regular windows. Nearly every query goes to the regular schedule; windowsAt and mergedWindow
 * also consult override windows. A dated custom day always takes precedence over its weekday when
 * a calendar is looked up.
 */
package com.calmevo.orderahead.model;

import com.calmevo.orderahead.lib.DateTimeUtils;
import com.calmevo.orderahead.lib.JsonUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StoreHours {
    /**
     * Built with merging on, and changed in place by applyOverrides, so its kitchen-open times
     * already reflect overrides when queries run.
     */
    private WeekSchedule regularHours;
    /**
     * Never merged; only read when listing override windows and during applyOverrides.
     */
    private WeekSchedule overrideHours;

    public StoreHours(JSONArray hourDefinitions) {
        // With an empty override array, applyOverrides finds nothing and regular hours stay as
        // given.
        this(hourDefinitions, new JSONArray());
    }

    public StoreHours(JSONArray hourDefinitions, JSONArray overrideDefinitions) {
        regularHours = new WeekSchedule(hourDefinitions, true);
        overrideHours = new WeekSchedule(overrideDefinitions, false);
        // Must run after both schedules exist; it raises kitchen_open_at on regular windows, which
        // moves earliestOpen for every later query.
        regularHours.applyOverrides(overrideHours);
    }

    public boolean isOpen(Calendar calendar, int minutesToFulfill) {
        return regularHours.isOpen(calendar, minutesToFulfill);
    }

    // make sure we can fulfill an order at open, or after
    public HoursWindow findWindow(Calendar calendar, int minutesToCheck) {
        // The lead is applied twice: the clock is moved forward by it, and it is added to each
        // window's effective open. For example, 9:00 with 30 minutes looks for windows closing at
        // or after 9:30.
        return windowAfter(calendar, minutesToCheck, false);
    }

    public HoursWindow windowAfter(Calendar calendar, int minutesToCheck, boolean applyToNextDay) {
        // The shifted time can cross midnight, in which case the day is looked up for the
        // following date.
        calendar = plusMinutes(calendar, minutesToCheck);
        return windowAt(calendar, minutesToCheck, applyToNextDay);
    }

    public HoursWindow windowAt(Calendar calendar, int minutesToCheck, boolean applyToNextDay) {
        // Returns the first window of that day, in open order, that closes at or after the
        // calendar's minute and still closes after earliestOpen; null when none qualifies.
        return regularHours.windowAt(calendar, minutesToCheck, applyToNextDay);
    }

    public HoursWindow windowOrDefault(Calendar calendar, int minutesToCheck, boolean applyToNextDay) {
        HoursWindow newWindow = windowAt(calendar, minutesToCheck, applyToNextDay);
        if (newWindow == null) {
            // A time past the last close still gets the day's final window, so this is null only
            // when the day has no windows.
            newWindow = regularHours.closingWindow(calendar, applyToNextDay);
        }
        return newWindow;
    }

    private Calendar plusMinutes(Calendar calendar, int minutesToCheck) {
        // Works on a clone so the caller's calendar is not moved.
        Calendar retval = (Calendar) calendar.clone();
        retval.add(Calendar.MINUTE, minutesToCheck);
        return retval;
    }

    public List<HoursWindow> windowsAt(Calendar calendar, int minutesToCheck) {
        // Picks the regular window first, then lists override windows that contain a reference
        // minute. For window 660–1260 with time 600 and lead 30: 600 is before earliestOpen 690,
        // but the window closes after 600, so the window's open calendar is used.
        HoursWindow selectedWindow = windowOrDefault(calendar, minutesToCheck, false);
        int minutesOfDay = DateTimeUtils.minutesOfDay(calendar);

        if (selectedWindow == null) {
            return new ArrayList<>();
        } else if (selectedWindow.between(minutesOfDay, minutesToCheck)) {
            return overrideHours.availableWindows(calendar);
        } else if (selectedWindow.closesAfter(minutesOfDay)) {
            return overrideHours.availableWindows(selectedWindow.getOpenCalendar());
        } else {
            // The time is past this window's close, so overrides are checked at the close.
            return overrideHours.availableWindows(selectedWindow.getCloseCalendar());
        }
    }

    public HoursWindow mergedWindow(Calendar calendar, int minutesToCheck) {
        // Still consulting windowOrDefault, this list also holds override windows around the
        // selected regular window.
        List<HoursWindow> edges = windowsAt(calendar, minutesToCheck);
        // The regular window is appended last so the merge starts from the first override window;
        // with no overrides and no regular window the list stays empty and the result is null.
        HoursWindow regularWindow = windowOrDefault(calendar, minutesToCheck, false);
        if (regularWindow != null) {
            edges.add(regularWindow);
        }
        // The first entry is copied and the rest only read, so no stored window is changed. The
        // result narrows to the latest open, the earliest close and the latest kitchen open.
        return HoursWindow.mergeWindows(edges);
    }

    public Calendar nextOpenTime(Calendar cal, Bag bag, StoreMenu menu) {
        return regularHours.nextOpenTime(cal, bag, menu);
    }

    public DaySchedule dayOf(Calendar calendar) {
        return regularHours.dayFor(calendar);
    }

    public DaySchedule[] getDays() {
        // Returns the internal array, so changes to it change this schedule.
        return regularHours.days;
    }

    public boolean hasSlot(Calendar start, Calendar end, int interval) {
        return regularHours.hasSlot(start, end , interval);
    }

    public boolean hasWindows(Calendar calendar) {
        return regularHours.hasWindows(calendar);
    }

    public boolean hasSlotWithin(Calendar start, Calendar end, int slotLengthMinutes, int minutesToFulfill) {
        return regularHours.hasSlotWithin(start, end, slotLengthMinutes, minutesToFulfill);
    }

    public boolean hasSlotFor(Calendar start, Calendar end, int slotLengthMinutes) {
        return regularHours.hasSlotFor(start, end, slotLengthMinutes);
    }

    /**
     * Wraps one JSON window definition; setters write back into that same object, so every list
     * holding this instance sees the change. Sorting uses the open minute; hashing uses the id.
     */
    public static class HoursWindow implements Comparable {
        private JSONObject json;

        public HoursWindow(JSONObject json) {
            this.json = json;
        }

        private HoursWindow(HoursWindow original) {
            try {
                // Deep copy through a string round trip; if parsing fails the copy is an empty
                // object whose getters return 0 and "".
                json = new JSONObject(original.json.toString());
            } catch (JSONException ex) {
                json = new JSONObject();
            }
        }

        public HoursWindow copy() {
            return new HoursWindow(this);
        }

        public static HoursWindow mergeWindows(List<HoursWindow> edges) {
            HoursWindow selectedWindow = null;
            // An empty list yields null. For example, 600–1200 followed by 660–1260 gives
            // 660–1200.
            for (HoursWindow window : edges) {
                if (selectedWindow == null) {
                    selectedWindow = new HoursWindow(window);
                } else {
                    selectedWindow.extendWith(window);
                }
            }
            return selectedWindow;
        }

        @Override
        public int hashCode() {
            return getId().hashCode();
        }

        @Override
        public int compareTo(Object other) {
            // Throws ClassCastException for anything that is not an HoursWindow.
            return compareByOpen((HoursWindow) other);
        }

        @Override
        public Object clone() throws CloneNotSupportedException {
            return copy();
        }

        // openAt time for window today (e.g., 30)
        public int getTimeOpen() {
            return json.optInt("time_open");
        }

        public int getTimeClose() {
            return json.optInt("time_close");
        }

        private int lastMinuteOf(int hour) {
            // Hour 14 gives 899, the last minute of that hour; firstMinuteOf gives 840.
            return hour * 60 + 59;
        }

        private int firstMinuteOf(int hour) {
            return hour * 60;
        }

        private boolean closesAfter(int minutesOfDay) {
            // Inclusive, so a window closing exactly at the minute still counts.
            return getTimeClose() >= minutesOfDay;
        }

        // Calendar Minutes for open today
        public Calendar getOpenCalendar() {
            return DateTimeUtils.createDayAndTime(getTimeOpen(), getWeekday().calendarDay);
        }

        // Calendar Minutes for close today
        public Calendar getCloseCalendar() {
            return DateTimeUtils.createDayAndTime(getTimeClose(), getWeekday().calendarDay);
        }

        // Calendar for the earliest open time given the fulfillment minutes
        public Calendar calendarAt(int fulfillMinutes) {
            // Example: open 660, kitchen 630, fulfill 45 gives max(675, 660) = 675, so 11:15 on
            // the window's weekday.
            return DateTimeUtils.createDayAndTime(earliestOpen(fulfillMinutes), getWeekday().calendarDay);
        }

        public int compareByOpen(HoursWindow otherDay) {
            return getTimeOpen() - otherDay.getTimeOpen();
        }

        public void extendClose(HoursWindow otherDay) {
            extendCloseBy(otherDay, false);
        }

        public void extendCloseBy(HoursWindow otherDay, boolean addMidnight) {
            // With addMidnight, the other window's close is counted past this day's midnight: a
            // close of 120 becomes 1560, meaning 2:00 the next day.
            setTimeClose(otherDay.getTimeClose() + (addMidnight ? 24 * 60 : 0));
        }

        public String getMenuId() {
            return json.optString("menu_id");
        }

        // should be able to cover the orderLeadTime
        public boolean canFulfill(int hoursToFulfill) {
            // The argument is compared as a minute of the day with no lead added, and
            // windowsCovering passes minutes of the day here.
            return between(hoursToFulfill, 0);
        }

        // Before close and no earlier than open plus the lead time
        public boolean between(int minutesOfTheDay, int fulfillMinutes) {
            // Both ends are inclusive. Open 660, no kitchen, fulfill 30: earliest is 690, so 700
            // and 1260 pass and 680 fails.
            return minutesOfTheDay <= getTimeClose() && minutesOfTheDay >= earliestOpen(fulfillMinutes);
        }

        private int earliestOpen(int fulfillMinutes) {
            // The kitchen open plus the lead, but never earlier than time_open. Kitchen 600, open
            // 660, lead 30 gives max(630, 660) = 660.
            return Math.max(getEffectiveOpen() + fulfillMinutes, getTimeOpen());
        }

        public boolean closesAtMidnight() {
            // A close of 1440 with the next day opening at 0 is how a window running overnight is
            // detected.
            return getTimeClose() == 24 * 60;
        }

        public boolean opensAtMidnight() {
            return getTimeOpen() == 0;
        }

        public boolean isOpenAt(Calendar today) {
            return isOpenAtWithLead(today, 0);
        }

        public boolean isOpenAtWithLead(Calendar today, int leadMinutes) {
            int minutesOfTheDay = DateTimeUtils.minutesUntilDayOfWeek(today, getWeekday().calendarDay);
            // The minute count is checked against the window with the lead applied.
            return between(minutesOfTheDay, leadMinutes);
        }

        // Minutes of the day & Before close and within the prep time
        public boolean isAvailable(int minutesOfTheDay, int fulfillTime) {
            // Unlike between, the minute may fall before the open; windowAt relies on this to find
            // a window that has not opened yet.
            return closesAfter(minutesOfTheDay) && withinLeadTime(fulfillTime);
        }

        private boolean withinLeadTime(int fulfillTime) {
            // False when the lead pushes the earliest open past the close: open 1200, close 1260
            // and lead 90 give 1290.
            return getTimeClose() - earliestOpen(fulfillTime) >= 0;
        }

        private int roundUp(int value, int interval) {
            // Rounds up to the next multiple: 683 on a 15-minute grid gives 690, while exact
            // multiples stay unchanged.
            return (int) (Math.ceil(value / (1.0 * interval)) * interval);
        }

        public boolean coversSlotWithWrap(int hour, int minutesToFulfill, int slotTime, int slotLengthMinutes) {
            // The caller passes Calendar.HOUR, a 12-hour value, so the same hour is also tried
            // twelve hours later: 2 also checks 14.
            return coversSlot(hour, minutesToFulfill, slotTime, slotLengthMinutes) || coversSlot((hour + 12) % 24, minutesToFulfill, slotTime, slotLengthMinutes);
        }

        public boolean coversTime(int minutesOfTheDay, int maxAllowed, int slotLengthMinutes) {
            // Also tries the minute shifted by twelve hours: 120 also checks 840.
            return inRange(minutesOfTheDay, maxAllowed, slotLengthMinutes) || inRange((minutesOfTheDay + (12 * 60)) % (24 * 60), maxAllowed, slotLengthMinutes);
        }

        public boolean inRange(int minutesOfDay, int minMinutes, int slotLengthMinutes) {
            // The minute must be at least minMinutes and inside the window, with slotLengthMinutes
            // used as the lead.
            return minutesOfDay >= minMinutes && between(minutesOfDay, slotLengthMinutes);
        }

        public boolean coversSlot(int hour, int minutesToFulfill, int slotTime, int slotLengthMinutes) {
            // Zero-length windows never cover a slot, and minutesToFulfill may not be later than
            // the hour's last minute.
            return !hasZeroLength() && minutesToFulfill <= lastMinuteOf(hour) && overlapsRange(firstMinuteOf(hour), lastMinuteOf(hour), slotTime, slotLengthMinutes);
        }

        public boolean overlapsRange(int firstHour, int lastHour, int minutesToFulfill, int slotLengthMinutes) {
            // The earliest open with the lead is snapped up to the slot grid. Only the two end
            // minutes of the range are tested against [earliestOpenSlot, close]. Open 660, lead
            // 20, slot 15 gives 690; range 660–719 passes because 719 falls inside.
            int earliestOpenSlot = roundUp(earliestOpen(minutesToFulfill), slotLengthMinutes);
            return (firstHour >= earliestOpenSlot && firstHour <= getTimeClose()) || (lastHour >= earliestOpenSlot && lastHour <= getTimeClose());
        }

        public boolean hasZeroLength() {
            return getTimeClose() == getTimeOpen();
        }

        private void extendWith(HoursWindow otherDay) {
            // Keeps the earlier close and the later open, so the result is where both windows
            // overlap.
            if (getTimeClose() > otherDay.getTimeClose()) {
                setTimeClose(otherDay.getTimeClose());
            }
            if (getTimeOpen() < otherDay.getTimeOpen()) {
                setTimeOpen(otherDay.getTimeOpen());
            }

            // Adopts the other window's kitchen open when this window has none or when the other's
            // is later.
            if (otherDay.hasKitchenOpen() && (!hasKitchenOpen() || hasKitchenOpen() && getKitchenOpen() < otherDay.getKitchenOpen())) {
                setKitchenOpen(otherDay.getKitchenOpen());
            }
        }

        public void setTimeOpen(int minutes) {
            putValue("time_open", minutes);
        }

        public void setTimeClose(int minutes) {
            putValue("time_close", minutes);
        }

        private void putValue(String key, int val) {
            // A failed put is swallowed and the old value stays.
            try {
                json.put(key, val);
            } catch (JSONException ex) {}
        }

        public boolean isAllDay() {
            // Only 0 to 1440 exactly counts as all day.
            return getTimeOpen() == 0 && getTimeClose() == 24 * 60;
        }

        public boolean isCustomDate() {
            return JsonUtils.hasValue(json, "custom_date");
        }

        public String getCustomDate() {
            return JsonUtils.getStringOrNull(json, "custom_date");
        }

        public String getDisplayName() {
            return json.optString("display_name");
        }

        public boolean hasDisplayName() {
            return json.has("display_name");
        }

        public int getEffectiveOpen() {
            // The kitchen open may be earlier than time_open; earliestOpen clamps it.
            return hasKitchenOpen() ? getKitchenOpen() : getTimeOpen();
        }

        public void setKitchenOpen(int val) {
            putValue("kitchen_open_at", val);
        }

        public int getKitchenOpen() {
            return json.optInt("kitchen_open_at");
        }

        public boolean hasKitchenOpen() {
            return JsonUtils.hasValue(json, "kitchen_open_at");
        }

        // hours (e.g., 2pm - 9pm)
        public String getHoursText() {
            // Passes the window length in minutes: 840–1260 gives 420.
            return DateTimeUtils.formatWindowCompact(getOpenCalendar(), getTimeClose() - getTimeOpen(), false);
        }

        public String getId() {
            return json.optString("id");
        }

        // all day or hours (e.g., Open 24 Hours)
        public String getLabel() {
            return isAllDay() ? "Open 24 Hours" : getHoursText();
        }

        public Weekday getWeekday() {
            // Looks up the three-letter day_name_short such as "Mon"; an unknown or missing name
            // returns null.
            return Weekday.fromName(json.optString("day_name_short"));
        }
    }

    /**
     * Holds one day's windows in open order. Dated days keep their parsed date, so neighbouring
     * days follow calendar dates; weekly days follow the weekday ring.
     */
    public static class DaySchedule {
        private List<HoursWindow> windows = new ArrayList<>();
        public Weekday weekday;
        private WeekSchedule owner;
        private Calendar date;

        public DaySchedule(Weekday weekday, WeekSchedule owner, String customDate) {
            this.weekday = weekday;
            this.owner = owner;
            if (customDate != null) {
                this.date = DateTimeUtils.parseDateTime(customDate, "yyyy-MM-dd");
            }
        }

        public DaySchedule(Weekday weekday, WeekSchedule owner) {
            this(weekday, owner, null);
        }

        public void addWindow(HoursWindow window) {
            // Zero-length windows are dropped on entry, so they never appear in any list.
            if (!window.hasZeroLength()) {
                windows.add(window);
            }
        }

        public boolean isCustom() {
            return date != null;
        }

        public boolean hasWindows() {
            return windows.size() > 0;
        }

        public HoursWindow closingWindow() {
            return selectWindow(false);
        }

        public HoursWindow selectWindow(boolean checkNext) {
            // With checkNext, the last entry of the carry list may be a copy whose close runs past
            // 1440.
            HoursWindow newWindow = null;
            if (hasWindows()) {
                List<HoursWindow> daysAndNext = checkNext ? getWindowsWithCarry() : getWindows();
                if (!daysAndNext.isEmpty()) {
                    newWindow = daysAndNext.get(daysAndNext.size() - 1);
                }
            }
            return newWindow;
        }

        public HoursWindow openingWindow() {
            // After sorting this is the earliest-opening window.
            return hasWindows() ? windows.get(0) : null;
        }

        public void sortWindows() {
            // Sorting must come before mergeAdjacent, which compares only neighbours.
            Collections.sort(windows);
        }

        public List<HoursWindow> getWindows() {
            return windows;
        }

        public void mergeAdjacent() {
            for (int i = 0; i < windows.size() - 1; i++) {
                // When one window closes exactly where the next opens, they are joined, and i--
                // rechecks the same index against its new neighbour. Windows 600–840, 840–1000 and
                // 1000–1200 collapse to 600–1200.
                if (windows.get(i).getTimeClose() == windows.get(i + 1).getTimeOpen()) {
                    windows.get(i).extendClose(windows.get(i + 1));
                    windows.remove(i + 1);
                    i--;
                }
            }

            // if we end up with empty days, e.g., 0 - 0 :) then remove it
            if (windows.size() == 1 && windows.get(0).getTimeClose() == windows.get(0).getTimeOpen()) {
                windows.clear();
            }
        }

        public List<HoursWindow> getWindowsWithCarry() {
            // Drops a first window that continues from yesterday's carry and stretches a last
            // window that runs into tomorrow. With today 1080–1440 and tomorrow 0–120, today's
            // last entry becomes 1080–1560.
            List<HoursWindow> arrayList = new ArrayList<>();
            DaySchedule nextDay = nextDay();
            boolean hasNext = spansMidnight(this, nextDay);
            List<HoursWindow> windows = getWindows();

            for (int i = 0; i < windows.size(); i++) {
                // A first window that opens at 0 and continues from the previous day is already
                // counted in that day's carry.
                if (!(i == 0 && spansMidnight(previousDay(), this))) {
                    // The last window is copied before being stretched, so the stored window keeps
                    // its 1440 close.
                    arrayList.add(hasNext && i == windows.size() - 1 ? windows.get(i).copy() : windows.get(i));
                }
            }

            if (hasNext) {
                arrayList.get(arrayList.size() - 1).extendCloseBy(nextDay.openingWindow(), true);
            }

            return arrayList;
        }

        private boolean spansMidnight(DaySchedule firstDay, DaySchedule nextDay) {
            boolean spansMidnight = false;

            if (firstDay.hasWindows() && nextDay.hasWindows()) {
                HoursWindow closeWindow = firstDay.closingWindow();
                HoursWindow openWindow = nextDay.openingWindow();
                // All-day windows are excluded, so consecutive 24-hour days are not treated as
                // overnight continuations.
                spansMidnight = !closeWindow.isAllDay() && !openWindow.isAllDay() && closeWindow.closesAtMidnight() && openWindow.opensAtMidnight();
            }

            return spansMidnight;
        }

        private DaySchedule previousDay() {
            if (date != null) {
                // Dated days step by calendar date through dayFor, which may land on another dated
                // day or on a weekday.
                Calendar checkDate = (Calendar) date.clone();
                checkDate.add(Calendar.DATE, -1);
                return this.owner.dayFor(checkDate);
            } else {
                // Weekly days step around the weekday ring.
                return this.owner.regularDay(weekday.previous());
            }
        }

        public DaySchedule nextDay() {
            if (date != null) {
                Calendar checkDate = (Calendar) date.clone();
                checkDate.add(Calendar.DATE, 1);
                return this.owner.dayFor(checkDate);
            } else {
                return this.owner.regularDay(weekday.next());
            }
        }

        public List<HoursWindow> windowsCovering(int minutesToFulfill) {
            List<HoursWindow> retval = new ArrayList<>();
            if (hasWindows()) {
                // Collects every window containing the given minute with no lead.
                for (HoursWindow window : getWindows()) {
                    if (window.canFulfill(minutesToFulfill)) {
                        retval.add(window);
                    }
                }
            }
            return retval;
        }

        public HoursWindow windowAt(Calendar calendar, int minutesToCheck, boolean applyToNextDay) {
            HoursWindow retval = null;

            // With applyToNextDay, the carry list is searched, so an overnight window matches late
            // minutes up to its extended close.
            for (HoursWindow window : applyToNextDay ? getWindowsWithCarry() : getWindows()) {
                if (window.isAvailable(DateTimeUtils.minutesOfDay(calendar), minutesToCheck)) {
                    retval = window;
                    break;
                }
            }

            return retval;
        }
    }

    /**
     * Inner class holding seven weekly days, indexed by dayIndex, plus dated days keyed by
     * "yyyy-MM-dd"; DaySchedule calls back into it to find neighbouring days.
     */
    private class WeekSchedule {
        private final DaySchedule[] days = new DaySchedule[7];
        private final Map<String, DaySchedule> dateDays = new HashMap<>();

        public WeekSchedule(JSONArray jsonHours, boolean merge) {
            //construct day schedules with their hours
            for (Weekday weekday : Weekday.values()) {
                // Every weekday gets a schedule first, so regularDay returns a non-null schedule
                // for any Weekday.
                days[weekday.dayIndex] = new DaySchedule(weekday, this);
            }

            for(int index = 0; index < jsonHours.length(); ++index) {
                HoursWindow window = new HoursWindow(jsonHours.optJSONObject(index));
                if (window.isCustomDate()) {
                    registerCustom(window);
                    // registerCustom creates the dated day the first time a date appears; later
                    // windows for that date join the same schedule.
                    dayForDate(window.getCustomDate()).addWindow(window);
                } else {
                    regularDay(window.getWeekday()).addWindow(window);
                }
            }

            // Weekly and dated days are sorted; only weekly days are merged.
            for (DaySchedule day : this.days) {
               day.sortWindows();
            }
            for (DaySchedule day : dateDays.values()) {
               day.sortWindows();
            }

            // Dated days are never merged.
            if (merge) {
                for (DaySchedule day : days) {
                    day.mergeAdjacent();
                }
            }
        }

        private List<HoursWindow> windowsOn(Calendar calendar) {
            return dayFor(calendar).getWindows();
        }

        public boolean hasSlot(Calendar start, Calendar end, int interval) {
            boolean retval = false;

            // When start and end fall on the same day, the earliest allowed minute is end's minute
            // of day; otherwise it is 0.
            int startTime = DateTimeUtils.isSameDay(start, end) ? DateTimeUtils.minutesOfDay(end) : 0;
            for (HoursWindow window : windowsOn(start)) {
                if (window.inRange(DateTimeUtils.minutesOfDay(start), startTime, interval)) {
                    retval = true;
                    break;
                }
            }

            return retval;
        }

        public boolean hasWindows(Calendar calendar) {
            return dayFor(calendar).getWindows().size() > 0;
        }

        // return true if any slot in the window is within minutesToFulfill of the customTime
        public boolean hasSlotWithin(Calendar start, Calendar end, int slotTime, int minutesFulfillment) {
            boolean retval = false;

            int startTime = DateTimeUtils.isSameDay(start, end) ? DateTimeUtils.minutesOfDay(end) : 0;

            for (HoursWindow window : windowsOn(start)) {
                // startTime becomes coversSlot's minutesToFulfill, slotTime becomes the lead added
                // to the open, and minutesFulfillment becomes the rounding step. From
                // StoreHours.hasSlotWithin this means slotLengthMinutes is the lead and
                // minutesToFulfill is the grid.
                if (window.coversSlotWithWrap(start.get(Calendar.HOUR), startTime, slotTime, minutesFulfillment)) {
                    retval = true;
                    break;
                }
            }

            return retval;
        }

        public boolean hasSlotFor(Calendar start, Calendar end, int minutesToCheck) {
            boolean retval = false;

            int startTime = DateTimeUtils.isSameDay(start, end) ? DateTimeUtils.minutesOfDay(end) : 0;
            for (HoursWindow window : windowsOn(start)) {
                if (window.coversTime(DateTimeUtils.minutesOfDay(start), startTime, minutesToCheck)) {
                    retval = true;
                    break;
                }
            }

            return retval;
        }

        public boolean isOpen(Calendar time, int minutesToFulfill) {
            boolean retval = false;

            for (HoursWindow window : windowsOn(time)) {
                if (window.between(DateTimeUtils.minutesOfDay(time), minutesToFulfill)) {
                    retval = true;
                    break;
                }
            }

            return retval;
        }

        public Calendar nextOpenTime(Calendar leadTime, Bag bag, StoreMenu menu) {
            // Delay from the menu for this bag, used only to choose the window.
            int fulfillmentDelay = menu.getMinutesFor(true, bag);

            HoursWindow edge = windowAt(leadTime, fulfillmentDelay, false);
            Calendar retval = null;

            // Null when the day has no window still available at this time.
            if (edge != null) {
                // Returns the caller's own Calendar instance, not a copy.
                retval = leadTime;

                if (!edge.isOpenAtWithLead(leadTime, bag.getMenuMinutes(true))) {
                    // When not yet open with the lead, the result is the window's earliest open
                    // using the bag's other minute figure, plus the menu's lead minutes.
                    retval = edge.calendarAt(bag.getMenuMinutes(false));
                    retval.add(Calendar.MINUTE, menu.getLeadMinutes());
                }
            }

            return retval;
        }

        public List<HoursWindow> availableWindows(Calendar calendar) {
            // Windows on that date that contain the calendar's own minute.
            return dayFor(calendar).windowsCovering(DateTimeUtils.minutesOfDay(calendar));
        }

        public List<HoursWindow> windowsOnDay(Weekday weekday, int minutesToFulfill) {
            return regularDay(weekday).windowsCovering(minutesToFulfill);
        }

        public HoursWindow windowAt(Calendar calendar, int minutesToCheck, boolean applyToNextDay) {
            return dayFor(calendar).windowAt(calendar, minutesToCheck, applyToNextDay);
        }

        public HoursWindow closingWindow(Calendar calendar, boolean applyToNextDay) {
            return dayFor(calendar).selectWindow(applyToNextDay);
        }

        public DaySchedule dayFor(Calendar cal) {
            DaySchedule retval = null;

            // Dated days are checked first by formatted date; otherwise the weekday comes from
            // DAY_OF_WEEK, which uses the same 1–7 numbering as calendarDay.
            if (dateDays.size() > 0) {
                String date = DateTimeUtils.formatCalendar(cal, "yyyy-MM-dd");
                if (dateDays.containsKey(date)) retval = dayForDate(date);
            }

            if (retval == null) retval = regularDay(Weekday.fromCalendarDay(cal.get(Calendar.DAY_OF_WEEK)));

            return retval;
        }

        private DaySchedule dayForDate(String key) {
            return dateDays.get(key);
        }

        public DaySchedule regularDay(Weekday day) {
            return days[day.dayIndex];
        }

        public void applyOverrides(WeekSchedule overrideHours) {
            // Only weekly override windows are consulted, because windowsOnDay reads regularDay.
            // Regular 660–1260 with no kitchen time, against override 600–900 with kitchen 690,
            // takes 690, so its earliestOpen with no lead becomes 690.
            for (DaySchedule day : days) {
                for (HoursWindow regularWindow : day.getWindows()) {
                    //find any windows in override list which could possibly match our window time (which means it must be on the same day)
                    for (HoursWindow overrideWindow : overrideHours.windowsOnDay(regularWindow.getWeekday(), regularWindow.getTimeOpen())) {
                        if (overrideWindow.hasKitchenOpen()) {
                            int newOpen = overrideWindow.getKitchenOpen();
                            if (!regularWindow.hasKitchenOpen() || (newOpen > regularWindow.getKitchenOpen())) {
                                regularWindow.setKitchenOpen(newOpen);
                            }
                        }
                    }
                }
            }
        }

        public void registerCustom(HoursWindow window) {
            // Later windows for an already registered date reuse the existing day.
            if (window.isCustomDate() && !dateDays.containsKey(window.getCustomDate())) {
                dateDays.put(window.getCustomDate(), new DaySchedule(window.getWeekday(), this, window.getCustomDate()));
            }
        }
    }

    /**
     * dayIndex runs 0–6 from Sunday; calendarDay matches Calendar.DAY_OF_WEEK, where Sunday is 1.
     */
    public enum Weekday {
        SUNDAY(0, 1, "Sunday"),
        MONDAY(1, 2, "Monday"),
        TUESDAY(2, 3, "Tuesday"),
        WEDNESDAY(3, 4, "Wednesday"),
        THURSDAY(4, 5, "Thursday"),
        FRIDAY(5, 6, "Friday"),
        SATURDAY(6, 7, "Saturday");

        private static final Map<String, Weekday> byKey = new HashMap<>();

        static {
            for (Weekday day : values()) {
                // One map serves both lookups: digit strings for calendar days and three-letter
                // names, which cannot collide.
                byKey.put(String.valueOf(day.calendarDay), day);
                byKey.put(day.shortName, day);
            }
        }


        public final String shortName;
        public final String fullName;
        public final int calendarDay;
        public final int dayIndex;

        Weekday(int dayIndex, int calendarDay, String fullName) {
            this.dayIndex = dayIndex;
            this.calendarDay = calendarDay;
            this.fullName = fullName;
            this.shortName = fullName.substring(0, 3);
        }

        private Weekday next() {
            // Wraps Saturday (6) to Sunday (0).
            return Weekday.fromIndex((dayIndex + 1) % 7);
        }

        private Weekday previous() {
            // Adding 6 rather than subtracting 1 keeps the index non-negative: Sunday (0) gives 6.
            return Weekday.fromIndex((dayIndex + 6) % 7);
        }

        public static Weekday fromIndex(int index) {
            return Weekday.fromCalendarDay(index + 1);
        }

        public static Weekday fromCalendarDay(int calendarDay) {
            // Values outside 1–7 return null.
            return byKey.get(String.valueOf(calendarDay));
        }

        public static Weekday fromName(String name) {
            return byKey.get(name);
        }
    }
}
