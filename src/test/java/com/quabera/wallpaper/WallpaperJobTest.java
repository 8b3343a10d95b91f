/*
 * Runs the shared wallpaper job tests for the nature app, picked by package.
 */
package com.quabera.wallpaper;

import com.quabera.apptest.AbstractWallpaperJobTest;

public class WallpaperJobTest extends AbstractWallpaperJobTest {
}
