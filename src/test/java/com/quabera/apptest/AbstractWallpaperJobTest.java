/*
 * Drives the app's gcm.SetWallpaperJob receiver by calling onReceive directly, then moves the main
 * looper's clock forward to see when and what reaches WallpaperManager, which WallpaperShadow
 * keeps in a static field. The tests expect three paths. Online, the job downloads a URL stored in
 * PREF_CHANGE into a .jpeg in the cache dir. Offline, it reuses a cached .jpeg. With nothing
 * stored, it shows a toast.
 */
package com.quabera.apptest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;

import com.quabera.api.WallpaperApiServer;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/** The random wallpaper change on the alarm's broadcast. */
@Config(shadows = WallpaperShadow.class)
public abstract class AbstractWallpaperJobTest extends AppTestBase {

    private void broadcast() throws Exception {
        // The receiver is loaded by reflection from the app's own package, so one test body serves
        // every app.
        BroadcastReceiver job = (BroadcastReceiver) appClass("gcm.SetWallpaperJob").newInstance();
        job.onReceive(context, new Intent(context, job.getClass()));
    }

    private void passMinutes(int minutes) {
        // idleFor advances the paused looper's clock and runs each task due within that span, so
        // delayed posts fire without real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(minutes));
    }

    @Before
    public void noWallpaperYet() {
        // The shadow's field is static and would carry the last test's bitmap over, so every test
        // starts from null.
        WallpaperShadow.wallpaper = null;
    }

    private Bitmap wallpaper() {
        return WallpaperShadow.wallpaper;
    }

    private static void assertColour(int expected, int actual) {
        // Alpha is ignored, and each channel may differ by at most 7 because JPEG shifts colours
        // slightly. For example, an expected red of 30 passes with 36 and fails with 38.
        assertTrue(Math.abs(Color.red(expected) - Color.red(actual)) < 8
                && Math.abs(Color.green(expected) - Color.green(actual)) < 8
                && Math.abs(Color.blue(expected) - Color.blue(actual)) < 8);
    }

    @Test
    public void onlineDownloadsAStoredPathAndSetsItFiveMinutesLater() throws Exception {
        // PREF_CHANGE holds a JSON array of URLs; this one is the third image of the app's type,
        // for example id 103 for the nature app.
        setPref("PREF_CHANGE", "[\"http://127.0.0.1:" + server.getPort() + "/images/" + imageId(3) + "/full.png\"]");
        broadcast();
        // The download finishes on another thread, so the main looper is idled until exactly one
        // non-empty .jpeg appears.
        waitFor("the download saved", () -> {
            File[] files = context.getCacheDir().listFiles((dir, name) -> name.endsWith(".jpeg"));
            return files.length == 1 && files[0].length() > 0;
        });
        // Nothing after 4 minutes and a wallpaper after 5 pins the delay between download and set
        // to that last minute.
        passMinutes(4);
        assertNull(wallpaper());
        passMinutes(1);
        assertColour(WallpaperApiServer.colourOf(imageId(3)).getRGB(), wallpaper().getPixel(5, 5));
    }

    @Test
    public void offlineSetsAnImageFromTheCache() throws Exception {
        Bitmap stored = Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888);
        stored.eraseColor(Color.rgb(30, 140, 200));
        // Seeds the cache with a decodable JPEG of one colour, the only image the offline run can
        // use.
        try (FileOutputStream out = new FileOutputStream(new File(context.getCacheDir(), "1700000000.jpeg"))) {
            stored.compress(Bitmap.CompressFormat.JPEG, 100, out);
        }
        goOffline();
        broadcast();
        passMinutes(5);
        assertColour(Color.rgb(30, 140, 200), wallpaper().getPixel(5, 5));
    }

    @Test
    public void offlineSkipsACachedFileThatDoesNotDecode() throws Exception {
        try (FileOutputStream out = new FileOutputStream(new File(context.getCacheDir(), "1700000000.jpeg"))) {
            // These bytes are no JPEG, so no wallpaper may be set from them.
            out.write("cut short".getBytes());
        }
        goOffline();
        broadcast();
        passMinutes(5);
        assertNull(wallpaper());
    }

    @Test
    public void nothingStoredShowsTheErrorAsAToast() throws Exception {
        broadcast();
        assertNotNull(ShadowToast.getTextOfLatestToast());
        // Clearing the toast makes the second assertion prove the offline run showed its own
        // toast.
        ShadowToast.reset();
        goOffline();
        broadcast();
        assertNotNull(ShadowToast.getTextOfLatestToast());
        passMinutes(5);
        assertNull(wallpaper());
        assertEquals(0, context.getCacheDir().listFiles((dir, name) -> name.endsWith(".jpeg")).length);
    }
}
