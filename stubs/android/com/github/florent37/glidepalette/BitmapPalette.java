/*
 * Stand-in for com.github.florent37.glidepalette.BitmapPalette (GlidePalette is not served by the
 * registries reached here). Own small code: the profile constants and the callback the apps use.
 */
package com.github.florent37.glidepalette;

import android.support.annotation.Nullable;
import android.support.v7.graphics.Palette;

public abstract class BitmapPalette {

    public static final class Profile {
        public static final int VIBRANT = 0;
    }

    public interface CallBack {
        void onPaletteLoaded(@Nullable Palette palette);
    }
}
