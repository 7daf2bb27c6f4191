/*
 * Wraps a Gson JsonArray with index-based accessors. Element getters return JsonObjectWrapper or
 * JsonArrayWrapper views over the stored elements, and the add methods append to the same array
 * that getJsonArray returns.
 */
package com.calmevo.orderahead.json;

import com.google.gson.JsonArray;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

public class JsonArrayWrapper   {

	private JsonArray array;

	public JsonArrayWrapper(JsonArray array) {
		this.array = array;
	}
	
	public JsonArrayWrapper() {
		this.array = new JsonArray(); 
	}

	public JsonArrayWrapper(String jsonArray) {
		this( new JsonParser().parse(jsonArray).getAsJsonArray());
	}

	/**
	 * Returns null only for an index at or past the end; an element of another JSON type makes
	 * getAsJsonObject throw.
	 */
	public JsonObjectWrapper getJsonObject(int i) {
		return this.array.size() <= i ? null : new JsonObjectWrapper(this.array.get(i).getAsJsonObject());          
	}
	public JsonArrayWrapper getJsonArray(int i) {
		return this.array.size() <= i ? null : new JsonArrayWrapper(this.array.get(i).getAsJsonArray());          
	}
	public JsonArray getJsonArray() {
		return this.array;
	}
	public void addJsonObject(JsonObjectWrapper object) {
		this.array.add(object.getJsonObject());
	}

	/**
	 * Appends the text as a JSON string, so "{}" is serialized as a quoted string rather than as
	 * an object.
	 */
	public void addRaw(String raw) {
		this.array.add(new JsonPrimitive(raw));
	}

	public int getInt(int i) {
		return this.array.get(i).getAsInt();
	}

	public float getFloat(int i) {
		return this.array.get(i).getAsFloat();
	}

	public String getString(int i) {
		return this.array.get(i).getAsString();
	}
	public int size() {
		return this.array.size();
	}
	@Override
	public String toString() {
		return this.array.toString();
	}
}
