package com.quabera.apptest;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.loopj.android.http.AsyncHttpClient;
import com.quabera.api.WallpaperApiServer;
import com.quabera.wallpaper.R;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.Callable;

/**
 * Shared by every app's tests: a subclass in an app's package runs them for that app (its
 * robolectric.properties names the app's App). The API stand-in runs for each test and the app's
 * shared client is pointed at it. Every app's R has the same ids, so the nature app's R serves all.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class AppTestBase {

    protected WallpaperApiServer server;
    protected Context context;

    @Before
    public void startServer() throws Exception {
        context = RuntimeEnvironment.getApplication();
        server = new WallpaperApiServer();
        server.start();
        client().setProxy("127.0.0.1", server.getPort());
    }

    @After
    public void stopServer() throws Exception {
        // Glide decodes on its own threads and asks Glide.get() for a bitmap pool there, so let
        // this test's loads finish before Glide goes
        long settled = System.currentTimeMillis() + 300;
        waitFor("loads to finish", () -> System.currentTimeMillis() > settled);
        Glide.tearDown();
        server.stop();
    }

    /** The app under test's package. */
    protected String pkg() {
        return getClass().getPackage().getName();
    }

    /** The image type the app asks the API for. */
    protected String type() {
        // indexOf gives -1 for a package not in PACKAGES, and that throws
        // ArrayIndexOutOfBoundsException here.
        return WallpaperApiServer.TYPES[Arrays.asList(WallpaperApiServer.PACKAGES).indexOf(pkg())];
    }

    /** Id of the stand-in's n-th image of this app's type. */
    protected int imageId(int n) {
        return (Arrays.asList(WallpaperApiServer.PACKAGES).indexOf(pkg()) + 1) * 100 + n;
    }

    /** Name of the stand-in's n-th image of this app's type, as a tile shows it. */
    protected String tileName(int n) {
        String name = type().toLowerCase() + " wallpaper " + n;
        // Only the first letter is raised: type "Cars" with n 2 gives "Cars wallpaper 2".
        return Character.toUpperCase(name.charAt(0)) + name.substring(1);
    }

    @SuppressWarnings("unchecked")
    protected <T> Class<T> appClass(String simpleName) throws ClassNotFoundException {
        return (Class<T>) Class.forName(pkg() + "." + simpleName);
    }

    protected AsyncHttpClient client() throws Exception {
        // App.client must be a public static field; get(null) reads it without an instance.
        return (AsyncHttpClient) appClass("App").getField("client").get(null);
    }

    protected void goOffline() {
        // A null active network is what the app is shown when offline.
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    }

    protected String pref(String key) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(key, "");
    }

    protected void setPref(String key, String value) {
        // commit() rather than apply(), so the value is written before the test goes on.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(key, value).commit();
    }

    /** Runs the main looper until the condition holds; HTTP and Glide answer on other threads. */
    protected static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        // Gives up after 15 s; each turn runs 10 ms of main-looper time, then sleeps 10 ms of real
        // time for the other threads.
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            if (condition.call()) return;
            Thread.sleep(10);
        }
        fail("timed out waiting for " + what);
    }

    protected <T extends Activity> T launch(String simpleName) throws Exception {
        return Robolectric.buildActivity(this.<T>appClass(simpleName)).setup().get();
    }

    /** Starts the activity an earlier one asked for, as Android would. */
    @SuppressWarnings("unchecked")
    protected <T extends Activity> T follow(Activity from) throws Exception {
        Intent intent = shadowOf(from).getNextStartedActivity();
        // fail throws, so past this line the intent is never null.
        if (intent == null) fail("no activity was started");
        Class<T> cls = (Class<T>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    /** The page fragment the ViewPager made for a position. */
    protected Fragment page(FragmentActivity activity, int position) {
        // Relies on FragmentPagerAdapter's tag form "android:switcher:<pager id>:<position>".
        return activity.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.viewPager + ":" + position);
    }

    protected static RecyclerView grid(View root, int id) {
        return (RecyclerView) root.findViewById(id);
    }

    /** The view a grid shows at an adapter position, scrolling it into view first. */
    protected static View itemAt(final RecyclerView grid, final int position) throws Exception {
        grid.scrollToPosition(position);
        // The view holder exists only once layout has run after the scroll, hence the wait.
        waitFor("item " + position, () -> grid.findViewHolderForAdapterPosition(position) != null);
        return grid.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Whether an image view shows the given resource's bitmap. */
    protected boolean shows(ImageView view, int resId) {
        Drawable drawable = view.getDrawable();
        Bitmap expected = ((BitmapDrawable) context.getDrawable(resId)).getBitmap();
        // A drawable that is not a BitmapDrawable never counts; sameAs compares size, config and
        // pixels. The resource itself must be a BitmapDrawable, or the cast throws.
        return drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap().sameAs(expected);
    }
}
