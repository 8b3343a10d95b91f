/*
 * Runs the shared grid tests for the changer app, picked by package.
 */
package com.quabera.changerrandomlywallpaper;

import com.quabera.apptest.AbstractGridTest;

public class GridTest extends AbstractGridTest {
}
