/*
 * Stand-in for Google Analytics v4's Tracker: writes each hit to the log, since no analytics
 * service can be reached. Exception reporting installs an ExceptionReporter.
 */
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class Tracker {

    private final String trackingId;

    Tracker(String trackingId) {
        this.trackingId = trackingId;
    }

    public void enableExceptionReporting(boolean enable) {
        Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
        if (current instanceof ExceptionReporter) {
            current = ((ExceptionReporter) current).getDefaultHandler();
        }
        Thread.setDefaultUncaughtExceptionHandler(enable ? new ExceptionReporter(this, current) : current);
    }

    public void enableAdvertisingIdCollection(boolean enable) {
    }

    public void enableAutoActivityTracking(boolean enable) {
    }

    public void send(Map<String, String> params) {
        Map<String, String> hit = new HashMap<String, String>(params);
        hit.put("&tid", trackingId);
        Log.d("Tracker", hit.toString());
    }
}
