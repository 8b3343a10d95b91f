/*
 * Runs the shared tile tests for the car app, picked by package.
 */
package com.quabera.carwallpaper;

import com.quabera.apptest.AbstractTileTest;

public class TileTest extends AbstractTileTest {
}
