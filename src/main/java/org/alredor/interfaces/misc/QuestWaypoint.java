/*
 * Immutable map target for one quest objective. It records the quest and objective it serves, the
 * kind of thing it points at, that thing's catalog id, its world position and plane, and a display
 * label. A null objective id or label becomes an empty string, so getters never return null.
 */
package org.alredor.interfaces.misc;

public final class QuestWaypoint {
    /**
     * These kind numbers differ from QuestTargetGlow's type numbers; for example boundary is 6
     * here and 5 there, so the two cannot be compared directly.
     */
    public static final int KIND_NPC = 1;
    public static final int KIND_OBJECT = 2;
    public static final int KIND_GROUND_ITEM = 3;
    public static final int KIND_TILE = 4;
    /** Doorway / stairs entrance. */
    public static final int KIND_ENTRANCE = 5;
    /** Wall / fence segment. */
    public static final int KIND_BOUNDARY = 6;

    private final int questId;
    private final String objectiveId;
    private final int kind;
    private final int catalogId;
    private final int worldX;
    private final int worldY;
    private final int plane;
    private final String label;

    public QuestWaypoint(int questId, String objectiveId, int kind, int catalogId, int worldX, int worldY, int plane, String label) {
        this.questId = questId;
        this.objectiveId = objectiveId != null ? objectiveId : "";
        this.kind = kind;
        this.catalogId = catalogId;
        this.worldX = worldX;
        this.worldY = worldY;
        this.plane = plane;
        this.label = label != null ? label : "";
    }

    public int getQuestId() {
        return questId;
    }

    public String getObjectiveId() {
        return objectiveId;
    }

    public int getKind() {
        return kind;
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

    public String getLabel() {
        return label;
    }
}
