// Stand-in for the Crashlytics crash reporting SDK (com.crashlytics.android.Crashlytics).
// Nothing is sent anywhere: each reported exception is written to the log.
package com.crashlytics.android;

import android.util.Log;

public final class Crashlytics {

    private static final String TAG = "Crashlytics";

    private Crashlytics() {
    }

    /** Logs the exception instead of reporting it. */
    public static void logException(Throwable throwable) {
        Log.w(TAG, "logException", throwable);
    }
}
