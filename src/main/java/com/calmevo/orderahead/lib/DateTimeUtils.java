/*
 * Static helpers that measure, set, compare, parse and format times held in java.util.Calendar
 * objects, giving time of day as minutes since midnight. Several setters change the Calendar
 * passed in and return that same object, so callers that need the original must clone first, as
 * daysBetween and formatWindowCompact do. Parsing and formatting use SimpleDateFormat with the US
 * locale. The range formatters print the AM/PM marker once when both ends share it.
 */
package com.calmevo.orderahead.lib;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class DateTimeUtils {

	public static int minutesOfDay(Calendar c) {
		// Example: 14:30 gives 30 + 14 * 60 = 870.
		return c.get(Calendar.MINUTE) + (c.get(Calendar.HOUR_OF_DAY) * 60);
	}

	public static int minutesUntilDayOfWeek(Calendar from, int targetDayOfWeek) {
		int currentDayOfWeek = from.get(Calendar.DAY_OF_WEEK);
		int minuteTime = minutesOfDay(from);
		int daysUntil = daysUntilWeekday(targetDayOfWeek, currentDayOfWeek);
		// 1440 is minutes per day; for 2 days at 9:00 this gives 540 + 2880 = 3420.
		return minuteTime + (daysUntil * 1440);
	}

	public static int daysUntilWeekday(int targetDayOfWeek, int currentDayOfWeek) {
		// Subtracts target from current and adds 7 when negative, giving 0 to 6 for Calendar day
		// values 1 to 7; for current Monday (2) and target Friday (6), 2 - 6 = -4, so the result
		// is 3.
		int diff = currentDayOfWeek - targetDayOfWeek;
		return (diff < 0) ? diff + 7 : diff;
	}

	public static int daysBetween(Calendar start, Calendar end) {
		// Both ends are cloned because startOfDay changes its argument; rounding the gap between
		// midnights absorbs the 23- or 25-hour days of daylight-saving changes.
		return (int) Math.round((startOfDay((Calendar) end.clone()).getTimeInMillis() - startOfDay((Calendar) start.clone())
				.getTimeInMillis()) / 86400000.0);
	}

	public static int minutesBetween(Calendar start, Calendar end) {
		// The cast truncates toward zero, so a 119-second gap gives 1 and an end before start
		// gives a negative count.
		return (int) ((end.getTimeInMillis() - start.getTimeInMillis()) / 60000.0);
	}

	public static void setMinutesOfDay(Calendar c, int timeMinutes) {
		// For 870 minutes this gives hour 14 and minute 30; 1440 or more gives hour 24 or higher,
		// which a lenient Calendar carries into the next day.
		int hour = (int) Math.floor(timeMinutes / 60.0);
		int minutes = timeMinutes % 60;
		c.set(Calendar.HOUR_OF_DAY, hour);
		c.set(Calendar.MINUTE, minutes);
	}

	public static boolean isSameDay(Calendar when1, Calendar when2) {
		// Each Calendar reports fields in its own time zone, so both should share a zone for this
		// to compare the same calendar day.
		return when1.get(Calendar.YEAR) == when2.get(Calendar.YEAR)
				&& when1.get(Calendar.DAY_OF_YEAR) == when2.get(Calendar.DAY_OF_YEAR);
	}

	public static boolean isToday(Calendar when) {
		Calendar current = Calendar.getInstance();
		return isSameDay(when, current);
	}
	
	public static boolean isTomorrow(Calendar when) {
		Calendar tomorrow = Calendar.getInstance();
		tomorrow.add(Calendar.DAY_OF_YEAR, 1);
		return isSameDay(when, tomorrow);
	}

	/**
	 * Changes and returns the given Calendar; callers pass a clone.
	 */
	private static Calendar startOfDay(Calendar when) {
		return withTimeOfDay(when, 0, 0);
	}
	
	public static Calendar withTimeOfDay(final Calendar calendar, int hour, int minute) {
		calendar.set(Calendar.HOUR_OF_DAY, hour);
		calendar.set(Calendar.MINUTE, minute);
		return clearSecondsAndMillis(calendar);
	}

	public static void setDayAndTime(Calendar outParam, int timeMinutes, int dayOfWeek) {
        setMinutesOfDay(outParam, timeMinutes);
        // DAY_OF_WEEK is set after the time, so the date moves within the Calendar's current week
        // and can land before today.
        outParam.set(Calendar.DAY_OF_WEEK, dayOfWeek);
        clearSecondsAndMillis(outParam);
	}
    public static Calendar createDayAndTime(int timeMinutes, int dayOfWeek) {
    	Calendar calendar = Calendar.getInstance();
    	setDayAndTime(calendar, timeMinutes, dayOfWeek);
    	return calendar;
    }

	
	public static Calendar createTimeOfDay(int timeMinutes) {
    	// Unlike createDayAndTime, this keeps the current seconds and milliseconds.
    	Calendar calendar = Calendar.getInstance();
    	setMinutesOfDay(calendar, timeMinutes);
    	return calendar;
	}

	public static String formatCalendar(Calendar calendar, String format) {
		Date time = calendar.getTime();
		SimpleDateFormat outFormat = new SimpleDateFormat(format, Locale.US);
		return outFormat.format(time);
	}

	public static Calendar parseIsoDateTime(String time) {
		// The Z pattern letter parses offsets such as +0000, not the colon form +00:00.
		final String OLD_FORMAT = "yyyy-MM-dd'T'HH:mm:ssZ";
		return parseDateTime(time, OLD_FORMAT);
	}

	public static Calendar parseDateTime(String time, String format) {
		Calendar calendar = Calendar.getInstance();
		DateFormat formatter = new SimpleDateFormat(format, Locale.US);
		try {
			calendar.setTime(formatter.parse(time));
		} catch (final ParseException e) {
			// unparseable input leaves the current time
		}
		return calendar;
	}

	public static boolean isSameHourMinute(Calendar date1, Calendar date2) {
		return date1.get(Calendar.MINUTE) == date2.get(Calendar.MINUTE)
				&& date1.get(Calendar.HOUR_OF_DAY) == date2.get(Calendar.HOUR_OF_DAY);
	}

	public static Calendar clearSecondsAndMillis(final Calendar calendar) {
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		return calendar;
	}

	public static String formatTimeRange(Calendar start, Calendar end) {
		// With no end, only the start is shown, such as "9:05 AM".
		if (end == null)
			return formatCalendar(start, "h:mm a");
		else {
			boolean sharedPm = start.get(Calendar.AM_PM) == end.get(Calendar.AM_PM);
			// If both ends share AM/PM, the marker appears once, as in "11:00 - 11:30 AM";
			// otherwise both carry it, as in "11:30 AM - 12:15 PM".
			String startFormatted = formatCalendar(start, sharedPm ? "h:mm" : "h:mm a");
			String endFormatted = formatCalendar(end, "h:mm a");
			return String.format("%s - %s", startFormatted, endFormatted);
		}
	}

	public static String formatWindow(final Calendar start, int minutes) {
		return formatWindowCompact(start, minutes, true);
	}

	/**
	 * When revealInnerTime is false, the marker stays on both ends even when they share it.
	 */
	public static String formatWindowCompact(final Calendar start, int minutes, boolean revealInnerTime) {
		// Works on a clone so that add does not move the caller's start; a start of 9:00 with 30
		// minutes gives "9:00 - 9:30 AM".
		Calendar end = (Calendar) start.clone();
		end.add(Calendar.MINUTE, minutes);
		boolean hideAmPm = start.get(Calendar.AM_PM) == end.get(Calendar.AM_PM);
		String startFmt = formatCalendar(start, hideAmPm && revealInnerTime ? "h:mm" : "h:mm a");
		String endFmt = formatCalendar(end, "h:mm a");
		return String.format("%s - %s", startFmt, endFmt);
	}
}
