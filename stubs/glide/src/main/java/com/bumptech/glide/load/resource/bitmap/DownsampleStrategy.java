/*
 * Stands in for the Glide image library (com.github.bumptech.glide), which is served only as an
 * Android AAR. It holds just the calls PlayHubImageLoader makes.
 */
package com.bumptech.glide.load.resource.bitmap;

/** How a picture is scaled down while decoding; AT_MOST halves it until it fits the view. */
public final class DownsampleStrategy {

    public static final DownsampleStrategy AT_MOST = new DownsampleStrategy();

    private DownsampleStrategy() {
    }
}
