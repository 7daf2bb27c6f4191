/*
 * Wraps a Gson JsonObject with typed getters and setters by key, and nests wrappers for child
 * objects and arrays. The methods ending in Or, along with getString, getArray and getObject, go
 * through hasValue. For them, a missing key and a key holding JSON null both give the default or
 * null. Plain getInt, getBoolean, getFloat and getDouble read the key directly and fail in either
 * case.
 */
package com.calmevo.orderahead.json;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.Map;

public class JsonObjectWrapper {
	private JsonObject object;        
	
	public JsonObjectWrapper() {
		this (new JsonObject());
	}
	public JsonObjectWrapper(JsonObject object) {
		this.object = object;
	}
	/**
	 * Throws if the text parses to something other than a JSON object, such as an array.
	 */
	public JsonObjectWrapper(String jsonString) {
		this ( new JsonParser().parse(jsonString).getAsJsonObject() );
	}
	public JsonObject getJsonObject() {
		return this.object;
	}
	public JsonArrayWrapper getArray(String key) {
		return !hasValue(key)  ? null : new JsonArrayWrapper(this.object.get(key).getAsJsonArray());
	}
	public JsonObjectWrapper getObject(String key) {
		return !hasValue(key) ? null :  new JsonObjectWrapper(this.object.get(key).getAsJsonObject());
	}
	public int getInt(String key) { 
		return this.object.get(key).getAsInt();
	}
	public int getIntOr(String key, int def) { 
		return hasValue(key) ? getInt(key) : def;
	}

	public void putArray(String key, JsonArrayWrapper jsonArray) {
		this.object.add(key, jsonArray.getJsonArray());
	}
	public void putObject(String key, JsonObjectWrapper jsonObject) {
		this.object.add(key, jsonObject.getJsonObject());
	}
	public void putString(String key, String str) {
		this.object.addProperty(key, str);
	}  
	public void putNumber(String key, Number number) {
		this.object.addProperty(key, number);
	}
	public void putBoolean(String key, boolean flag) {
		this.object.addProperty(key, flag);
	}
	/**
	 * Adds each top-level entry of json to this object, and a key present in both takes json's
	 * value. The element objects are shared, not copied.
	 */
	public void putAll(JsonObjectWrapper json) {
		for (Map.Entry<String, JsonElement> entry : json.object.entrySet()) {
			this.object.add(entry.getKey(), entry.getValue());
		}
	}
	public String getString(String key) {
		return getStringOr(key, null);
	}
	public String getStringOr(String key, String defaultValue)  {
		return hasValue(key) ? this.object.get(key).getAsString() : defaultValue;
	}

	public boolean getBoolean(String key) {
		return this.object.get(key).getAsBoolean();
	}
	public boolean getBooleanOr(String key, boolean defaultValue) {
		return hasValue(key) ? getBoolean(key) : defaultValue;
	}

	/**
	 * For {"a":null}, has and isNull are true for "a" and hasValue is false; for a missing key,
	 * all three are false.
	 */
	public boolean isNull(String key) {
		return has(key) && this.object.get(key).isJsonNull();
	}
	public boolean hasValue(String key) {
		return has(key) && !this.object.get(key).isJsonNull();
	}
	public boolean has(String key) {
		return this.object.has(key);
	}

	public float getFloat(String key) {
		return this.object.get(key).getAsFloat();
	}
	public double getDouble(String key) {
		return this.object.get(key).getAsDouble();
	}

	public void remove(String key) {
		this.object.remove(key);
	}
	public String toString() {
		return this.object.toString();
	}
	/**
	 * Uses a Gson built with serializeNulls, so keys holding JSON null stay in the output; a new
	 * Gson is built on each call.
	 */
	public String toJsonString() {
		return new GsonBuilder().serializeNulls().create().toJson(this.object);
	}
}
