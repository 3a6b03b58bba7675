package org.alredor.core.util;

/**
 * Maps a continuous gesture scale onto the zoom value captured when the
 * gesture started, rather than chaining values across events.
 */
public final class AndroidContinuousCameraZoom {
    private AndroidContinuousCameraZoom() {}

    public static double fromGestureBaseline(
            double gestureBaselineOffset,
            double continuousGestureScale,
            boolean inverted,
            double min,
            double max) {
        // The baseline is clamped first so an out-of-range start still yields a value in range.
        double offset = clamp(gestureBaselineOffset, min, max);
        // A non-positive or non-finite scale leaves the baseline unchanged.
        if (!Double.isFinite(continuousGestureScale) || continuousGestureScale <= 0.0) return offset;
        final double appliedScale = inverted ? 1.0 / continuousGestureScale : continuousGestureScale;
        if (!Double.isFinite(appliedScale) || appliedScale <= 0.0) return offset;
        // Dividing means a spread (scale 2) halves the offset: baseline 800 becomes 400 before
        // clamping.
        offset /= appliedScale;
        return clamp(offset, min, max);
    }

    private static double clamp(double value, double min, double max) {
        if (!Double.isFinite(value)) return min;
        return Math.max(min, Math.min(max, value));
    }
}
