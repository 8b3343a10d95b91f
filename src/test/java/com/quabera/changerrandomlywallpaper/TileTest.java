/*
 * Runs the shared tile tests for the changer app, picked by package.
 */
package com.quabera.changerrandomlywallpaper;

import com.quabera.apptest.AbstractTileTest;

public class TileTest extends AbstractTileTest {
}
