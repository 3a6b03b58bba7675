package org.alredor.core.util;

/**
 * Maps view pixels onto the logical game surface, which is stretched over the whole view.
 */
public final class AndroidViewportMapping {
    private AndroidViewportMapping() {
    }

    /**
     * Proportional mapping clamped to 0..logical-1. Example: 540 of a 1080 pixel view with 512
     * logical columns gives 256.
     */
    public static int screenToLogicalFullView(float px, float viewSize, int logical) {
        if (logical <= 0) {
            return 0;
        }
        float size = Math.max(1f, viewSize);
        int value = (int) (px * logical / size);
        return Math.max(0, Math.min(logical - 1, value));
    }

    /** Logical units covered by one view pixel. */
    public static float gameUnitsPerScreenPixel(float viewPx, int logical) {
        return logical / Math.max(1f, viewPx);
    }
}
