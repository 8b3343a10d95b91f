package com.quabera.wallpaper;

import com.quabera.apptest.AppStart;

/** Starts the nature app: see the README. */
public class Start extends AppStart {
}
