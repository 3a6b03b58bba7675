/*
 * Cycles through two auto-level paint modes, each carrying a label for display.
 */
package org.alredor.core.editor;

public enum AutoLevelPaintMode {
    REPAIR_ONLY("Repair Only"),
    PAINT_AND_REPAIR("Paint+Repair");

    private final String displayName;

    AutoLevelPaintMode(String displayName) {
        this.displayName = displayName;
    }

    public String getDisplayName() {
        return displayName;
    }

    /**
     * Wraps around: PAINT_AND_REPAIR.next() gives (1+1)%2 = 0, which is REPAIR_ONLY.
     */
    public AutoLevelPaintMode next() {
        AutoLevelPaintMode[] v = values();
        return v[(ordinal() + 1) % v.length];
    }
}
