/*
 * Stands in for the Glide image library (com.github.bumptech.glide), which is served only as an
 * Android AAR. It holds just the calls PlayHubImageLoader makes.
 */
package com.bumptech.glide.request;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.DownsampleStrategy;

/**
 * Options of a load. The view's own scale type places the picture (centerInside), the picture is
 * set at once (dontAnimate) and the decoder always scales down to the view (AT_MOST), so the
 * stand-in takes them as given.
 */
public final class RequestOptions {

    public RequestOptions diskCacheStrategy(DiskCacheStrategy strategy) {
        return this;
    }

    public RequestOptions downsample(DownsampleStrategy strategy) {
        return this;
    }

    public RequestOptions centerInside() {
        return this;
    }

    public RequestOptions dontAnimate() {
        return this;
    }
}
