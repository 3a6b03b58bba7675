/*
 * Elevation tool choices, each holding the fixed label that getDisplayName returns for display.
 */
package org.alredor.core.editor;

public enum ElevationMode {
    RAISE("Raise (+)"),
    LOWER("Lower (-)"),
    SET("Set Height"),
    FLATTEN("Flatten"),
    SMOOTH("Smooth"),
    PICK_HEIGHT("Pick Height");

    private final String displayName;

    ElevationMode(String displayName) {
        this.displayName = displayName;
    }

    public String getDisplayName() {
        return displayName;
    }
}
