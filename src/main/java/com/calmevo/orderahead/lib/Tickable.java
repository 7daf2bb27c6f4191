/*
 * Pairs a delay in milliseconds with an action to execute.
 */
package com.calmevo.orderahead.lib;

public interface Tickable {
	
	long getDelayMillis();
	
	void execute();
}
