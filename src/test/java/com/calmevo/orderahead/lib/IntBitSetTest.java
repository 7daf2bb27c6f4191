/*
 * Checks IntBitSet's mapping between an int and its bits: 5 is binary 101, so bits 0 and 2 are set
 * and bit 1 is not, and toInt gives 5 back; a negative value builds an empty set.
 */
package com.calmevo.orderahead.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class IntBitSetTest {

    @Test
    public void bitsRoundTripThroughAnInt() {
        IntBitSet bits = new IntBitSet(5);
        assertTrue(bits.get(0));
        assertFalse(bits.get(1));
        assertTrue(bits.get(2));
        assertEquals(5, bits.toInt());
    }

    @Test
    public void aNegativeValueGivesAnEmptySet() {
        assertEquals(0, new IntBitSet(-3).toInt());
    }
}
