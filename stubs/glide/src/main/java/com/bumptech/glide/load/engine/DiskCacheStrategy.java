/*
 * Stands in for the Glide image library (com.github.bumptech.glide), which is served only as an
 * Android AAR. It holds just the calls PlayHubImageLoader makes.
 */
package com.bumptech.glide.load.engine;

/** Disk caching choice of a request; this stand-in keeps no disk cache. */
public final class DiskCacheStrategy {

    public static final DiskCacheStrategy AUTOMATIC = new DiskCacheStrategy();

    private DiskCacheStrategy() {
    }
}
