package com.quabera.carwallpaper;

import com.quabera.apptest.AppStart;

/** Starts the car app: see the README. */
public class Start extends AppStart {
}
