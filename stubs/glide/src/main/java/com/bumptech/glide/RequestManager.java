/*
 * Stands in for the Glide image library (com.github.bumptech.glide), which is served only as an
 * Android AAR. It holds just the calls PlayHubImageLoader makes.
 */
package com.bumptech.glide;

import android.graphics.drawable.Drawable;
import android.view.View;

import java.util.Map;
import java.util.WeakHashMap;

/** Starts loads and cancels the load bound to a view. */
public final class RequestManager {

    /** The load each view waits for; a finished load applies only while it is still the one. */
    private final Map<View, RequestBuilder<?>> current = new WeakHashMap<>();

    RequestManager() {
    }

    public RequestBuilder<Drawable> load(String url) {
        return new RequestBuilder<>(this, url);
    }

    public void clear(View view) {
        synchronized (current) {
            current.remove(view);
        }
    }

    void bind(View view, RequestBuilder<?> request) {
        synchronized (current) {
            current.put(view, request);
        }
    }

    boolean isCurrent(View view, RequestBuilder<?> request) {
        synchronized (current) {
            return current.get(view) == request;
        }
    }
}
