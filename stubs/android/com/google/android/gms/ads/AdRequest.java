/*
 * Stand-in for com.google.android.gms.ads.AdRequest: the ad service is not rebuilt, so a request
 * carries nothing.
 */
package com.google.android.gms.ads;

public final class AdRequest {

    public static final class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
