package com.brinetia.brinetia.io;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;
import com.brinetia.brinetia.AppManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The app's one preferences file. Values are kept as strings: numbers and flags are parsed on
 * read, lists, maps and objects are stored as Gson JSON. Saving a null value removes the key.
 */
public class PrefUtils {
    private static final String PREFS_NAME = "brinetia_prefs";
    private static final Gson gson = new Gson();

    private static SharedPreferences prefs() {
        return AppManager.getAppContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static void saveToPrefs(String key, String value) {
        if (value == null) {
            removeFromPrefs(key);
        } else {
            prefs().edit().putString(key, value).apply();
        }
    }

    public static String getFromPrefs(String key, String defaultValue) {
        return prefs().getString(key, defaultValue);
    }

    public static void removeFromPrefs(String key) {
        prefs().edit().remove(key).apply();
    }

    public static int getInt(String key) {
        try {
            return Integer.parseInt(getFromPrefs(key, "0").trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public static long getLong(String key) {
        try {
            return Long.parseLong(getFromPrefs(key, "0").trim());
        } catch (NumberFormatException e) {
            return 0L;
        }
    }

    public static void saveBooleanToPrefs(String key, boolean value) {
        saveToPrefs(key, String.valueOf(value));
    }

    public static boolean getBoolean(String key) {
        String value = getFromPrefs(key, "");
        return "true".equals(value) || "1".equals(value);
    }

    public static void saveList(String key, List<?> list) {
        saveToPrefs(key, list == null ? null : gson.toJson(list));
    }

    public static List<String> getStringList(String key) {
        List<String> list = getGenericList(key, new TypeToken<ArrayList<String>>() {});
        return list == null ? new ArrayList<>() : list;
    }

    /**
     * The stored JSON read as the token's type; an empty one when nothing (readable) is stored.
     */
    public static <T> T getGenericList(String key, TypeToken<T> type) {
        String json = getFromPrefs(key, null);
        try {
            T list = json == null ? null : gson.fromJson(json, type.getType());
            return list != null ? list : gson.fromJson("[]", type.getType());
        } catch (JsonParseException e) {
            return gson.fromJson("[]", type.getType());
        }
    }

    public static void saveMap(String key, Map<String, Integer> map) {
        saveToPrefs(key, map == null ? null : gson.toJson(map));
    }

    public static Map<String, Integer> getMap(String key) {
        String json = getFromPrefs(key, null);
        Map<String, Integer> map = null;
        try {
            map = json == null ? null : gson.fromJson(json, new TypeToken<HashMap<String, Integer>>() {}.getType());
        } catch (JsonParseException ignored) {
        }
        return map == null ? new HashMap<>() : map;
    }

    public static void saveObject(String key, Object object) {
        saveToPrefs(key, object == null ? null : gson.toJson(object));
    }

    public static <T> T getObject(String key, Class<T> type) {
        String json = getFromPrefs(key, null);
        try {
            return json == null ? null : gson.fromJson(json, type);
        } catch (JsonParseException e) {
            return null;
        }
    }
}
