// Stand-in for Google Analytics' Tracker (play-services-analytics is not served here): send()
// logs the hit through android.util.Log instead of sending it.
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;

public class Tracker {
    private final String trackingId;

    Tracker(String trackingId) {
        this.trackingId = trackingId;
    }

    public void send(Map<String, String> params) {
        Log.i("GoogleAnalytics", "hit for " + trackingId + ": " + params);
    }
}
