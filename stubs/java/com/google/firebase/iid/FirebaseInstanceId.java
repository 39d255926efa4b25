// Stand-in for Firebase's com.google.firebase.iid.FirebaseInstanceId (Firebase Cloud Messaging
// registration): makes the push token once and keeps it in the app's SharedPreferences.
package com.google.firebase.iid;

import android.app.ActivityThread;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.UUID;

public class FirebaseInstanceId {
    private static final String TAG = FirebaseInstanceId.class.getSimpleName();
    private static final String PREFS = "com.google.android.gms.appid";
    private static final String KEY_TOKEN = "token";

    private static FirebaseInstanceId INSTANCE;

    public static synchronized FirebaseInstanceId getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new FirebaseInstanceId();
        }
        return INSTANCE;
    }

    /**
     * The token of this install; made on the first call. Like Firebase's default app, it reaches
     * the application without being handed a context.
     */
    public synchronized String getToken() {
        Context context = ActivityThread.currentApplication();
        if (context == null) {
            return null;
        }
        SharedPreferences preferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String token = preferences.getString(KEY_TOKEN, null);
        if (token == null) {
            token = UUID.randomUUID().toString().replace("-", "") + ":" + context.getPackageName();
            preferences.edit().putString(KEY_TOKEN, token).commit();
            Log.d(TAG, "new token: " + token);
        }
        return token;
    }
}
