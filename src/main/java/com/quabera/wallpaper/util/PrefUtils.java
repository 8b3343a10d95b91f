/*
 * Static helpers that read and write two string values in the app's default shared preferences,
 * under the keys PREF_WISH and PREF_CHANGE. Each getter returns an empty string when its key has
 * never been stored.
 */
package com.quabera.wallpaper.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class PrefUtils {
    public static final String PREF_CHANGE = "PREF_CHANGE";
    public static final String PREF_WISH = "PREF_WISH";
    private static final String TAG = PrefUtils.class.getSimpleName();


    public static String getWish(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getString(PREF_WISH, "");
    }

    /**
     * Stores the wish string in the default shared preferences.
     */
    public static void setWish(Context context, String wish) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        // commit saves the value before returning; its boolean result is not checked, here or in
        // setChange.
        sp.edit().putString(PREF_WISH, wish).commit();
    }

    public static String getChange(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getString(PREF_CHANGE, "");
    }

    public static void setChange(Context context, String change) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        sp.edit().putString(PREF_CHANGE, change).commit();
    }


}
