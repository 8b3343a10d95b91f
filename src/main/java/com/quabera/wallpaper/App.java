/*
 * Sets up process-wide state when the application starts. It keeps one shared asynchronous HTTP
 * client whose get and post calls resolve a relative path against a fixed base URL. onCreate
 * records the display's pixel width and height. It also turns the screen density into a bucket
 * name such as "xhdpi" and stores it in the static size. Until onCreate has run, the width and
 * height read 0 and size is null.
 */
package com.quabera.wallpaper;

import android.app.Application;
import android.content.Context;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

public class App extends Application {

    /**
     * All get and post calls go through this single instance, so any settings applied to it, such
     * as headers or timeouts, affect every request.
     */
    public static AsyncHttpClient client = new AsyncHttpClient();
    private static final String BASE_URL = "http://api.example/wallpaper/api_wallpaper";
    private static int screenWidth;
    private static int screenHeight;
    /**
     * Set by onCreate from the screen density. setSize can overwrite it later from anywhere.
     */
    public static String size;

    public static int getScreenWidth() { return screenWidth;}
    public static int getScreenHeight() { return screenHeight; }
    public static String getSize(){return size;}
    public static void setSize(String sz){size = sz;}


    public static void get(String url, RequestParams params, AsyncHttpResponseHandler responseHandler) {
        // The handler's callbacks fire asynchronously, after this method has already returned.
        client.get(getAbsoluteUrl(url), params, responseHandler);
    }

    public static void post(String url, RequestParams params, AsyncHttpResponseHandler responseHandler) {
        client.post(getAbsoluteUrl(url), params, responseHandler);
    }

    private static String getAbsoluteUrl(String relativeUrl) {
        // Plain string joining, so the relative path must bring its own leading slash. "/list"
        // gives ".../api_wallpaper/list", while "list" gives ".../api_wallpaperlist".
        return BASE_URL + relativeUrl;
    }


    @Override
    public void onCreate() {
        super.onCreate();

        DisplayMetrics dm = new DisplayMetrics();
        WindowManager wm = (WindowManager) getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
        // Fills dm with the default display's size in pixels.
        wm.getDefaultDisplay().getMetrics(dm);

        screenWidth = dm.widthPixels;
        screenHeight = dm.heightPixels;

        // After the loop below, this always holds one of the six bucket values. For example, 420
        // is not above 480 and becomes xxhdpi, 120 stays ldpi, and 700 becomes xxxhdpi.
        int densityDpi = getApplicationContext().getResources().getDisplayMetrics().densityDpi;
        // A tv or in-between density (such as 420 or 560 dpi) takes the next of the six standard
        // buckets up, as Android's own resources do, and one above the top bucket takes the top.
        for (int bucket : new int[]{DisplayMetrics.DENSITY_LOW, DisplayMetrics.DENSITY_MEDIUM, DisplayMetrics.DENSITY_HIGH, DisplayMetrics.DENSITY_XHIGH, DisplayMetrics.DENSITY_XXHIGH, DisplayMetrics.DENSITY_XXXHIGH}) {
            if (densityDpi <= bucket || bucket == DisplayMetrics.DENSITY_XXXHIGH) {
                densityDpi = bucket;
                break;
            }
        }
        switch(densityDpi){
            case DisplayMetrics.DENSITY_LOW:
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
                size="xxhdpi";
                break;
            case DisplayMetrics.DENSITY_XXXHIGH:
                size="xxxhdpi";
                break;
            default:
                size = "ldpi";
                break;
        }


    }
}
