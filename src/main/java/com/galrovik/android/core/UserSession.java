package com.galrovik.android.core;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;

import com.galrovik.android.applications.GalroVikApplication;
import com.galrovik.android.models.UserModel;

import java.util.Locale;

/**
 * The signed-in user, kept in memory, and the chosen language, kept in the
 * app's preferences.
 */
public final class UserSession {

    /**
     * This is held in memory only, so it is gone when the process ends.
     */
    private static UserModel user;

    private UserSession() {
    }

    /**
     * @return the signed-in user, or null before sign-in
     */
    public static UserModel getUser() {
        return user;
    }

    public static void setUser(UserModel signedInUser) {
        user = signedInUser;
    }

    /**
     * @return the chosen language code, or null when none was chosen yet
     */
    public static String getLanguage() {
        return GalroVikApplication.getPreferences().getString("language", null);
    }

    /**
     * Saves the language and makes the app's resources use it.
     *
     * @param context any context of the app
     * @param languageCode language code, e.g. "en"
     * @return whether the language changed
     */
    public static boolean setLanguage(Context context, String languageCode) {
        // The language code must not be null. The change is measured before the new code is saved.
        boolean changed = !languageCode.equals(getLanguage());
        // apply writes to disk later, but getLanguage sees the new value at once.
        GalroVikApplication.getPreferences().edit().putString("language", languageCode).apply();

        Locale locale = new Locale(languageCode);
        // The default locale is set too, so locale-dependent formatting follows the chosen
        // language.
        Locale.setDefault(locale);
        // Only the application context's resources are updated here.
        Resources resources = context.getApplicationContext().getResources();
        Configuration configuration = new Configuration(resources.getConfiguration());
        configuration.setLocale(locale);
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());
        return changed;
    }
}
