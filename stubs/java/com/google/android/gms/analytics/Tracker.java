// Stand-in for Google Analytics' Tracker (com.google.android.gms.analytics): keeps every hit it is
// sent in a list and logs it, so a test can read them back with getSentHits().
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Tracker {

    private static final String TAG = "Tracker";

    private final String trackingId;
    private final List<Map<String, String>> sentHits = new ArrayList<>();

    Tracker(String trackingId) {
        this.trackingId = trackingId;
    }

    public String getTrackingId() {
        return trackingId;
    }

    public void send(Map<String, String> hit) {
        Map<String, String> copy = Collections.unmodifiableMap(new HashMap<>(hit));
        synchronized (sentHits) {
            sentHits.add(copy);
        }
        Log.i(TAG, trackingId + " hit " + copy);
    }

    /** The hits sent so far, oldest first. */
    public List<Map<String, String>> getSentHits() {
        synchronized (sentHits) {
            return new ArrayList<>(sentHits);
        }
    }
}
