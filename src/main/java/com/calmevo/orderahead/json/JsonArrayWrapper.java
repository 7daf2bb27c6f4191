package com.calmevo.orderahead.json;

import com.google.a.i;
import com.google.a.q;
import com.google.a.r;

/**
 * Thin wrapper around a JSON array node; index getters return null past the end instead of
 * throwing.
 */
public class JsonArrayWrapper   {

	private i array;

	public JsonArrayWrapper(i array) {
		this.array = array;
	}
	
	public JsonArrayWrapper() {
		this.array = new i(); 
	}

	public JsonArrayWrapper(String jsonArray) {
		this( new q().a(jsonArray).n());
	}

	public JsonObjectWrapper getJsonObject(int i) {
		// Bounds check is "size <= i", so an index equal to size yields null; negative indexes are
		// not checked here.
		return this.array.a() <= i ? null : new JsonObjectWrapper(this.array.a(i).m());          
	}
	public JsonArrayWrapper getJsonArray(int i) {
		return this.array.a() <= i ? null : new JsonArrayWrapper(this.array.a(i).n());          
	}
	public i getJsonArray() {
		return this.array;
	}
	public void addJsonObject(JsonObjectWrapper object) {
		this.array.a(object.getJsonObject());
	}

	public void addRaw(String raw) {
		this.array.a(new r(raw));
	}

	/**
	 * The primitive getters have no bounds check, unlike the object and array getters.
	 */
	public int getInt(int i) {
		return this.array.a(i).g();
	}

	public float getFloat(int i) {
		return this.array.a(i).e();
	}

	public String getString(int i) {
		return this.array.a(i).c();
	}
	public int size() {
		return this.array.a();
	}
	@Override
	public String toString() {
		return this.array.toString();
	}
}
