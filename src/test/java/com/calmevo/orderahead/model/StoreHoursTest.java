/*
 * Checks how StoreHours, built from a JSON array of day windows, decides whether a time falls
 * inside opening hours once a number of preparation minutes is added. Times come from at(), which
 * pins the weekday and the minute. isOpen and findWindow both take that time together with a lead
 * time in minutes.
 */
package com.calmevo.orderahead.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import java.util.Calendar;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Opening windows: a store open Monday 10:00-20:00 (minutes 600-1200).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, sdk = 35)
public class StoreHoursTest {

    /**
     * Moves a Calendar to the given weekday within the current week at that time. Seconds and
     * milliseconds are cleared so that boundary minutes compare exactly.
     */
    private static Calendar at(int dayOfWeek, int hour, int minute) {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.DAY_OF_WEEK, dayOfWeek);
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, minute);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar;
    }

    private static StoreHours hours(String windows) throws Exception {
        return new StoreHours(new JSONArray(windows));
    }

    /**
     * time_open and time_close are minutes after midnight: 600 is 10:00 and 1200 is 20:00.
     */
    private static final String MONDAY = "[{\"id\":1,\"day_name_short\":\"Mon\",\"time_open\":600,\"time_close\":1200}]";

    @Test
    public void openOnlyInsideTheWindowOfThatDay() throws Exception {
        StoreHours monday = hours(MONDAY);
        assertTrue(monday.isOpen(at(Calendar.MONDAY, 12, 0), 0));
        // 20:00 itself counts as open, so the closing minute is inclusive; 9:59 and 20:01, just
        // outside, are closed.
        assertTrue(monday.isOpen(at(Calendar.MONDAY, 20, 0), 0));
        assertFalse(monday.isOpen(at(Calendar.MONDAY, 9, 59), 0));
        assertFalse(monday.isOpen(at(Calendar.MONDAY, 20, 1), 0));
        assertFalse(monday.isOpen(at(Calendar.TUESDAY, 12, 0), 0));
    }

    @Test
    public void prepMinutesDelayTheFirstReadyTime() throws Exception {
        StoreHours monday = hours(MONDAY);
        // With 20 prep minutes the earliest open time is 600 + 20 = 620, which is 10:20. So 10:10
        // is refused and 10:20 is accepted.
        assertFalse(monday.isOpen(at(Calendar.MONDAY, 10, 10), 20));
        assertTrue(monday.isOpen(at(Calendar.MONDAY, 10, 20), 20));
    }

    @Test
    public void kitchenOpeningCountsFromTheKitchenTime() throws Exception {
        StoreHours monday = hours("[{\"id\":1,\"day_name_short\":\"Mon\",\"time_open\":600,\"time_close\":1200,"
                + "\"kitchen_open_at\":630}]");
        // Kitchen opens 10:30, so with 20 prep minutes the first ready time is 10:50.
        assertFalse(monday.isOpen(at(Calendar.MONDAY, 10, 40), 20));
        assertTrue(monday.isOpen(at(Calendar.MONDAY, 10, 50), 20));
    }

    @Test
    public void dayNamesMayBeCalendarNumbers() throws Exception {
        // "2" equals Calendar.MONDAY, so a numeric day name matches the same day as "Mon".
        StoreHours monday = hours("[{\"id\":1,\"day_name_short\":\"2\",\"time_open\":600,\"time_close\":1200}]");
        assertTrue(monday.isOpen(at(Calendar.MONDAY, 12, 0), 0));
    }

    @Test
    public void windowLookupShiftsByTheLeadTime() throws Exception {
        StoreHours monday = hours(MONDAY);
        // 9:50 plus 20 lead minutes is 10:10, inside the 600-1200 window, so that window is
        // returned.
        StoreHours.HoursWindow window = monday.findWindow(at(Calendar.MONDAY, 9, 50), 20);
        assertEquals(600, window.getTimeOpen());
        assertEquals(1200, window.getTimeClose());
        // 20:30 plus 20 is 20:50, past minute 1200, so no window is found.
        assertNull(monday.findWindow(at(Calendar.MONDAY, 20, 30), 20));
    }
}
