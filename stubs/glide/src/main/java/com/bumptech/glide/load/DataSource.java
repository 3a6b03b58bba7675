/*
 * Stands in for the Glide image library (com.github.bumptech.glide), which is served only as an
 * Android AAR. It holds just the calls PlayHubImageLoader makes.
 */
package com.bumptech.glide.load;

/** Where a loaded picture came from. */
public enum DataSource {
    LOCAL,
    REMOTE,
    DATA_DISK_CACHE,
    RESOURCE_DISK_CACHE,
    MEMORY_CACHE
}
