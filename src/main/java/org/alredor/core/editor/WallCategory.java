/*
 * Wall groupings of all, boundary or scenery walls, each paired with the heading text that
 * getTitle returns.
 */
package org.alredor.core.editor;

public enum WallCategory {
    ALL("All Walls"),
    BOUNDARY("Boundary Walls (DoorDef)"),
    SCENERY("Scenery Walls (GameObjectDef)");

    private final String title;

    WallCategory(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }
}
