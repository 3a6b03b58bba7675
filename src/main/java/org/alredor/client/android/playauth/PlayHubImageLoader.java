/*
 * Binds a trimmed URL to an ImageView through Glide and keeps the view's background at the
 * placeholder colour until the image for that same URL is ready. The URL is stored as the view's
 * tag before loading starts. The success listener compares the tag with the URL its load was
 * started for, so a reused view whose tag has since changed keeps its background.
 */
package org.alredor.client.android.playauth;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.resource.bitmap.DownsampleStrategy;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;

/** Thin Glide wrapper for Play companion hub thumbnails. */
public final class PlayHubImageLoader {

    /**
     * Shared by every load: images are scaled down to fit inside the view without cropping, shown
     * without a fade, and cached on disk with Glide's automatic strategy.
     */
    private static final RequestOptions REQUEST_OPTIONS = new RequestOptions()
            .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
            .downsample(DownsampleStrategy.AT_MOST)
            .centerInside()
            .dontAnimate();

    private PlayHubImageLoader() {}

    /**
     * Loads {@code url} into {@code view} via Glide, showing {@code placeholderColor} until the
     * image for the currently bound URL is ready.
     */
    public static void bind(Context context, ImageView view, String url, int placeholderColor) {
        if (view == null) {
            return;
        }
        String trimmed = url == null ? "" : url.trim();
        // The tag is set even for an empty URL, so a late callback from an earlier load sees a
        // mismatch.
        view.setTag(trimmed);
        if (trimmed.length() == 0) {
            // Cancels any pending request for this view, so an older image cannot land after the
            // reset.
            Glide.with(view).clear(view);
            view.setImageDrawable(null);
            view.setBackgroundColor(placeholderColor);
            return;
        }
        view.setBackgroundColor(placeholderColor);
        final String boundUrl = trimmed;
        // Uses the application context, so the request is not tied to an activity; a null context
        // falls back to the view's own.
        Glide.with((context == null ? view.getContext() : context).getApplicationContext())
                .load(trimmed)
                .apply(REQUEST_OPTIONS)
                .placeholder(new ColorDrawable(placeholderColor))
                .error(new ColorDrawable(placeholderColor))
                .listener(new RequestListener<Drawable>() {
                    @Override
                    public boolean onLoadFailed(
                            GlideException e,
                            Object model,
                            Target<Drawable> target,
                            boolean isFirstResource) {
                        // Returning false lets Glide show the error drawable, which is the
                        // placeholder colour.
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(
                            Drawable resource,
                            Object model,
                            Target<Drawable> target,
                            DataSource dataSource,
                            boolean isFirstResource) {
                        // The background is cleared only when this load still matches the view's
                        // tag, so a slow earlier load cannot remove the placeholder behind a newer
                        // one.
                        Object tag = view.getTag();
                        if (tag instanceof String && boundUrl.equals(tag)) {
                            view.setBackgroundColor(android.graphics.Color.TRANSPARENT);
                        }
                        // Returning false lets Glide set the drawable on the view itself.
                        return false;
                    }
                })
                .into(view);
    }
}
