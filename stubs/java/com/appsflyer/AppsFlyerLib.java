// Stand-in for AppsFlyer's com.appsflyer.AppsFlyerLib (AppsFlyer attribution SDK, an ad
// service): the install id, customer id, uninstall token, events (logged) and the
// deep-link attribution that AppsFlyerLib$1 (first commit) stores and reports.
// No anonymous class here: javac would name it AppsFlyerLib$1, the name of that first-commit class.
package com.appsflyer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.lang.ref.WeakReference;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

public class AppsFlyerLib {
    private static final String TAG = "AppsFlyer";
    private static final String PREFS = "appsflyer-data";
    private static final String KEY_UID = "AF_INSTALLATION";
    private static final String KEY_UNINSTALL_TOKEN = "afUninstallToken";

    /**
     * The conversion listener told of deep-link attribution and its failures.
     */
    public static AppsFlyerConversionListener ˏॱ;

    private static AppsFlyerLib INSTANCE;

    private String customerUserId;
    private String devKey;

    public static synchronized AppsFlyerLib getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new AppsFlyerLib();
        }
        return INSTANCE;
    }

    /**
     * Starts the SDK for the app with its dev key. When context is an activity opened by a deep
     * link, the link's attribution is resolved and handed to an AppsFlyerLib$1.
     */
    public void start(Context context, String devKey) {
        this.devKey = devKey;
        Log.d(TAG, "start: devKey " + devKey + ", uid " + getAppsFlyerUID(context));
        if (!(context instanceof Activity)) {
            return;
        }
        Intent intent = ((Activity) context).getIntent();
        Uri link = intent == null ? null : intent.getData();
        if (link == null) {
            return;
        }
        Log.d(TAG, "start: deep link " + link);
        AppsFlyerLib$1 callback = new AppsFlyerLib$1(this, new HashMap<String, String>(), new WeakReference<Context>(context));
        new Handler(Looper.getMainLooper()).post(new s(link, callback));
    }

    public void setCustomerUserId(String customerUserId) {
        Log.d(TAG, "setCustomerUserId: " + customerUserId);
        this.customerUserId = customerUserId;
    }

    /**
     * The install's id: made on the first call and kept.
     */
    public String getAppsFlyerUID(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        synchronized (this) {
            String uid = preferences.getString(KEY_UID, null);
            if (uid == null) {
                uid = System.currentTimeMillis() + "-" + Math.abs(new SecureRandom().nextLong());
                preferences.edit().putString(KEY_UID, uid).commit();
            }
            return uid;
        }
    }

    public void updateServerUninstallToken(Context context, String token) {
        Log.d(TAG, "updateServerUninstallToken: " + token);
        if (context != null) {
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(KEY_UNINSTALL_TOKEN, token).commit();
        }
    }

    public void trackEvent(Context context, String eventName, Map<String, Object> eventValues) {
        Log.d(TAG, "trackEvent: " + eventName + " " + eventValues + " (customer " + customerUserId + ", devKey " + devKey + ")");
    }

    static void access$4600(Context context, String key, String value) {
        Log.d(TAG, "store " + key + ": " + value);
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(key, value).commit();
    }

    static void access$6200(Map<String, String> attributionData) {
        Log.d(TAG, "app open attribution: " + attributionData);
        if (ˏॱ != null) {
            ˏॱ.onAppOpenAttribution(attributionData);
        }
    }
}
