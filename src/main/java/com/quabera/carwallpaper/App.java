/*
 * Sets up app-wide state when the application starts: it records the screen size in pixels and
 * maps the screen density to a bucket name kept in size. It also gives the rest of the app one
 * shared AsyncHttpClient, reached through the static get and post helpers, which prefix every
 * relative path with the API base URL.
 */
package com.quabera.carwallpaper;

import android.app.Application;
import android.content.Context;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

public class App extends Application {

    /**
     * The prefix joined to every relative path in getAbsoluteUrl, so "/like_dislike" becomes this
     * string followed by "/like_dislike".
     */
    private static final String BASE_URL = "http://api.example/wallpaper/api_wallpaper";
    private static int screenWidth;
    private static int screenHeight;
    public static String size;
    /**
     * A single static client serves every call made through get and post.
     */
    public static AsyncHttpClient client = new AsyncHttpClient();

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

    public static void get(String url, RequestParams params, AsyncHttpResponseHandler responseHandler) {
        client.get(getAbsoluteUrl(url), params, responseHandler);
    }

    public static void post(String url, RequestParams params, AsyncHttpResponseHandler responseHandler) {
        client.post(getAbsoluteUrl(url), params, responseHandler);
    }

    /**
     * The relative path is joined as given, with no separator added, so callers start it with "/".
     */
    private static String getAbsoluteUrl(String relativeUrl) {
        return BASE_URL + relativeUrl;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Width and height come from the default display's metrics, read once when the app starts;
        // later changes, such as rotation, do not update them.
        DisplayMetrics displayMetrics = new DisplayMetrics();
        WindowManager wm = (WindowManager) getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(displayMetrics);
        screenWidth = displayMetrics.widthPixels;
        screenHeight = displayMetrics.heightPixels;

        // densityDpi is a dots-per-inch value, which the loop below rounds to a standard bucket
        // before the switch names it.
        int density = getApplicationContext().getResources().getDisplayMetrics().densityDpi;

        // A density between buckets (such as 420 or 560 dpi) takes the next bucket up, as
        // Android's own resources do, and one above the top bucket takes the top one.
        for (int bucket : new int[]{DisplayMetrics.DENSITY_LOW, DisplayMetrics.DENSITY_MEDIUM, DisplayMetrics.DENSITY_HIGH, DisplayMetrics.DENSITY_XHIGH, DisplayMetrics.DENSITY_XXHIGH, DisplayMetrics.DENSITY_XXXHIGH}) {
            // Worked example: 420 is above 120, 160, 240 and 320 but not above 480, so it becomes
            // DENSITY_XXHIGH and size is "xxhdpi". A value of 700 is above every bucket and takes
            // 640 through the second test, giving "xxxhdpi".
            if (density <= bucket || bucket == DisplayMetrics.DENSITY_XXXHIGH) {
                density = bucket;
                break;
            }
        }

        // Each bucket has its case; low density falls to "ldpi".
        switch (density) {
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
            default:
                size = "ldpi";
                break;
        }
    }
}
