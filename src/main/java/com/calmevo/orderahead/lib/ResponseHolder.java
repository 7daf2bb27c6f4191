/*
 * Holds a JSON response in source for subclasses; wrapResponse builds a new wrapper from the JSON
 * text of source.
 */
package com.calmevo.orderahead.lib;

import com.calmevo.orderahead.json.JsonObjectWrapper;

public abstract class ResponseHolder {
	protected JsonObjectWrapper source;

	public JsonObjectWrapper wrapResponse() {
		return new JsonObjectWrapper(source.toJsonString());
	}
}
