package com.quabera.changerrandomlywallpaper.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * This class is used to save and read sharedpreference data
 */
public class PrefUtils {



    private static final String TAG = PrefUtils.class.getSimpleName();


    /**
     * Variable for preference
     */

    public static final String PREF_WISH = "PREF_WISH";
    /**
     * Both keys live in the app's default preferences file, so they must not clash with other keys
     * stored there.
     */
    public static final String PREF_CHANGE = "PREF_CHANGE";


    /**
     * Method to get the saved wish value
     */
    public static String getWish(
            final Context context) {
        // Returns an empty string, not null, when no wish has been saved.
        return PreferenceManager.getDefaultSharedPreferences(context).getString(PREF_WISH, "");
    }

    /**
     * Method to save the wish value
     */
    public static void setWish(
            final Context context,
            final String email) {
        SharedPreferences sp =
                PreferenceManager.getDefaultSharedPreferences(
                        context);
        // The argument is stored as the wish value whatever the parameter is called. commit()
        // writes synchronously, so the value is on disk when this returns.
        sp.edit().putString(PREF_WISH, email).commit();
    }




    /**
     * Method to get the saved change value
     */
    public static String getChange(
            final Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(PREF_CHANGE, "");
    }

    /**
     * Method to save the change value
     */
    public static void setChange(
            final Context context,
            final String email) {
        SharedPreferences sp =
                PreferenceManager.getDefaultSharedPreferences(
                        context);
        sp.edit().putString(PREF_CHANGE, email).commit();
    }





}
