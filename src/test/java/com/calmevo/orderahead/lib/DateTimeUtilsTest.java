/*
 * Checks DateTimeUtils on calendars built by at, which clears every field first, so no seconds or
 * milliseconds from the current time leak into results. Covers minute-of-day arithmetic, weekday
 * distances, day and minute differences, range formatting with shared AM/PM markers, parsing of
 * server timestamps and same-day comparisons. Months use Calendar's zero-based constants.
 */
package com.calmevo.orderahead.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Calendar;

import org.junit.Test;

public class DateTimeUtilsTest {

    private static Calendar at(int year, int month, int day, int hour, int minute) {
        Calendar c = Calendar.getInstance();
        // clear() zeroes the milliseconds, which set() does not touch, so two calls with equal
        // arguments give equal calendars.
        c.clear();
        c.set(year, month, day, hour, minute, 0);
        return c;
    }

    @Test
    public void minutesOfDayCountsFromMidnight() {
        // 9:30 is 570 minutes after midnight.
        assertEquals(9 * 60 + 30, DateTimeUtils.minutesOfDay(at(2024, Calendar.MARCH, 4, 9, 30)));
    }

    @Test
    public void daysSinceWeekdayWrapsIntoAWeek() {
        assertEquals(2, DateTimeUtils.daysUntilWeekday(Calendar.MONDAY, Calendar.WEDNESDAY));
        // Wednesday to Monday wraps around the week: 7 - 2 = 5 days.
        assertEquals(5, DateTimeUtils.daysUntilWeekday(Calendar.WEDNESDAY, Calendar.MONDAY));
        // The same weekday gives 0, not 7.
        assertEquals(0, DateTimeUtils.daysUntilWeekday(Calendar.FRIDAY, Calendar.FRIDAY));
    }

    @Test
    public void minutesUntilDayOfWeekAddsWholeDaysToTheTimeOfDay() {
        // 2024-03-06 is a Wednesday; Monday's day started two days earlier.
        Calendar wednesday = at(2024, Calendar.MARCH, 6, 1, 0);
        // Two whole days are 2880 minutes, plus 60 for the 1:00 time of day, giving 2940.
        assertEquals(2 * 1440 + 60, DateTimeUtils.minutesUntilDayOfWeek(wednesday, Calendar.MONDAY));
    }

    @Test
    public void daysBetweenIgnoresTimeOfDayAndKeepsArguments() {
        Calendar start = at(2024, Calendar.MARCH, 4, 23, 50);
        Calendar end = at(2024, Calendar.MARCH, 6, 0, 10);
        // 23:50 on the 4th to 0:10 on the 6th spans only 24 hours 20 minutes, yet the dates differ
        // by 2, and that is the count returned.
        assertEquals(2, DateTimeUtils.daysBetween(start, end));
        // The start keeps its 23 o'clock hour, so daysBetween does not strip the time from its
        // arguments in place.
        assertEquals(23, start.get(Calendar.HOUR_OF_DAY));
    }

    @Test
    public void minutesBetweenTruncates() {
        Calendar start = at(2024, Calendar.MARCH, 4, 10, 0);
        Calendar end = (Calendar) start.clone();
        end.add(Calendar.SECOND, 119);
        // 119 seconds is cut to 1 minute, not rounded to 2.
        assertEquals(1, DateTimeUtils.minutesBetween(start, end));
    }

    @Test
    public void setMinutesOfDayRollsPastMidnightIntoTheNextDay() {
        Calendar c = at(2024, Calendar.MARCH, 4, 8, 0);
        // 1470 minutes is a full day plus 30, so the date moves from the 4th to the 5th at 0:30.
        DateTimeUtils.setMinutesOfDay(c, 1440 + 30);
        assertEquals(5, c.get(Calendar.DAY_OF_MONTH));
        assertEquals(30, c.get(Calendar.MINUTE));
    }

    @Test
    public void timeRangeShowsASharedAmPmMarkerOnce() {
        Calendar start = at(2024, Calendar.MARCH, 4, 9, 0);
        // Both ends in the morning share one "AM"; across noon each end keeps its own marker.
        assertEquals("9:00 - 10:30 AM", DateTimeUtils.formatTimeRange(start, at(2024, Calendar.MARCH, 4, 10, 30)));
        assertEquals("11:30 AM - 12:15 PM", DateTimeUtils.formatTimeRange(at(2024, Calendar.MARCH, 4, 11, 30),
                at(2024, Calendar.MARCH, 4, 12, 15)));
        // A null end gives the start alone, with its marker.
        assertEquals("9:00 AM", DateTimeUtils.formatTimeRange(start, null));
    }

    @Test
    public void compactWindowKeepsTheStartMarkerWhenInnerTimeIsHidden() {
        Calendar start = at(2024, Calendar.MARCH, 4, 9, 0);
        assertEquals("9:00 - 9:20 AM", DateTimeUtils.formatWindow(start, 20));
        // formatWindowCompact with false prints both markers, though the whole window is in the
        // morning.
        assertEquals("9:00 AM - 9:20 AM", DateTimeUtils.formatWindowCompact(start, 20, false));
    }

    @Test
    public void parsesServerTimestampsAndKeepsNowOnBadInput() {
        Calendar parsed = DateTimeUtils.parseIsoDateTime("2024-03-04T09:30:00+0000");
        // The +0000 offset fixes the instant in UTC, so the result does not depend on the default
        // time zone.
        assertEquals(1709544600000L, parsed.getTimeInMillis());
        long before = System.currentTimeMillis();
        Calendar bad = DateTimeUtils.parseDateTime("not a date", "yyyy-MM-dd");
        // An unparsable string yields the current time, so the result can be no earlier than the
        // time read just before the call.
        assertTrue(bad.getTimeInMillis() >= before);
    }

    @Test
    public void sameDayAndSameHourMinuteCompareOnlyTheirFields() {
        assertTrue(DateTimeUtils.isSameDay(at(2024, Calendar.MARCH, 4, 1, 0), at(2024, Calendar.MARCH, 4, 23, 0)));
        // Different dates with the same 9:05 still match, since only hour and minute are compared.
        assertTrue(DateTimeUtils.isSameHourMinute(at(2024, Calendar.MARCH, 4, 9, 5), at(2023, Calendar.JULY, 1, 9, 5)));
    }
}
