/*
 * Stores and reads the SDK's key-value settings in one private SharedPreferences file. Each call
 * fetches that file from the given context, so any context of the app reaches the same values.
 * Writes go through apply(), which updates the in-memory values at once and writes to disk in the
 * background, so a read right after a save already sees the new value.
 */
package com.ixrevo.sdk.utils;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashSet;
import java.util.Set;

/**
 * The SDK's stored values, all in one SharedPreferences file.
 */
public class Preference {

    private static final String PREFERENCE_NAME = "ixrevo_sdk_preferences";

    private static SharedPreferences getPreferences(Context context) {
        // MODE_PRIVATE keeps the file readable only by the host app, or by apps that share its
        // user id.
        return context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
    }

    public static void save(Context context, String key, String value) {
        getPreferences(context).edit().putString(key, value).apply();
    }

    public static void save(Context context, String key, boolean value) {
        getPreferences(context).edit().putBoolean(key, value).apply();
    }

    public static void save(Context context, String key, int value) {
        getPreferences(context).edit().putInt(key, value).apply();
    }

    public static void save(Context context, String key, long value) {
        getPreferences(context).edit().putLong(key, value).apply();
    }

    public static void save(Context context, String key, Set<String> value) {
        getPreferences(context).edit().putStringSet(key, value).apply();
    }

    public static void remove(Context context, String key) {
        // Removing a key that was never stored leaves the file as it was.
        getPreferences(context).edit().remove(key).apply();
    }

    /**
     * Null when nothing is stored under the key.
     */
    public static String getString(Context context, String key) {
        return getPreferences(context).getString(key, null);
    }

    public static long getLong(Context context, String key, long defaultValue) {
        return getPreferences(context).getLong(key, defaultValue);
    }

    public static boolean getBoolean(Context context, String key, boolean defaultValue) {
        return getPreferences(context).getBoolean(key, defaultValue);
    }

    public static int getInt(Context context, String key, int defaultValue) {
        return getPreferences(context).getInt(key, defaultValue);
    }

    /**
     * A copy, so callers may change it without touching the stored set.
     */
    public static Set<String> getStringSet(Context context, String key, Set<String> defaultValue) {
        Set<String> value = getPreferences(context).getStringSet(key, null);
        // The stored set is copied because SharedPreferences does not allow changes to the set it
        // returns. A missing key returns defaultValue itself, not a copy, so the caller gets back
        // its own default object.
        return value == null ? defaultValue : new HashSet<>(value);
    }
}
