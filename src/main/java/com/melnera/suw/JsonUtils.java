/*
 * Wraps org.json and Gson conversions so that the exceptions each method catches are logged as
 * warnings instead of thrown; the toJson methods then return an empty string and the fromJson
 * methods null.
 */
package com.melnera.suw;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("ALL")
public class JsonUtils {
    private final static String TAG = JsonUtils.class.getSimpleName();

    /**
     * Chosen over the Object overload whenever the argument's static type is HashMap<String,
     * String>, and built with org.json rather than Gson.
     */
    public static String toJson(final HashMap<String, String> param) {
        JSONObject jsonObj = null;
        try {
            jsonObj = new JSONObject(param);
        } catch (final Exception e) {
            Log.w(TAG, e.getLocalizedMessage());
        }
        return jsonObj != null ? jsonObj.toString() : "";
    }

    public static String toJson(final Object object) {
        String json = "";
        final Gson gson = new Gson();
        try {
            json = gson.toJson(object);
        } catch (final Exception e) {
            Log.w(TAG, e.getLocalizedMessage());
        }
        return json;
    }

    public static <T> T fromJson(final String json, final Class<T> classOfT) {
        T t = null;
        final Gson gson = new Gson();
        try {
            // Only JsonSyntaxException is caught; Gson returns null for null input, and other Gson
            // exceptions reach the caller.
            t = gson.fromJson(json, classOfT);
        } catch (final JsonSyntaxException e) {
            Log.w(TAG, e.getLocalizedMessage());
            t = null;
        }
        return t;
    }

    public static JSONObject fromJson(final String data) {
        JSONObject object = null;
        try {
            object = new JSONObject(data);
        } catch (final JSONException e) {
            Log.w(TAG, e.getLocalizedMessage());
        }
        return object;
    }
}
