/*
 * Requires every subclass to supply its own toString description.
 */
package com.calmevo.orderahead.lib;

public abstract class AbstractDescribable {
	abstract public String toString();
}
