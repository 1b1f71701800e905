package com.galrovik.android.applications;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.preference.PreferenceManager;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.galrovik.android.R;
import com.galrovik.android.core.UserSession;

/**
 * The application: holds the app context, the analytics and tracker, and a
 * cache of JSON replies kept in the app's preferences.
 */
public class GalroVikApplication extends Application {

    /**
     * Set in onCreate; the static getters return null before the application has been created.
     */
    private static Context appContext;
    private static FirebaseAnalytics analytics;
    private static Tracker tracker;

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = getApplicationContext();
        analytics = FirebaseAnalytics.getInstance(this);
        tracker = GoogleAnalytics.getInstance(this).newTracker(getString(R.string.ga_tracking_id));

        // Applies the language saved on an earlier run
        String language = UserSession.getLanguage();
        // Null on the first run, when no language has been saved yet.
        if (language != null) {
            UserSession.setLanguage(this, language);
        }
    }

    /**
     * @return the application context, for classes that have none of their own
     */
    public static Context getAppContext() {
        return appContext;
    }

    public static FirebaseAnalytics getAnalytics() {
        return analytics;
    }

    public static Tracker getTracker() {
        return tracker;
    }

    /**
     * @return whether the app is a debuggable build
     */
    public static boolean isDebugMode() {
        // The flag comes from the installed package, so it tells debuggable builds from release
        // builds.
        return (appContext.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    /**
     * Whether the site's host is swapped for its IP address; off.
     */
    public static boolean isUsingServerIp() {
        // Always false, so openConnection never swaps the host.
        return false;
    }

    /**
     * @param key cache key
     * @return the cached JSON, or null when none is kept
     */
    public static String getCachedJson(String key) {
        return getPreferences().getString(key, null);
    }

    public static void cacheJson(String key, String json) {
        // apply saves in the background, but getCachedJson sees the new value at once.
        getPreferences().edit().putString(key, json).apply();
    }

    public static void clearCachedJson(String key) {
        getPreferences().edit().remove(key).apply();
    }

    /**
     * @return the app's preferences, where the cache and the language are kept
     */
    public static SharedPreferences getPreferences() {
        // These are the default preferences, so cache keys share them with other settings;
        // appContext must already be set.
        return PreferenceManager.getDefaultSharedPreferences(appContext);
    }
}
