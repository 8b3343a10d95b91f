package com.quabera.changerrandomlywallpaper;

import com.quabera.apptest.AppStart;

/** Starts the changer app: see the README. */
public class Start extends AppStart {
}
