/*
 * Startup hook whose only method does nothing when it is called.
 */
package org.alredor.client.android;

import android.content.Context;

/**
 * No-op startup warmup hook.
 */
public final class PlayIntegrityWarmup {
    private PlayIntegrityWarmup() {
    }

    public static void maybeStart(Context context) {
    }
}
