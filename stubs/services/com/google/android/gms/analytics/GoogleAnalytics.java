// Stand-in for Google Analytics (com.google.android.gms.analytics.GoogleAnalytics).
// It only hands out trackers that write their hits to the log.
package com.google.android.gms.analytics;

import android.content.Context;

public final class GoogleAnalytics {

    private GoogleAnalytics() {
    }

    public static GoogleAnalytics getInstance(Context context) {
        return new GoogleAnalytics();
    }

    public Tracker newTracker(String trackingId) {
        // A new instance on every call, unlike the real getInstance, which returns one shared
        // object.
        return new Tracker(trackingId);
    }
}
