/*
 * Runs the shared grid tests for the car app, picked by package.
 */
package com.quabera.carwallpaper;

import com.quabera.apptest.AbstractGridTest;

public class GridTest extends AbstractGridTest {
}
