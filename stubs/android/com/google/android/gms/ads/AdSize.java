/*
 * Stand-in for com.google.android.gms.ads.AdSize: the ad service is not rebuilt. Holds the size
 * the ad slot asks for.
 */
package com.google.android.gms.ads;

public final class AdSize {
    public static final int FULL_WIDTH = -1;

    final int width, height;

    public AdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
