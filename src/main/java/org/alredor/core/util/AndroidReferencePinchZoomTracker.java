package org.alredor.core.util;

/**
 * Tracks a pinch as a series of small incremental zoom steps relative to the
 * last accepted span.
 */
public final class AndroidReferencePinchZoomTracker {
    private static final double MIN_START_SPAN = 12.0;
    private static final double MAX_SPAN_RATIO_PER_SAMPLE = 1.08;
    private static final double MAX_PLAUSIBLE_SPAN_RATIO = 1.75;
    private static final double MIN_RELATIVE_CHANGE = 0.0035;
    private static final double MIN_NOISE_PIXELS = 1.25;

    private boolean active;
    private double previousAcceptedSpan;

    public boolean begin(float startSpanPx) {
        reset();
        if (!Float.isFinite(startSpanPx) || startSpanPx < MIN_START_SPAN) return false;
        active = true;
        previousAcceptedSpan = startSpanPx;
        return true;
    }

    /**
     * Returns the continuous factor to feed {@link AndroidReferenceCameraZoom} for this
     * incremental pinch step, or exactly 1.0 when the sample should be ignored.
     */
    public double update(float currentSpanPx) {
        if (!active || !Float.isFinite(currentSpanPx) || currentSpanPx <= 0f) return 1.0;
        final double currentSpan = currentSpanPx;
        // Ratios are taken against the last accepted span, so each step is incremental.
        final double incrementalSpanRatio = currentSpan / previousAcceptedSpan;
        if (!Double.isFinite(incrementalSpanRatio) || incrementalSpanRatio <= 0.0) return 1.0;
        // An implausible jump is taken as the new baseline without applying it.
        if (incrementalSpanRatio > MAX_PLAUSIBLE_SPAN_RATIO
                || incrementalSpanRatio < 1.0 / MAX_PLAUSIBLE_SPAN_RATIO) {
            previousAcceptedSpan = currentSpan;
            return 1.0;
        }
        // Changes under 1.25 px, or 0.35% of a larger span, are noise and leave the baseline.
        final double noiseThreshold = Math.max(MIN_NOISE_PIXELS, previousAcceptedSpan * MIN_RELATIVE_CHANGE);
        if (Math.abs(currentSpan - previousAcceptedSpan) < noiseThreshold) return 1.0;

        // Each step is limited to a factor between 1/1.08 and 1.08.
        final double stepFactor = clamp(incrementalSpanRatio, 1.0 / MAX_SPAN_RATIO_PER_SAMPLE, MAX_SPAN_RATIO_PER_SAMPLE);
        previousAcceptedSpan = currentSpan;

        // Inverts the step and doubles its distance from 1.0.
        final double factor = (1.0 / stepFactor - 1.0) * 2.0 + 1.0;
        return Double.isFinite(factor) && factor > 0.0 ? factor : 1.0;
    }

    public boolean isActive() { return active; }

    public void reset() {
        active = false;
        previousAcceptedSpan = 0.0;
    }

    private static double clamp(double value, double min, double max) {
        return Math.max(min, Math.min(max, value));
    }
}
