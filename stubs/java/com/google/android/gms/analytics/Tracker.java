/*
 * Stand-in for Google Analytics' Tracker: send() adds the tracker's id ("&tid") and the screen
 * name set on it ("&cd") to the hit (the Measurement Protocol's parameters) and logs it.
 */
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class Tracker {

    private final String trackingId;
    private String screenName;

    Tracker(String trackingId) {
        this.trackingId = trackingId;
    }

    public void setScreenName(String screenName) {
        this.screenName = screenName;
    }

    public void send(Map<String, String> params) {
        Map<String, String> hit = new HashMap<>(params);
        hit.put("&tid", trackingId);
        if (screenName != null) {
            hit.put("&cd", screenName);
        }
        Log.i("GoogleAnalytics", "hit " + hit);
    }
}
