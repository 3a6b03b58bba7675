/*
 * Stands in for the Glide image library (com.github.bumptech.glide), which is served only as an
 * Android AAR. It holds just the calls PlayHubImageLoader makes.
 */
package com.bumptech.glide;

import android.content.Context;
import android.view.View;

/** Entry point: a request manager for a context or a view. */
public final class Glide {

    private static final RequestManager MANAGER = new RequestManager();

    private Glide() {
    }

    public static RequestManager with(Context context) {
        return MANAGER;
    }

    public static RequestManager with(View view) {
        return MANAGER;
    }
}
