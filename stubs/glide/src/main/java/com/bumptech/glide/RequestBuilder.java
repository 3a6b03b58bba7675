/*
 * Stands in for the Glide image library (com.github.bumptech.glide), which is served only as an
 * Android AAR. It holds just the calls PlayHubImageLoader makes.
 */
package com.bumptech.glide;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * One load: fetches the URL on a background thread, decodes it and sets the picture on the view
 * on the main thread, telling the listener first. A failed fetch or decode shows the error
 * drawable.
 */
public final class RequestBuilder<T> {

    private static final ExecutorService FETCHER = Executors.newFixedThreadPool(2, r -> {
        Thread thread = new Thread(r, "image-fetch");
        thread.setDaemon(true);
        return thread;
    });

    private final RequestManager manager;
    private final String url;
    /**
     * The options set through apply are stored but never read here, so they have no effect, unlike
     * Glide, which applies them to the load.
     */
    private RequestOptions options = new RequestOptions();
    private Drawable placeholder;
    private Drawable error;
    private RequestListener<T> listener;

    RequestBuilder(RequestManager manager, String url) {
        this.manager = manager;
        this.url = url;
    }

    public RequestBuilder<T> apply(RequestOptions options) {
        this.options = options;
        return this;
    }

    public RequestBuilder<T> placeholder(Drawable drawable) {
        this.placeholder = drawable;
        return this;
    }

    public RequestBuilder<T> error(Drawable drawable) {
        this.error = drawable;
        return this;
    }

    public RequestBuilder<T> listener(RequestListener<T> listener) {
        this.listener = listener;
        return this;
    }

    @SuppressWarnings("unchecked")
    public Target<T> into(ImageView view) {
        Target<T> target = new Target<T>() { };
        manager.bind(view, this);
        view.setImageDrawable(placeholder);
        Handler main = new Handler(Looper.getMainLooper());
        // The size is read at call time, so a view that is not yet laid out gives 0 and no
        // downsampling, unlike Glide, which waits until the view has a size.
        int maxWidth = view.getWidth();
        int maxHeight = view.getHeight();
        FETCHER.execute(() -> {
            Bitmap bitmap = null;
            Exception failure = null;
            try {
                bitmap = fetch(url, maxWidth, maxHeight);
            } catch (Exception e) {
                failure = e;
            }
            final Bitmap loaded = bitmap;
            final Exception cause = failure;
            main.post(() -> {
                if (!manager.isCurrent(view, this)) {
                    return;
                }
                if (loaded == null) {
                    GlideException e = new GlideException("Failed to load " + url, cause);
                    if (listener == null || !listener.onLoadFailed(e, url, target, true)) {
                        view.setImageDrawable(error);
                    }
                    return;
                }
                Drawable drawable = new BitmapDrawable(view.getResources(), loaded);
                if (listener == null || !listener.onResourceReady((T) drawable, url, target,
                        DataSource.REMOTE, true)) {
                    view.setImageDrawable(drawable);
                }
            });
        });
        return target;
    }

    /** Decodes the picture, halving its size while it is larger than the view (AT_MOST). */
    private Bitmap fetch(String address, int maxWidth, int maxHeight) throws Exception {
        // Each load is fetched over the network with no memory or disk cache, unlike Glide, which
        // caches results.
        HttpURLConnection conn = (HttpURLConnection) new URL(address).openConnection();
        try {
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            int code = conn.getResponseCode();
            if (code < 200 || code >= 300) {
                throw new java.io.IOException("HTTP " + code);
            }
            byte[] data;
            try (InputStream in = conn.getInputStream()) {
                data = in.readAllBytes();
            }
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(data, 0, data.length, bounds);
            if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
                throw new java.io.IOException("not an image");
            }
            BitmapFactory.Options decode = new BitmapFactory.Options();
            decode.inSampleSize = 1;
            while (maxWidth > 0 && maxHeight > 0
                    && (bounds.outWidth / (decode.inSampleSize * 2) >= maxWidth
                    || bounds.outHeight / (decode.inSampleSize * 2) >= maxHeight)) {
                decode.inSampleSize *= 2;
            }
            Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, decode);
            if (bitmap == null) {
                throw new java.io.IOException("not an image");
            }
            return bitmap;
        } finally {
            conn.disconnect();
        }
    }
}
