/*
 * Reads and writes string, int and boolean values in one private SharedPreferences file shared by
 * the whole SDK. Each method fetches the file through getSharedPreferences and catches every
 * failure. As a result, a null context, or a value stored under the key with another type, yields
 * the default on reads and false on writes.
 */
package com.ixrevo.adss.utils;

import android.content.Context;
import android.content.SharedPreferences;

public final class SharedPreferenceUtils {

    private static final String PREFERENCE_NAME = "ads_Mobilegame";

    public static SharedPreferences getSharedPreferences(Context context) {
        // Returns null for a null context; the callers below then fail with a caught
        // NullPointerException and return their defaults.
        if (context != null) return context.getSharedPreferences(
                PREFERENCE_NAME , Context.MODE_PRIVATE);
        else return null;
    }

    public static String getStringValue(Context context, String key) {
        try {
            SharedPreferences pref = getSharedPreferences(context);
            // A missing key returns "", so an empty stored value and an absent one look the same.
            return pref.getString(key, "");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    public static boolean saveStringValue(Context context, String key,
                                          String value) {
        try {
            SharedPreferences pref = getSharedPreferences(context);
            SharedPreferences.Editor editor = pref.edit();
            editor.putString(key, value);
            // commit() writes synchronously and returns whether the write reached storage, so the
            // caller gets a real success flag but blocks on disk I/O.
            return editor.commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    public static boolean saveIntValue(Context context, String key, int value) {
        try {
            SharedPreferences pref = getSharedPreferences(context);
            SharedPreferences.Editor editor = pref.edit();
            editor.putInt(key, value);
            return editor.commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }
    public static boolean saveBooleanValue(Context context, String key, boolean value) {
        try {
            SharedPreferences pref = getSharedPreferences(context);
            SharedPreferences.Editor editor = pref.edit();
            editor.putBoolean(key, value);
            return editor.commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    public static int getIntValue(Context context, String key, int defValue) {
        try {
            SharedPreferences pref = getSharedPreferences(context);
            // A key stored as another type throws ClassCastException, which is caught and turned
            // into defValue.
            return pref.getInt(key, defValue);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return defValue;
    }
    public static boolean getBooleanValue(Context context, String key, boolean defValue) {
        try {
            SharedPreferences pref = getSharedPreferences(context);
            return pref.getBoolean(key, defValue);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return defValue;
    }

}
