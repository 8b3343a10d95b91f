/*
 * The application object keeps process-wide state in static fields. It holds one shared HTTP
 * client whose get and post prefix a relative path with a fixed base URL. onCreate records the
 * screen size in pixels and a density bucket name. Those fields hold defaults (0 and null) until
 * onCreate has run. setSize can overwrite the bucket name afterwards.
 */
package com.quabera.changerrandomlywallpaper;

import android.app.Application;
import android.content.Context;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

public class App extends Application {

    /**
     * A single client shared by every request made through get and post.
     */
    public static AsyncHttpClient client = new AsyncHttpClient();

    /**
     * Pixel sizes of the default display, filled once in onCreate.
     */
    private static int screenWidth, screenHeight;
    /**
     * Public and mutable. onCreate sets it, and setSize or direct writes can replace it.
     */
    public static String size;

    private static final String BASE_URL =
            "http://api.example/wallpaper/api_wallpaper";

    public static int getScreenWidth() {
        return screenWidth;
    }

    public static int getScreenHeight() {
        return screenHeight;
    }

    public static String getSize() {
        return size;
    }

    public static void setSize(String size) {
        App.size = size;
    }

    /**
     * The url is relative and is appended straight onto the base URL.
     */
    public static void get(String url, RequestParams params, AsyncHttpResponseHandler responseHandler) {
        client.get(getAbsoluteUrl(url), params, responseHandler);
    }

    public static void post(String url, RequestParams params, AsyncHttpResponseHandler responseHandler) {
        client.post(getAbsoluteUrl(url), params, responseHandler);
    }

    /**
     * Plain concatenation with no separator added. The caller's path must carry its own leading
     * slash, for example "/x" gives the base URL followed by "/x".
     */
    private static String getAbsoluteUrl(String relativeUrl) {
        return BASE_URL + relativeUrl;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        DisplayMetrics displayMetrics = new DisplayMetrics();
        WindowManager wm = (WindowManager) getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(displayMetrics);
        screenWidth = displayMetrics.widthPixels;
        screenHeight = displayMetrics.heightPixels;


        // An in-between density (such as 420 or 560 dpi) takes the next bucket up, as Android's
        // own resources do, and one above the top bucket takes the top one. Low density falls
        // into the default and is reported as "ldpi".
        int density = getApplicationContext().getResources().getDisplayMetrics().densityDpi;
        for (int bucket : new int[]{DisplayMetrics.DENSITY_LOW, DisplayMetrics.DENSITY_MEDIUM, DisplayMetrics.DENSITY_HIGH, DisplayMetrics.DENSITY_XHIGH, DisplayMetrics.DENSITY_XXHIGH, DisplayMetrics.DENSITY_XXXHIGH}) {
            if (density <= bucket || bucket == DisplayMetrics.DENSITY_XXXHIGH) {
                density = bucket;
                break;
            }
        }

        // Traced for 420 dpi: it is above 120, 160, 240 and 320, and at most 480, so density
        // becomes 480 and the name is "xxhdpi". 640 dpi and anything higher map to "xxxhdpi".
        switch (density) {
            default:
                size = "ldpi";
                break;

            case DisplayMetrics.DENSITY_MEDIUM:
                size = "mdpi";
                break;

            case DisplayMetrics.DENSITY_HIGH:
                size = "hdpi";
                break;

            case DisplayMetrics.DENSITY_XHIGH:
                size = "xhdpi";
                break;

            case DisplayMetrics.DENSITY_XXHIGH:
                size = "xxhdpi";
                break;

            case DisplayMetrics.DENSITY_XXXHIGH:
                size = "xxxhdpi";
                break;
        }
    }
}
