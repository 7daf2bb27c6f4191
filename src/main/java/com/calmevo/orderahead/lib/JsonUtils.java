/*
 * Null-tolerant readers over org.json objects, in which an explicit JSON null counts the same as a
 * missing key.
 */
package com.calmevo.orderahead.lib;

import com.newrelic.agent.android.instrumentation.JSONObjectInstrumentation;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonUtils {
	public static String getStringOrNull(JSONObject json, String key) {
		return getStringOrDefault(json, key, null);
	}

	public static String getStringOrDefault(JSONObject json, String key, String defaultValue) {
		// Checking hasValue first means that a key holding JSON null yields defaultValue, not
		// whatever optString would produce for that null.
		return hasValue(json, key) ? json.optString(key) : defaultValue;
	}

	public static JSONArray getJsonArray(JSONObject json, String key) {
		// A missing or null key gives an empty array, but a present value that is not an array
		// gives null from optJSONArray.
		return hasValue(json, key) ? json.optJSONArray(key) : new JSONArray();
	}

	public static JSONObject parseJsonObject(String string) {
		try {
			return JSONObjectInstrumentation.init(string);
		} catch (JSONException e) {
			// Malformed text yields an empty object, so callers can't tell it apart from a reply
			// of {}.
			return new JSONObject();
		}
	}

	public static boolean hasValue(JSONObject json, String key) {
		return json.has(key) && !json.isNull(key);
	}
}
