/*
 * Runs the shared tile tests for the nature app, picked by package.
 */
package com.quabera.wallpaper;

import com.quabera.apptest.AbstractTileTest;

public class TileTest extends AbstractTileTest {
}
