package com.quabera.carwallpaper.model;

/**
 * Answer of /like_dislike; status_code "1" means the like or unlike was taken.
 */
public class ResponseLike {
    /**
     * Set by Gson from the same key; null when it is absent.
     */
    private String status_code;

    public String getStatus_code() {
        return status_code;
    }
}
