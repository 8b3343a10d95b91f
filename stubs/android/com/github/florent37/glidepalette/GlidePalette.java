/*
 * Stand-in for com.github.florent37.glidepalette.GlidePalette (not served by the registries reached
 * here). Own small code: a Glide RequestListener that builds the Palette of each bitmap it is
 * handed, keeps it under the image's url, and calls back.
 */
package com.github.florent37.glidepalette;

import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.annotation.Nullable;
import android.support.v7.graphics.Palette;
import android.util.LruCache;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

import java.util.ArrayList;
import java.util.List;

public class GlidePalette extends BitmapPalette implements RequestListener<Drawable> {

    private static final LruCache<String, Palette> CACHE = new LruCache<>(100);

    private final String url;
    private final List<CallBack> callBacks = new ArrayList<>();

    private GlidePalette(String url) {
        this.url = url;
    }

    public static GlidePalette with(String url) {
        return new GlidePalette(url);
    }

    /** Only {@link Profile#VIBRANT} is defined; the callback gets the whole palette either way. */
    public GlidePalette use(int profile) {
        return this;
    }

    /** Crossfading applies to views the library paints itself; a callback paints none. */
    public GlidePalette crossfade(boolean crossfade) {
        return this;
    }

    public GlidePalette intoCallBack(CallBack callBack) {
        callBacks.add(callBack);
        return this;
    }

    @Override
    public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
        return false;
    }

    @Override
    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
        Palette palette = url == null ? null : CACHE.get(url);
        if (palette == null && resource instanceof BitmapDrawable) {
            palette = Palette.generate(((BitmapDrawable) resource).getBitmap());
            if (url != null) CACHE.put(url, palette);
        }
        for (CallBack callBack : callBacks) {
            callBack.onPaletteLoaded(palette);
        }
        return false;
    }
}
