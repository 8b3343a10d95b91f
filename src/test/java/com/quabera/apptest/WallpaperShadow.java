package com.quabera.apptest;

import android.app.WallpaperManager;
import android.graphics.Bitmap;
import android.graphics.Rect;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Test helper: Robolectric 4.18.1's own WallpaperManager shadow names a class SDK 35 lacks
 * (android.app.wallpaper.WallpaperDescription), so WallpaperManager cannot even load with it. This
 * one keeps the last bitmap set instead, and like the framework's own fails on a null bitmap.
 */
@Implements(WallpaperManager.class)
public class WallpaperShadow {
    /**
     * Static, so it outlives a test; AbstractWallpaperJobTest clears it before each.
     */
    static Bitmap wallpaper;

    @Implementation
    protected int setBitmap(Bitmap fullImage, Rect visibleCropHint, boolean allowBackup, int which) {
        if (fullImage == null) throw new NullPointerException("the framework compresses the bitmap it is given");
        wallpaper = fullImage;
        return 1;
    }
}
