/*
 * Runs the shared wallpaper job tests for the car app, picked by package.
 */
package com.quabera.carwallpaper;

import com.quabera.apptest.AbstractWallpaperJobTest;

public class WallpaperJobTest extends AbstractWallpaperJobTest {
}
