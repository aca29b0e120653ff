/*
 * Stand-in for Google Analytics (com.google.android.gms.analytics.GoogleAnalytics), whose library
 * is not served and whose servers can't be had: it hands out trackers that send nowhere.
 */
package com.google.android.gms.analytics;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public class GoogleAnalytics {
    private static GoogleAnalytics instance;

    private final Map<String, Tracker> trackers = new HashMap<>();
    private final Logger logger = new Logger();

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleAnalytics();
        }
        return instance;
    }

    public synchronized Tracker newTracker(String trackingId) {
        Tracker tracker = trackers.get(trackingId);
        if (tracker == null) {
            tracker = new Tracker(trackingId, logger);
            trackers.put(trackingId, tracker);
        }
        return tracker;
    }

    /**
     * Hits are never sent, dry run or not.
     */
    public void setDryRun(boolean dryRun) {
    }

    public Logger getLogger() {
        return logger;
    }
}
