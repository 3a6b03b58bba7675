/*
 * Editor panel layouts with display names; next() follows declaration order, Classic to Wide to
 * Touch, then wraps back to Classic.
 */
package org.alredor.core.editor;

public enum EditorLayoutMode {
    CLASSIC("Classic"),
    WIDE("Wide"),
    TOUCH("Touch");

    private final String displayName;

    private EditorLayoutMode(String name) {
        this.displayName = name;
    }

    public String getDisplayName() {
        return displayName;
    }

    public EditorLayoutMode next() {
        EditorLayoutMode[] vals = values();
        return vals[(ordinal() + 1) % vals.length];
    }
}
