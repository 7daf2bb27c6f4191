/*
 * Converts between an int and a BitSet where bit i of the int maps to index i, e.g. 5 sets indices
 * 0 and 2; zero or negative input leaves the set empty.
 */
package com.calmevo.orderahead.lib;

import java.util.BitSet;

public class IntBitSet extends BitSet {
	
	public IntBitSet() {
		super();
	}
	
	public IntBitSet(int value) {
		int index = 0;
		while (value > 0) {
			if ((value & 0x01) != 0) {
				this.set(index, true);
			}
			value >>= 1;
			index++;
		}
	}
	
	public int toInt() {
		int value = 0;
		for (int i = 0; i < this.length(); i++) {
			if (this.get(i)) {
				value |= (int) Math.pow(2, i);
			}
		}
		return value;
	}
}
