/*
 * Helpers for async callbacks: a result counts only with no exception and a non-null value, and
 * ion() starts an Ion request on the application context.
 */
package com.calmevo.orderahead.lib;

import com.calmevo.orderahead.app.AppServices;

public final class ResultChecks {
	
	public static boolean isValidResult(Exception e, Object result) {
		return e == null && result != null;
	}
	
	public static com.koushikdutta.ion.builder.LoadBuilder<com.koushikdutta.ion.builder.Builders.Any.B> ion() {
		return com.koushikdutta.ion.Ion.with(AppServices.application());
	}
}
