/*
 * Stand-in for Google Analytics: makes trackers and keeps every hit they send (a map of the
 * Measurement Protocol's parameters with the tracker's "&tid"), logged and readable with getHits().
 */
package com.google.android.gms.analytics;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public final class GoogleAnalytics {

    private static GoogleAnalytics INSTANCE;
    private final List<Map<String, String>> hits = new ArrayList<>();

    private GoogleAnalytics() {
    }

    public static GoogleAnalytics getInstance(Context context) {
        if (INSTANCE == null) {
            INSTANCE = new GoogleAnalytics();
        }
        return INSTANCE;
    }

    public Tracker newTracker(String trackingId) {
        return new Tracker(this, trackingId);
    }

    public List<Map<String, String>> getHits() {
        return hits;
    }
}
