/*
 * Static wrappers over one private SharedPreferences file, "oaprefs", for strings, booleans, ints
 * and small bit sets packed into an int. String writes and removeKey use commit; boolean, int and
 * remove writes use apply. Bit sets are loaded once per key into an in-memory map. Their length is
 * stored under key + "_length", so default bits added beyond a stored set are filled in on load.
 */
package com.calmevo.orderahead.app;

import android.content.Context;
import android.content.SharedPreferences;

import com.calmevo.orderahead.OrderAheadApp;
import com.calmevo.orderahead.lib.IntBitSet;

import java.util.HashMap;
import java.util.Map;

public class PreferenceStore {

    private static SharedPreferences prefs() {
        return OrderAheadApp.getAppContext()
                .getSharedPreferences("oaprefs", Context.MODE_PRIVATE);
    }

    // region removeKey

    public static void removeKey(String key) {
        // commit writes synchronously, unlike the apply used by the boolean, int and remove
        // helpers.
        prefs().edit().remove(key).commit();
    }

    // endregion

    // region String

    public static void putString(String key, String value) {
        // A null value removes the key, so getString returns null whether the value was never set
        // or set to null.
        if (value != null) {
            prefs().edit().putString(key, value).commit();
        } else {
            removeKey(key);
        }
    }

    public static void putScopedString(String key, String scope, String value) {
        // For example, key "token" and scope "42" are stored as "token:42".
        String key2 = key + ":" + scope;
        putString(key2, value);
    }

    public static void setString(String key, String value) {
        putString(key, value);
    }

    public static String getStringKeyed(String key, String scope) {
        // Reads key + ":" + scope, the same key that putScopedString writes.
        return getString(key + ":" + scope);
    }

    public static String getString(String key) {
        return prefs().getString(key, null);
    }

    // endregion

    // region Boolean

    public static void putBoolean(String key, boolean value) {
        prefs().edit().putBoolean(key, value).apply();
    }

    public static void setBoolean(String key, boolean value) {
        putBoolean(key, value);
    }

    public static boolean getBoolean(String key, boolean defaultValue) {
        return prefs().getBoolean(key, defaultValue);
    }

    public static boolean contains(String key) {
        return prefs().contains(key);
    }

    public static void remove(String key) {
        prefs().edit().remove(key).apply();
    }

    // endregion

    // region Bits

    private static Map<String, IntBitSet> cache = new HashMap<>();

    /**
     * Changes the cached instance in place and then writes its int form, so the cache and the
     * stored value stay in step.
     */
    public static void setBitAt(String key, int i, boolean bit, IntBitSet defaultValues) {
        IntBitSet bitSet = getBits(key, defaultValues);
        bitSet.set(i, bit);
        putBits(key, bitSet);
    }

    public static boolean getBitAt(String key, int i, IntBitSet defaultValues) {
        IntBitSet bitSet = getBits(key, defaultValues);
        return bitSet.get(i);
    }

    /**
     * Overwrites positions from start up to the defaults' length with default bits, then saves the
     * bits and the new length. For example, a stored length of 3 and defaults of length 5 set bits
     * 3 and 4 from the defaults and store length 5.
     */
    private static void copyBits(String key, IntBitSet bitSet, IntBitSet defaultValues, int start) {
        for (int i = start; i < defaultValues.length(); i++) {
            bitSet.set(i, defaultValues.get(i));
        }
        putBitsWithLength(key, bitSet, defaultValues);
    }

    public static void putBits(String key, IntBitSet bitSet) {
        setInt(key, bitSet.toInt());
    }

    public static void putBitsWithLength(String key, IntBitSet bitSet, IntBitSet defaultSet) {
        putBits(key, bitSet);
        setInt(key + "_length", defaultSet.length());
    }

    /**
     * Runs only on a key's first use in the process. A missing key is seeded with the defaults and
     * their length. When "_length" is absent, it reads as the defaults' length, so nothing is
     * copied.
     */
    public static void loadBits(String key, IntBitSet defaultValues) {
        if (!cache.containsKey(key)) {
            if (!contains(key)) {
                putBitsWithLength(key, defaultValues, defaultValues);
            }

            int intSet = getInt(key, defaultValues.toInt());
            cache.put(key, new IntBitSet(intSet));
            IntBitSet bitSet = cache.get(key);

            int storedLength = getInt(key + "_length", defaultValues.length());

            if (storedLength < defaultValues.length()) {
                copyBits(key, bitSet, defaultValues, storedLength);
            }
        }
    }

    /**
     * Returns the cached object itself, so changes made by a caller are held in memory but are
     * saved only through putBits or setBitAt.
     */
    public static IntBitSet getBits(String key, IntBitSet defaultValue) {
        loadBits(key, defaultValue);
        return cache.get(key);
    }

    // endregion

    // region Int

    public static void putInt(String key, int value) {
        prefs().edit().putInt(key, value).apply();
    }

    public static void setInt(String key, int value) {
        putInt(key, value);
    }

    public static int getInt(String key, int defaultValue) {
        return prefs().getInt(key, defaultValue);
    }

    // endregion

}
