/*
 * Runs the shared wallpaper job tests for the changer app, picked by package.
 */
package com.quabera.changerrandomlywallpaper;

import com.quabera.apptest.AbstractWallpaperJobTest;

public class WallpaperJobTest extends AbstractWallpaperJobTest {
}
