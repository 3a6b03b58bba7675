package org.alredor.core.editor;

/**
 * One row of the editor catalog: a wall, door, object, NPC, floor or item the user can place.
 * Floor rows carry the overlay byte and the map colour of their tile definition; negative floor
 * ids are the special brushes (-1 grass, -2 roof/shadow clear, -3 erase, -(1000+t) texture t).
 */
public final class EditorCatalogEntry {

    private final int id;
    private final String name;
    private final EditorMode mode;
    private final EntityKind kind;
    private final WallCategory wallCategory;
    private final NpcCategory npcCategory;
    private final int level;
    private final boolean aggressive;
    private final boolean solid;
    private final int overlay;
    private final int tileColour;
    private final String command1;
    private final String command2;
    private final String detailInfo;

    public EditorCatalogEntry(int id, String name, EditorMode mode, EntityKind kind,
            WallCategory wallCategory, NpcCategory npcCategory, int level, boolean aggressive,
            boolean solid, int overlay, int tileColour, String command1, String command2,
            String detailInfo) {
        this.id = id;
        this.name = name;
        this.mode = mode;
        this.kind = kind;
        this.wallCategory = wallCategory;
        this.npcCategory = npcCategory;
        this.level = level;
        this.aggressive = aggressive;
        this.solid = solid;
        this.overlay = overlay;
        this.tileColour = tileColour;
        this.command1 = command1;
        this.command2 = command2;
        this.detailInfo = detailInfo;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public EntityKind getKind() {
        return kind;
    }

    public WallCategory getWallCategory() {
        return wallCategory;
    }

    public NpcCategory getNpcCategory() {
        return npcCategory;
    }

    /** The tile definition's map colour (0 when none); callers mask it to RGB. */
    public int getTileColour() {
        return tileColour;
    }

    public String getDetailInfo() {
        return detailInfo;
    }
}
