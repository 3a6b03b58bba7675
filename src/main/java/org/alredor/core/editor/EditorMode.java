package org.alredor.core.editor;

/**
 * Editor modes. The constant names are persisted (palette favourites "WALL:7") and parsed back
 * with valueOf from chip ids and palette verbs, so they must not be renamed.
 */
public enum EditorMode {
    /** Each label is the chip text; each help line follows "Name - " on the MENU page. */
    MENU("Menu", "Planes, mode list and editor help"),
    WALL("Wall", "Place boundary walls on tile edges"),
    DOOR("Door", "Place doors and gates on tile edges"),
    OBJECT("Object", "Place scenery objects"),
    NPC("NPC", "Spawn NPCs with radius and respawn"),
    FLOOR("Floor", "Paint floors, textures and heights"),
    ITEM("Item", "Spawn ground items"),
    MOVE("Move", "Pick up an entity and drop it elsewhere"),
    REMOVE("Remove", "Remove the entity on a clicked tile"),
    PUBLISH("Publish", "Publish the landscape to the server"),
    TOOLS("Tools", "View toggles: HUD, grid, roofs, camera");

    private final String displayName;
    private final String helpLine;

    EditorMode(String displayName, String helpLine) {
        this.displayName = displayName;
        this.helpLine = helpLine;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getHelpLine() {
        return helpLine;
    }

    /**
     * The MENU page rows: every mode except MENU, in key order (1-8), then PUBLISH and TOOLS.
     */
    public static EditorMode[] primaryModes() {
        return new EditorMode[] {WALL, DOOR, OBJECT, NPC, FLOOR, ITEM, MOVE, REMOVE, PUBLISH, TOOLS};
    }
}
