/*
 * Runs the shared grid tests for the sport app, picked by package.
 */
package com.quabera.sportwallpaper;

import com.quabera.apptest.AbstractGridTest;

public class GridTest extends AbstractGridTest {
}
