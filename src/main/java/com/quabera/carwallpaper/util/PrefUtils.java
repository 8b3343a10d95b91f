/*
 * Reads and writes two string values in the app's default SharedPreferences, each under its own
 * public key. Getters fall back to an empty string when nothing was stored. Setters replace the
 * stored value.
 */
package com.quabera.carwallpaper.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Handles the logic of storing various variables throughout the application's lifecycle.
 * Centralizes communication with the native {@link SharedPreferences}.
 */
public class PrefUtils {

    public static final String PREF_WISH = "PREF_WISH";

    public static final String PREF_CHANGE = "PREF_CHANGE";

    private static final String TAG = PrefUtils.class.getSimpleName();

    public static String getWish(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(PREF_WISH, "");
    }

    public static void setWish(Context context, String wish) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        // commit writes synchronously, so the new value is stored before this method returns and
        // blocks the calling thread until then.
        sp.edit().putString(PREF_WISH, wish).commit();
    }

    public static String getChange(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(PREF_CHANGE, "");
    }

    public static void setChange(Context context, String change) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        sp.edit().putString(PREF_CHANGE, change).commit();
    }
}
