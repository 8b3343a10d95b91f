package com.quabera.sportwallpaper;

import com.quabera.apptest.AppStart;

/** Starts the sport app: see the README. */
public class Start extends AppStart {
}
