/*
 * Holds an optional Otto bus and passes registrations and events to it; it does nothing until
 * setTarget supplies a bus.
 */
package com.calmevo.orderahead.lib;

public class EventForwarder {

	private com.squareup.otto.Bus bus;
	
	public void setTarget(com.squareup.otto.Bus target) {
		bus = target;
	}

	protected void registerOnBus(Object event) {
		if (bus != null)
			bus.register(event);
	}

	public void send(Object event) {
		if (bus != null)
			bus.post(event);
	}
}
