/*
 * Stand-in for Google Analytics v4 (com.google.android.gms.analytics), which no registry serves:
 * only the members that the app calls. There is no analytics service here; trackers keep their
 * hits in memory and write them to the log.
 */
package com.google.android.gms.analytics;

import android.content.Context;

public final class GoogleAnalytics {

    private static GoogleAnalytics instance;

    private GoogleAnalytics() {
    }

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleAnalytics();
        }
        return instance;
    }

    public Tracker newTracker(String trackingId) {
        return new Tracker(trackingId);
    }
}
