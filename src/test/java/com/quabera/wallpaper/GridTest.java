/*
 * Runs the shared grid tests for the nature app, picked by package.
 */
package com.quabera.wallpaper;

import com.quabera.apptest.AbstractGridTest;

public class GridTest extends AbstractGridTest {
}
