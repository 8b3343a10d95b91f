/*
 * Runs the shared tile tests for the sport app, picked by package.
 */
package com.quabera.sportwallpaper;

import com.quabera.apptest.AbstractTileTest;

public class TileTest extends AbstractTileTest {
}
