/*
 * Stand-in for Google Analytics' tracker (com.google.android.gms.analytics.Tracker): it sends
 * nowhere, but logs each hit with the tracker's fields and keeps it, for a caller to read.
 */
package com.google.android.gms.analytics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Tracker {
    private final String trackingId;
    private final Logger logger;
    private final Map<String, String> fields = new HashMap<>();
    private final List<Map<String, String>> hits = new ArrayList<>();

    Tracker(String trackingId, Logger logger) {
        this.trackingId = trackingId;
        this.logger = logger;
    }

    public synchronized void set(String key, String value) {
        fields.put(key, value);
    }

    /**
     * Keeps the hit, its parameters over the tracker's fields.
     */
    public synchronized void send(Map<String, String> params) {
        Map<String, String> hit = new HashMap<>(fields);
        hit.put("&tid", trackingId);
        hit.putAll(params);
        hits.add(hit);
        logger.verbose("Hit: " + hit);
    }

    /**
     * The hits sent so far, oldest first.
     */
    public synchronized List<Map<String, String>> getHits() {
        return new ArrayList<>(hits);
    }
}
