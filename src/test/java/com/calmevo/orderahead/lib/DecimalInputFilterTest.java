/*
 * Checks DecimalInputFilter, an Android InputFilter that limits digits on each side of the decimal
 * point; built with (3, 2) it takes at most three digits before the point and two after. The type
 * helper simulates appending text at the end of the current field. The filter returns null to
 * accept an edit and a replacement sequence to refuse it.
 */
package com.calmevo.orderahead.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.text.SpannedString;

import org.junit.Test;

public class DecimalInputFilterTest {

    private final DecimalInputFilter filter = new DecimalInputFilter(3, 2);

    /** Result of typing text at the end of current. */
    private CharSequence type(String current, String text) {
        // Equal dest start and end at the text's length make this a pure insertion.
        return filter.filter(text, 0, text.length(), new SpannedString(current), current.length(), current.length());
    }

    @Test
    public void acceptsDigitsWithinBothLimits() {
        assertNull(type("12", "3"));
        assertNull(type("123.4", "5"));
        // A point typed into an empty field is accepted.
        assertNull(type("", "."));
    }

    @Test
    public void rejectsTooManyDigitsBeforeOrAfterThePoint() {
        assertEquals("", type("123", "4").toString());
        assertEquals("", type("1.23", "4").toString());
    }

    @Test
    public void rejectsASecondPointAndNonDigits() {
        assertEquals("", type("1.2", ".").toString());
        assertEquals("", type("1", "a").toString());
    }

    @Test
    public void aRejectedReplacementKeepsTheReplacedText() {
        // Replacing "2" in "1.2" by "x" is refused, so the "2" stays.
        CharSequence result = filter.filter("x", 0, 1, new SpannedString("1.2"), 2, 3);
        // The refusal returns dest's replaced slice, from 2 to 3.
        assertEquals("2", result.toString());
    }

    @Test
    public void deletingIsChecked() {
        // Deleting the point from 12.5 would leave 125, three integer digits and within the limit,
        // so the edit is accepted.
        assertNull(filter.filter("", 0, 0, new SpannedString("12.5"), 2, 3));
    }
}
