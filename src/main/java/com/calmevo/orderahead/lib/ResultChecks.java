package com.calmevo.orderahead.lib;

import com.calmevo.orderahead.app.AppServices;

public final class ResultChecks {
	
	public static boolean isValidResult(Exception e, Object result) {
		// A result counts only if no error was raised and a value came back.
		return e == null && result != null;
	}
	
	/**
	 * Built on the application context.
	 */
	public static com.d.b.b.g<com.d.b.b.c_2.a_2.a_3> createResultSource() {
		return com.d.b.k.a(AppServices.application());
	}
}
