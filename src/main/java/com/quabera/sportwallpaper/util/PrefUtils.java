/*
 * Stores two string settings in the app's default SharedPreferences under the keys PREF_WISH and
 * PREF_CHANGE. Each getter returns an empty string when its key was never written. Each setter
 * replaces the whole stored value.
 */
package com.quabera.sportwallpaper.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class PrefUtils {

    private static final String TAG = PrefUtils.class.getSimpleName();

    public static final String PREF_WISH = "PREF_WISH";
    public static final String PREF_CHANGE = "PREF_CHANGE";

    public static String getWish(Context context) {
        // A fresh lookup on every call. The default preferences file is shared with anything else
        // that uses PreferenceManager in this app.
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        return sp.getString(PREF_WISH, "");
    }

    public static void setWish(Context context, String wish) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        // commit writes to storage before returning, so calling this on the main thread blocks
        // until the write finishes.
        sp.edit().putString(PREF_WISH, wish).commit();
    }


    public static String getChange(Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        return sp.getString(PREF_CHANGE, "");
    }

    public static void setChange(Context context, String change) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        sp.edit().putString(PREF_CHANGE, change).commit();
    }


}
