/*
 * Checks the AppUtils formatting and parsing helpers and StateAbbreviations: prices in cents,
 * durations in minutes, loose booleans, check codes, state names and digit-wise joining of ints.
 */
package com.calmevo.orderahead.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class AppUtilsTest {

    @Test
    public void pricesDropZeroCents() {
        // formatPrice drops the cents for a whole dollar amount, while formatDollars always shows
        // two decimals: 5 cents gives "$0.05".
        assertEquals("$5", AppUtils.formatPrice(500));
        assertEquals("$5.50", AppUtils.formatPrice(550));
        assertEquals("$0.05", AppUtils.formatDollars(5));
    }

    @Test
    public void minutesReadAsHoursAndMinutes() {
        assertEquals("2 hours 5 minutes", AppUtils.formatMinutes(125));
        assertEquals("1 hour", AppUtils.formatMinutes(60));
        // Zero minutes gives an empty string, not "0 minutes".
        assertEquals("", AppUtils.formatMinutes(0));
        // The second argument is added to the first to form the range: 10 to 10 + 5 minutes.
        assertEquals("10 - 15 minutes", AppUtils.formatDuration(10, 5));
    }

    @Test
    public void booleansAreReadFromTheFirstCharacter() {
        assertTrue(AppUtils.parseBoolean("Yes"));
        assertTrue(AppUtils.parseBoolean("1"));
        assertFalse(AppUtils.parseBoolean("false"));
        // null reads as false without throwing.
        assertFalse(AppUtils.parseBoolean(null));
    }

    @Test
    public void checkCodesDecodeWithOrWithoutAValidPrefix() {
        assertEquals(629, AppUtils.parseCheckCode("zz9"));
        // "zz9" is 46629 in base 36, 46629 % 26 = 11 -> 'l'; the number may be at most 15.
        assertEquals(629, AppUtils.parseCheckCode("3lzz9"));
        // A wrong letter keeps the prefix, so the whole code is decoded.
        assertEquals(20355, AppUtils.parseCheckCode("3azz9"));
    }

    @Test
    public void stateNamesBecomeTwoLetterCodes() {
        assertEquals("DC", StateAbbreviations.toStateCode("District of Columbia"));
        // A two-letter input comes back unchanged, keeping its lower case.
        assertEquals("tx", StateAbbreviations.toStateCode("tx"));
        assertEquals("", StateAbbreviations.toStateCode(null));
        // An unknown name falls back to "CA", while null gives an empty string.
        assertEquals("CA", StateAbbreviations.toStateCode("Atlantis"));
    }

    @Test
    public void concatenatesIntegersDigitWise() {
        // 12 and 3 are joined as digits into 123, not added into 15.
        assertEquals(123, AppUtils.concatInts(12, 3));
    }
}
