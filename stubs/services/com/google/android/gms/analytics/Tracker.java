// Stand-in for the Google Analytics tracker (com.google.android.gms.analytics.Tracker).
// Nothing is sent anywhere: each hit is written to the log.
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;

public class Tracker {

    private static final String TAG = "GoogleAnalytics";

    private final String trackingId;

    Tracker(String trackingId) {
        this.trackingId = trackingId;
    }

    public void send(Map<String, String> params) {
        Log.d(TAG, "send " + trackingId + " " + params);
    }
}
