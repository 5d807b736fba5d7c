/*
 * Static helpers that read typed values out of org.json objects and arrays without throwing. Each
 * one first checks, through exists, that the object is non-null and the key present with a
 * non-null value, and otherwise returns a default. The default is "" for strings, 0 or 0.0 for
 * numbers, false for flags, null for objects and maps, and an empty array or list for arrays.
 */
package com.brinetia.common.stringutils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Reads fields from server JSON without throwing: every method takes a null object, and a missing,
 * null or mistyped field gives the default.
 */
public class JSONParser {

    /**
     * JSON null counts as absent. For example, {"a":null} gives false for "a", so every parse
     * returns its default for it.
     */
    public static boolean exists(JSONObject object, String key) {
        return object != null && key != null && object.has(key) && !object.isNull(key);
    }

    public static String parseJSONString(JSONObject object, String key) {
        return parseJSONString(object, key, "");
    }

    public static String parseJSONString(JSONArray array, int index) {
        // An index out of range also reads as null here, so it gives "".
        if (array == null || array.isNull(index)) return "";
        return array.optString(index);
    }

    public static String parseJSONString(JSONObject object, String key, String def) {
        if (!exists(object, key)) return def;
        // optString turns any non-null value into text, so a number 5 becomes "5"; def is returned
        // only when the key is absent or null.
        return object.optString(key, def);
    }

    /**
     * An image url; a scheme-relative one ("//host/img.png") gets https.
     */
    public static String parseJSONImageString(JSONObject object, String key) {
        String url = parseJSONString(object, key);
        return url.startsWith("//") ? "https:" + url : url;
    }

    public static int parseJSONInteger(JSONObject object, String key) {
        return parseJSONIntegerWithDef(object, key, 0);
    }

    public static int parseJSONIntegerWithDef(JSONObject object, String key, int def) {
        if (!exists(object, key)) return def;
        // optInt returns def when the value cannot be read as a number, for example "abc".
        return object.optInt(key, def);
    }

    public static long parseJSONLong(JSONObject object, String key, long def) {
        if (!exists(object, key)) return def;
        return object.optLong(key, def);
    }

    public static double parseJSONDouble(JSONObject object, String key) {
        if (!exists(object, key)) return 0.0;
        return object.optDouble(key, 0.0);
    }

    public static boolean parseJSONBoolean(JSONObject object, String key) {
        return parseJSONBooleanWithDefault(object, key, false);
    }

    /**
     * Takes true/false as well as the numbers 1/0 the server also sends for flags.
     */
    public static boolean parseJSONBooleanWithDefault(JSONObject object, String key, boolean def) {
        if (!exists(object, key)) return def;
        Object value = object.opt(key);
        // Numbers are truncated to int before the test, so 2 gives true while 0 and 0.5 give
        // false. Strings are left to optBoolean, which falls back to def for anything it cannot
        // read.
        if (value instanceof Number) return ((Number) value).intValue() != 0;
        return object.optBoolean(key, def);
    }

    public static JSONObject parseJSONObject(JSONObject object, String key) {
        if (!exists(object, key)) return null;
        // A present value that is not an object, such as a string, gives null.
        return object.optJSONObject(key);
    }

    public static JSONObject parseJSONObject(JSONArray array, int index) {
        if (array == null) return null;
        return array.optJSONObject(index);
    }

    /**
     * Never null: a missing array is empty.
     */
    public static JSONArray parseJSONArray(JSONObject object, String key) {
        // A value that is present but not an array is also replaced by a new empty array.
        JSONArray array = exists(object, key) ? object.optJSONArray(key) : null;
        return array == null ? new JSONArray() : array;
    }

    public static JSONObject parseJSONObjectFromString(String json) {
        // Empty or malformed text gives null instead of an exception.
        if (json == null || json.isEmpty()) return null;
        try {
            return new JSONObject(json);
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * The string values of an object field, or null when the field is missing.
     */
    public static Map<String, String> parseJSONMap(JSONObject object, String key) {
        JSONObject inner = parseJSONObject(object, key);
        if (inner == null) return null;
        Map<String, String> map = new HashMap<>();
        Iterator<String> keys = inner.keys();
        while (keys.hasNext()) {
            String k = keys.next();
            // Every value is stored as text, so numbers and nested objects keep their JSON form as
            // strings.
            map.put(k, inner.optString(k));
        }
        return map;
    }

    public static ArrayList<String> convertJSONArrayToStringArray(JSONArray array) {
        ArrayList<String> list = new ArrayList<>();
        if (array == null) return list;
        for (int i = 0; i < array.length(); i++) {
            // A null array gives an empty list, and each element is kept as its text.
            list.add(array.optString(i));
        }
        return list;
    }

    public static List<Integer> convertJSONArrayToIntArray(JSONArray array) {
        List<Integer> list = new ArrayList<>();
        if (array == null) return list;
        for (int i = 0; i < array.length(); i++) {
            // Elements that cannot be read as numbers are stored as 0, so the list always has one
            // entry per element.
            list.add(array.optInt(i));
        }
        return list;
    }
}
