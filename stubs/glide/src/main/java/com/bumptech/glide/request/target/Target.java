/*
 * Stands in for the Glide image library (com.github.bumptech.glide), which is served only as an
 * Android AAR. It holds just the calls PlayHubImageLoader makes.
 */
package com.bumptech.glide.request.target;

/** The place a load's picture goes to, passed back to the listener. */
public interface Target<R> {
}
