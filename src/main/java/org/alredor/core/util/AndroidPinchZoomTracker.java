/*
 * Smooths pinch scale against a fixed starting span. Each sample is clamped to 0.35–3.0 and
 * snapped to 1.0 inside a small dead zone. An exponential filter, weighted by the time since the
 * last sample, then moves the scale toward that target, with the change limited on each step.
 * Until begin succeeds, update returns the last filtered scale, and reset restores it to 1.0.
 */
package org.alredor.core.util;

/** Filters live pinch samples without replacing the gesture baseline mid-gesture. */
public final class AndroidPinchZoomTracker {
    private static final double MIN_START_SPAN = 12.0;
    private static final double MIN_SCALE = 0.35;
    private static final double MAX_SCALE = 3.0;
    private static final double MAX_CHANGE_PER_SAMPLE = 0.15;
    private static final double START_DEAD_ZONE = 0.012;
    private static final double FILTER_TIME_CONSTANT_MS = 24.0;
    private static final long MAX_FILTER_ELAPSED_MS = 50L;

    private boolean active;
    private double startSpan;
    private long lastSampleAtMs;
    private double filteredScale = 1.0;
    private double lastRawScale = 1.0;

    public boolean begin(float startSpanPx, long nowMs) {
        reset();
        if (!Float.isFinite(startSpanPx) || startSpanPx < MIN_START_SPAN) return false;
        startSpan = startSpanPx;
        lastSampleAtMs = nowMs;
        active = true;
        return true;
    }

    public float update(float currentSpanPx, long nowMs) {
        if (!active || !Float.isFinite(currentSpanPx) || currentSpanPx <= 0f) return (float) filteredScale;
        final double rawScale = clamp(currentSpanPx / startSpan, MIN_SCALE, MAX_SCALE);
        final double targetScale = Math.abs(rawScale - 1.0) < START_DEAD_ZONE ? 1.0 : rawScale;
        // Elapsed time is capped at 50 ms and falls back to 16 ms when the stored time is zero or
        // the clock has not moved forward.
        final long elapsed = lastSampleAtMs > 0 && nowMs > lastSampleAtMs
                ? Math.min(MAX_FILTER_ELAPSED_MS, nowMs - lastSampleAtMs)
                : 16L;
        lastSampleAtMs = nowMs;
        // With 16 ms elapsed, alpha = 1 - e^(-16/24) ≈ 0.49, so the scale covers about half the
        // distance to the target.
        final double alpha = 1.0 - Math.exp(-elapsed / FILTER_TIME_CONSTANT_MS);
        final double candidate = filteredScale + (targetScale - filteredScale) * alpha;
        // A step is limited to 15% of the current scale, and is at least 0.012: moving from 1.0
        // toward 2.0, the candidate 1.49 is cut to 1.15.
        final double maxStep = Math.max(START_DEAD_ZONE, Math.abs(filteredScale) * MAX_CHANGE_PER_SAMPLE);
        filteredScale = clamp(
                clamp(candidate, filteredScale - maxStep, filteredScale + maxStep),
                MIN_SCALE,
                MAX_SCALE);
        lastRawScale = targetScale;
        if (Math.abs(filteredScale - 1.0) < 0.002) filteredScale = 1.0;
        return (float) filteredScale;
    }

    public boolean isActive() { return active; }

    public void reset() {
        active = false;
        startSpan = 0.0;
        filteredScale = 1.0;
        lastRawScale = 1.0;
        lastSampleAtMs = 0L;
    }

    private static double clamp(double value, double min, double max) {
        return Math.max(min, Math.min(max, value));
    }
}
