package org.alredor.core.util;

/**
 * Applies one pinch step to the camera zoom, truncating the scaled value to a
 * whole number before clamping it.
 */
public final class AndroidReferenceCameraZoom {
    private AndroidReferenceCameraZoom() {}

    public static double applyFactor(
            double currentZoom,
            double continuousSpanFactor,
            boolean zoomOutInsteadOfIn,
            double min,
            double max) {
        double zoom = clamp(currentZoom, min, max);
        if (!Double.isFinite(continuousSpanFactor) || continuousSpanFactor <= 0.0) return zoom;
        final double appliedFactor = zoomOutInsteadOfIn ? 1.0 / continuousSpanFactor : continuousSpanFactor;
        if (!Double.isFinite(appliedFactor) || appliedFactor <= 0.0) return zoom;
        zoom *= appliedFactor;
        // Truncating toward zero means 100.9 becomes 100, so small growth may be lost.
        return clamp((int)zoom, min, max);
    }

    private static double clamp(double value, double min, double max) {
        if (!Double.isFinite(value)) return min;
        return Math.max(min, Math.min(max, value));
    }
}
