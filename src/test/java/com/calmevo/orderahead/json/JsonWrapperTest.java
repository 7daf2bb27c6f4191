/*
 * Pins down the rules of JsonObjectWrapper and JsonArrayWrapper. A missing key and an explicit
 * JSON null read alike through the getters and hasValue, while isNull and has tell them apart. The
 * Or getters fall back only without a value, and nested getters wrap the same nodes, so writes
 * through them show on the parent. putAll overwrites same-named keys and keeps the rest, and the
 * string form keeps explicit nulls. JUnit makes a new instance per test, so edits to the shared
 * field never leak between tests.
 */
package com.calmevo.orderahead.json;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class JsonWrapperTest {

    /**
     * "gone" holds an explicit null and "absent" is never present; the two are contrasted in
     * several tests.
     */
    private final JsonObjectWrapper json = new JsonObjectWrapper(
            "{\"name\":\"Cafe\",\"gone\":null,\"count\":3,\"open\":true,\"items\":[{\"id\":1}],\"store\":{\"id\":\"s1\"}}");

    @Test
    public void missingKeyAndExplicitNullReadAlike() {
        assertNull(json.getString("gone"));
        assertNull(json.getString("absent"));
        // Object and array getters also give null rather than throwing for both kinds of missing
        // value.
        assertNull(json.getObject("gone"));
        assertNull(json.getArray("absent"));
        assertFalse(json.hasValue("gone"));
        assertFalse(json.hasValue("absent"));
    }

    @Test
    public void isNullOnlyForAnExplicitNull() {
        assertTrue(json.isNull("gone"));
        assertFalse(json.isNull("absent"));
        // A key whose value is null still counts as present for has.
        assertTrue(json.has("gone"));
    }

    @Test
    public void orGettersFallBackOnlyWithoutAValue() {
        assertEquals(3, json.getIntOr("count", 7));
        // An explicit null takes the fallback, just like a missing key.
        assertEquals(7, json.getIntOr("gone", 7));
        assertTrue(json.getBooleanOr("open", false));
        assertFalse(json.getBooleanOr("absent", false));
        assertEquals("x", json.getStringOr("gone", "x"));
        assertEquals("Cafe", json.getStringOr("name", "x"));
    }

    @Test
    public void nestedObjectsAndArraysWrapTheSameNodes() {
        // A second getObject call sees the write, so the returned wrapper works on the parent's
        // node rather than a detached copy.
        json.getObject("store").putString("name", "Main");
        assertEquals("Main", json.getObject("store").getString("name"));
        assertEquals(1, json.getArray("items").getJsonObject(0).getInt("id"));
    }

    @Test
    public void putAllOverwritesSameNamedKeys() {
        JsonObjectWrapper other = new JsonObjectWrapper();
        other.putString("name", "Other");
        other.putNumber("extra", 2);
        json.putAll(other);
        assertEquals("Other", json.getString("name"));
        assertEquals(2, json.getInt("extra"));
        // Keys that other lacks keep their old values.
        assertEquals(3, json.getInt("count"));
    }

    @Test
    public void removeDropsTheKey() {
        json.remove("name");
        assertFalse(json.has("name"));
    }

    @Test
    public void serializedFormKeepsExplicitNulls() {
        // Parsing the serialized string again must give back the null, the number and the nested
        // object.
        JsonObjectWrapper copy = new JsonObjectWrapper(json.toJsonString());
        assertTrue(copy.isNull("gone"));
        assertEquals(3, copy.getInt("count"));
        assertEquals("s1", copy.getObject("store").getString("id"));
    }

    @Test
    public void arrayObjectGettersReturnNullPastTheEnd() {
        JsonArrayWrapper array = new JsonArrayWrapper("[{\"id\":1},[2]]");
        assertEquals(1, array.getJsonObject(0).getInt("id"));
        assertEquals(2, array.getJsonArray(1).getInt(0));
        // Index 2 is past the two-element array; the getter gives null instead of throwing.
        assertNull(array.getJsonObject(2));
        assertNull(array.getJsonArray(5));
    }

    @Test
    public void arrayAddsObjectsAndRawStrings() {
        JsonArrayWrapper array = new JsonArrayWrapper();
        JsonObjectWrapper item = new JsonObjectWrapper();
        item.putBoolean("ok", true);
        array.addJsonObject(item);
        // The raw text is read back both as the string "12" and as the int 12.
        array.addRaw("12");
        assertEquals(2, array.size());
        assertTrue(array.getJsonObject(0).getBoolean("ok"));
        assertEquals("12", array.getString(1));
        assertEquals(12, array.getInt(1));
    }
}
