/*
 * Immutable description of the one thing a quest step wants highlighted: an NPC, scenery object,
 * wall boundary, ground item, inventory item, or nothing. Static factories fill only the fields
 * their type uses and leave the rest at -1 or 0. Callers then ask the matches methods about each
 * candidate they see. Location checks compare x exactly, or within one tile for NPCs, but mostly
 * compare y modulo 944, so y and y plus 944 count as the same row.
 */
package org.alredor.interfaces.misc;

public final class QuestTargetGlow {
    public static final int TYPE_NONE = 0;
    public static final int TYPE_NPC = 1;
    public static final int TYPE_OBJECT = 2;
    public static final int TYPE_GROUND_ITEM = 3;
    public static final int TYPE_INVENTORY_ITEM = 4;
    /** Wall / fence boundary. */
    public static final int TYPE_BOUNDARY = 5;

    /** RGB {@code 0x4C9AFF}. */
    public static final int GLOW_COLOUR = 5_020_415;

    /**
     * Selects which matches method can return true; TYPE_NONE makes isActive and every match
     * false.
     */
    private final int type;
    /**
     * Holds the NPC, object, boundary or item id, depending on type; -1 for none.
     */
    private final int catalogId;
    private final int worldX;
    private final int worldY;
    private final int plane;
    private final int inventoryItemId;
    private final String objectiveId;
    /**
     * True only for targets built by npcInArea; matchesNpcAt then tests the min/max box instead of
     * the single point.
     */
    private final boolean areaMatch;
    private final int minX;
    private final int maxX;
    private final int minY;
    private final int maxY;

    private QuestTargetGlow(int type, int catalogId, int worldX, int worldY, int plane, int inventoryItemId, String objectiveId, boolean areaMatch, int minX, int maxX, int minY, int maxY) {
        this.type = type;
        this.catalogId = catalogId;
        this.worldX = worldX;
        this.worldY = worldY;
        this.plane = plane;
        this.inventoryItemId = inventoryItemId;
        // A null objective id is stored as empty, so getObjectiveId never returns null.
        this.objectiveId = objectiveId != null ? objectiveId : "";
        this.areaMatch = areaMatch;
        this.minX = minX;
        this.maxX = maxX;
        this.minY = minY;
        this.maxY = maxY;
    }

    public static QuestTargetGlow none() {
        return new QuestTargetGlow(
            TYPE_NONE, -1, 0, 0, 0, -1, "", false, 0, 0, 0, 0);
    }

    public static QuestTargetGlow npc(int npcId, int worldX, int worldY, int plane, String objectiveId) {
        return new QuestTargetGlow(TYPE_NPC, npcId, worldX, worldY, plane, -1, objectiveId, false, 0, 0, 0, 0);
    }

    /** Glow any NPC of this type inside a region. */
    public static QuestTargetGlow npcInArea(int npcId, int fallbackX, int fallbackY, int plane, int minX, int maxX, int minY, int maxY, String objectiveId) {
        // The fallback point is stored as worldX/worldY; matchesNpcAt ignores it when areaMatch is
        // set, but getWorldX and getWorldY still return it.
        return new QuestTargetGlow(TYPE_NPC, npcId, fallbackX, fallbackY, plane, -1, objectiveId, true, minX, maxX, minY, maxY);
    }

    public static QuestTargetGlow object(int objectId, int worldX, int worldY, int plane, String objectiveId) {
        return new QuestTargetGlow(TYPE_OBJECT, objectId, worldX, worldY, plane, -1, objectiveId, false, 0, 0, 0, 0);
    }

    public static QuestTargetGlow boundary(int boundaryId, int tileX, int tileY, int plane, String objectiveId) {
        return new QuestTargetGlow(TYPE_BOUNDARY, boundaryId, tileX, tileY, plane, -1, objectiveId, false, 0, 0, 0, 0);
    }

    public static QuestTargetGlow groundItem(int itemId, int worldX, int worldY, int plane, String objectiveId) {
        return new QuestTargetGlow(TYPE_GROUND_ITEM, itemId, worldX, worldY, plane, -1, objectiveId, false, 0, 0, 0, 0);
    }

    public static QuestTargetGlow inventoryItem(int itemId, String objectiveId) {
        // The item id goes into both catalogId and inventoryItemId; matchesInventoryItem reads
        // only the latter.
        return new QuestTargetGlow(TYPE_INVENTORY_ITEM, itemId, 0, 0, 0, itemId, objectiveId, false, 0, 0, 0, 0);
    }

    public boolean isActive() {
        return type != TYPE_NONE;
    }

    public int getType() {
        return type;
    }

    public int getCatalogId() {
        return catalogId;
    }

    public int getWorldX() {
        return worldX;
    }

    public int getWorldY() {
        return worldY;
    }

    public int getPlane() {
        return plane;
    }

    public int getInventoryItemId() {
        return inventoryItemId;
    }

    public String getObjectiveId() {
        return objectiveId;
    }

    /**
     * Ignores position and plane, so every NPC with this id matches.
     */
    public boolean matchesNpc(int npcId) {
        return type == TYPE_NPC && catalogId == npcId;
    }

    public boolean matchesNpcAt(int npcId, int x, int y, int plane) {
        if (type != TYPE_NPC || catalogId != npcId || this.plane != plane) {
            return false;
        }
        // Only y is reduced; for example y 1000 becomes 56, while x is compared unchanged.
        int wy = y % 944;
        if (areaMatch) {
            int lo = minY % 944;
            int hi = maxY % 944;
            // The range wraps when lo is greater than hi after the modulo; for example minY 900 and
            // maxY 950 give 900 and 6, so rows 900..943 and 0..6 match.
            if (lo > hi) {
                return x >= minX && x <= maxX && (wy >= lo || wy <= hi);
            }
            return x >= minX && x <= maxX && wy >= lo && wy <= hi;
        }
        // A point target whose coordinates are both zero or negative, as none() leaves them, never
        // matches.
        if (worldX <= 0 && worldY <= 0) {
            return false;
        }
        int ty = worldY % 944;
        int dx = x - worldX;
        int dy = wy - ty;
        if (dx < 0) {
            dx = -dx;
        }
        if (dy < 0) {
            dy = -dy;
        }
        // Matches within a 3x3 block centred on the target; for example target (100, 50) and NPC
        // at (101, 994) give dx 1 and dy 0, which matches.
        return dx <= 1 && dy <= 1;
    }

    public boolean matchesObject(int objectId, int worldX, int worldY) {
        // Compares raw coordinates with no modulo and ignores plane, unlike matchesObjectAt.
        return type == TYPE_OBJECT && catalogId == objectId
            && this.worldX == worldX && this.worldY == worldY;
    }

    public boolean matchesBoundary(int boundaryId) {
        return type == TYPE_BOUNDARY && catalogId == boundaryId;
    }

    public boolean matchesBoundaryAt(int boundaryId, int tileX, int tileY, int plane) {
        if (type != TYPE_BOUNDARY || catalogId != boundaryId || this.plane != plane) {
            return false;
        }
        // A target at y 944 or above needs an exact tileY; a smaller target y is compared modulo
        // 944, so tileY 1000 matches worldY 56.
        if (worldY >= 944) {
            return tileX == worldX && tileY == worldY;
        }
        return tileX == worldX && (tileY % 944) == (worldY % 944);
    }

    public boolean matchesObjectAt(int objectId, int tx, int ty, int plane) {
        return type == TYPE_OBJECT
            && catalogId == objectId
            && this.plane == plane
            && this.worldX == tx
            && (this.worldY % 944) == (ty % 944);
    }

    public boolean matchesGroundItem(int itemId) {
        return type == TYPE_GROUND_ITEM && catalogId == itemId;
    }

    public boolean matchesGroundItemAt(int itemId, int tx, int ty, int plane) {
        return type == TYPE_GROUND_ITEM
            && catalogId == itemId
            && this.plane == plane
            && this.worldX == tx
            && (this.worldY % 944) == (ty % 944);
    }

    public boolean matchesInventoryItem(int itemId) {
        // inventoryItemId is -1 for every other type, and the type check means only inventoryItem
        // targets can match.
        return type == TYPE_INVENTORY_ITEM && inventoryItemId == itemId;
    }
}
