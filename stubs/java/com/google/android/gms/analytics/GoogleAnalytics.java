/*
 * Stand-in for Google Analytics: makes the trackers, which log every hit they send.
 */
package com.google.android.gms.analytics;

import android.content.Context;

public final class GoogleAnalytics {

    private static GoogleAnalytics INSTANCE;

    private GoogleAnalytics() {
    }

    public static GoogleAnalytics getInstance(Context context) {
        if (INSTANCE == null) {
            INSTANCE = new GoogleAnalytics();
        }
        return INSTANCE;
    }

    public Tracker newTracker(String trackingId) {
        return new Tracker(trackingId);
    }
}
