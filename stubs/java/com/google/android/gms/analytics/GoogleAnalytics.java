// Stand-in for Google Analytics' GoogleAnalytics (com.google.android.gms.analytics): hands out
// trackers that keep their hits in memory. Nothing is sent anywhere.
package com.google.android.gms.analytics;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public class GoogleAnalytics {

    private static GoogleAnalytics instance;

    private final Context context;
    private final Map<String, Tracker> trackers = new HashMap<>();

    private GoogleAnalytics(Context context) {
        this.context = context;
    }

    /** One instance per application context. */
    public static synchronized GoogleAnalytics getInstance(Context context) {
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        if (instance == null || instance.context != app) {
            instance = new GoogleAnalytics(app);
        }
        return instance;
    }

    /** The tracker for a tracking id; the same id gives the same tracker. */
    public synchronized Tracker newTracker(String trackingId) {
        Tracker tracker = trackers.get(trackingId);
        if (tracker == null) {
            tracker = new Tracker(trackingId);
            trackers.put(trackingId, tracker);
        }
        return tracker;
    }
}
