package com.calmevo.orderahead.json;

import com.google.a.g;
import com.google.a.l;
import com.google.a.o;
import com.google.a.q;

import java.util.Map;

/**
 * Wrapper around a JSON object node; getters for objects, arrays and strings treat a missing key
 * and an explicit JSON null alike.
 */
public class JsonObjectWrapper {
	private o object;        
	
	public JsonObjectWrapper() {
		this (new o());
	}
	public JsonObjectWrapper(o object) {
		this.object = object;
	}
	public JsonObjectWrapper(String jsonString) {
		this ( new q().a(jsonString).m() );
	}
	public o getJsonObject() {
		return this.object;
	}
	public JsonArrayWrapper getArray(String key) {
		// Returns null both for an absent key and for a key mapped to JSON null.
		return !hasValue(key)  ? null : new JsonArrayWrapper(this.object.c(key).n());
	}
	public JsonObjectWrapper getObject(String key) {
		return !hasValue(key) ? null :  new JsonObjectWrapper(this.object.c(key).m());
	}
	public int getInt(String key) { 
		// No presence check; use getIntOr when the key may be missing or null.
		return this.object.c(key).g();
	}
	public int getIntOr(String key, int def) { 
		return hasValue(key) ? getInt(key) : def;
	}

	public void putArray(String key, JsonArrayWrapper jsonArray) {
		this.object.a(key, jsonArray.getJsonArray());
	}
	public void putObject(String key, JsonObjectWrapper jsonObject) {
		this.object.a(key, jsonObject.getJsonObject());
	}
	public void putString(String key, String str) {
		this.object.a(key, str);
	}  
	public void putNumber(String key, Number number) {
		this.object.a(key, number);
	}
	public void putBoolean(String key, boolean flag) {
		this.object.a(key, flag);
	}
	public void putAll(JsonObjectWrapper json) {
		// Entries from the other object overwrite same-named keys here.
		for (Map.Entry<String, l> entry : json.object.a()) {
			this.object.a(entry.getKey(), entry.getValue());
		}
	}
	public String getString(String key) {
		return getStringOr(key, null);
	}
	public String getStringOr(String key, String defaultValue)  {
		return hasValue(key) ? this.object.c(key).c() : defaultValue;
	}

	public boolean getBoolean(String key) {
		return this.object.c(key).h();
	}
	public boolean getBooleanOr(String key, boolean defaultValue) {
		return hasValue(key) ? getBoolean(key) : defaultValue;
	}

	/**
	 * True only for a key present with an explicit null value; a missing key gives false.
	 */
	public boolean isNull(String key) {
		return has(key) && this.object.c(key).l();
	}
	/**
	 * hasValue is the check every "Or" getter and nullable getter relies on.
	 */
	public boolean hasValue(String key) {
		return has(key) && !this.object.c(key).l();
	}
	public boolean has(String key) {
		return this.object.b(key);
	}

	public float getFloat(String key) {
		return this.object.c(key).e();
	}
	public double getDouble(String key) {
		return this.object.c(key).d();
	}

	public void remove(String key) {
		this.object.a(key);
	}
	public String toString() {
		return this.object.toString();
	}
	public String toJsonString() {
		// Serializes through a separately configured builder, so the output can differ from
		// toString.
		return new g().a().b().a(this.object);
	}
}
