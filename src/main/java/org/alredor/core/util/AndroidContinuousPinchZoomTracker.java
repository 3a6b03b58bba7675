/*
 * Reports each pinch sample as the current span divided by the span recorded at begin, so the
 * scale is relative to the gesture and is never chained across samples.
 */
package org.alredor.core.util;

/** Converts a two-finger span into a continuous gesture-local camera scale. */
public final class AndroidContinuousPinchZoomTracker {
    private static final double MIN_START_SPAN = 12.0;

    private boolean active;
    private double startSpan;

    public boolean begin(float startSpanPx) {
        reset();
        if (!Float.isFinite(startSpanPx) || startSpanPx < MIN_START_SPAN) return false;
        startSpan = startSpanPx;
        active = true;
        return true;
    }

    public float update(float currentSpanPx) {
        // NaN means there is no usable scale (inactive, non-finite or non-positive input); a 24 px
        // span from a 12 px start gives 2.0.
        if (!active || !Float.isFinite(currentSpanPx) || currentSpanPx <= 0f) return Float.NaN;
        final double scale = currentSpanPx / startSpan;
        return Double.isFinite(scale) && scale > 0.0 ? (float) scale : Float.NaN;
    }

    public boolean isActive() { return active; }

    public void reset() {
        active = false;
        startSpan = 0.0;
    }
}
