/*
 * Runs the shared wallpaper job tests for the sport app, picked by package.
 */
package com.quabera.sportwallpaper;

import com.quabera.apptest.AbstractWallpaperJobTest;

public class WallpaperJobTest extends AbstractWallpaperJobTest {
}
