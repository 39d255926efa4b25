/*
 * Wraps Google Analytics so that one context-bound analytics instance feeds a list of trackers,
 * one per tracking ID. Every event or screen view is sent to all of those trackers. init must run
 * before addTracker; otherwise newTracker fails, the error is printed and no tracker is added.
 */
package com.ixrevo.sdk.component;

import android.content.Context;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.ArrayList;

public final class GoogleAnalyticsManager {

    private static GoogleAnalyticsManager INSTANCE;

    private GoogleAnalyticsManager() {

    }

    private GoogleAnalytics analytics;
    private ArrayList<Tracker> trackers = new ArrayList<>();

    public static GoogleAnalyticsManager getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new GoogleAnalyticsManager();
        }
        return INSTANCE;
    }

    void init(Context context) {
        try {
            analytics = GoogleAnalytics.getInstance(context);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void addTracker(String trackingId) {
        try {
            Tracker tracker = analytics.newTracker(trackingId);
            // Each new tracker immediately records an "appstart" event in the "UX" category and
            // starts a new session.
            tracker.send(new HitBuilders.EventBuilder().setCategory("UX").setAction("appstart").setNewSession().build());
            trackers.add(tracker);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Drops every tracker by swapping in an empty list; later events and screens go nowhere until
     * addTracker is called again.
     */
    public void removeTrackers() {
        trackers = new ArrayList<>();
    }

    public void trackEvent(String category, String action, String label, long value) {
        try {
            if (trackers != null)
                for (Tracker tracker : trackers) {
                    tracker.send(new HitBuilders.EventBuilder().setCategory(category).setAction(action).setLabel(label).setValue(value).build());
                }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public void trackScreen(String screenName) {
        try {
            if (trackers != null)
                for (Tracker tracker : trackers) {
                    tracker.setScreenName(screenName);
                    tracker.send(new HitBuilders.ScreenViewBuilder().build());
                }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }
}
