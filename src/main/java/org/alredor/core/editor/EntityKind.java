package org.alredor.core.editor;

/**
 * Kinds of game definitions.
 */
public enum EntityKind {
    /** Boundary walls (DoorDef). */
    DOOR_DEF,
    /** Scenery objects (GameObjectDef). */
    GAME_OBJECT_DEF,
    /** Tiles (TileDef). */
    TILE_DEF,
    /** Non-player characters (NpcDef). */
    NPC_DEF,
    /** Items (ItemDef). */
    ITEM_DEF
}
