/*
 * Wraps the org.json reads and writes that declare JSONException and swallows that exception.
 * Callers get an empty object, an unchanged one or their default instead. A missing value and a
 * JSON null are handled alike.
 */
package com.altero.pugpigbolt.util;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * JSON helpers that never throw: bad input gives an empty object, and missing values give the
 * default.
 */
public class JSONUtils {
    public static JSONObject parse(String json) {
        if (json != null) {
            try {
                // Text that does not parse and null text both end in a new empty JSONObject, so
                // callers can read from the result without a null check.
                return new JSONObject(json);
            } catch (JSONException ignored) {
            }
        }
        return new JSONObject();
    }

    public static boolean isEmpty(JSONObject json) {
        return json == null || json.length() == 0;
    }

    public static void put(JSONObject json, String key, Object value) {
        try {
            // A put that org.json rejects leaves the object unchanged.
            json.put(key, value);
        } catch (JSONException ignored) {
        }
    }

    /**
     * Shifts the entries at index and after up by one.
     */
    public static void insert(JSONArray array, Object value, int index) {
        try {
            // Walks from the end down to index, copying each entry one slot up. For example,
            // inserting x at 1 into [a, b]: i=2 copies b to slot 2, giving [a, b, b], then slot 1
            // becomes x, giving [a, x, b].
            for (int i = array.length(); i > index; i--) {
                array.put(i, array.get(i - 1));
            }
            array.put(index, value);
        } catch (JSONException ignored) {
        }
    }

    public static String string(JSONObject json, String key) {
        return string(json, key, null);
    }

    /**
     * A missing key or a JSON null gives the default.
     */
    public static String string(JSONObject json, String key, String defaultValue) {
        // isNull is checked as well as has, so a key that holds JSON null gives the default rather
        // than text from optString.
        if (json == null || !json.has(key) || json.isNull(key)) {
            return defaultValue;
        }
        // A value that is not a string comes back as its text; for example, 5 gives "5".
        return json.optString(key, defaultValue);
    }

    public static String string(JSONArray array, int index) {
        // isNull is also true for an index past the end, so a read out of range gives null.
        if (array == null || array.isNull(index)) {
            return null;
        }
        return array.optString(index, null);
    }

    public static int integer(JSONObject json, String key, int defaultValue) {
        // optInt also accepts numbers stored as strings; other values give the default.
        return json != null ? json.optInt(key, defaultValue) : defaultValue;
    }
}
