/*
 * Builds and serves the editor's pick lists of walls, doors, scenery objects, NPCs, floor tiles
 * and items, read from the EntityHandler definition tables. Each list is filled once when the
 * class loads, and ensurePopulated rebuilds it again whenever the matching table count changes or
 * the list is empty. Every public getter calls ensurePopulated first, then copies and filters the
 * list by id, name or detail text. When a definition is missing or cannot be read, a built-in
 * fallback name is used instead. The lists, the remembered counts and the rebuilds are shared
 * static state, and every method that touches them is synchronized on the class.
 */
package org.alredor.core.editor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.alredor.client.entityhandling.EntityHandler;
import org.alredor.client.entityhandling.defs.DoorDef;
import org.alredor.client.entityhandling.defs.GameObjectDef;
import org.alredor.client.entityhandling.defs.ItemDef;
import org.alredor.client.entityhandling.defs.NPCDef;
import org.alredor.client.entityhandling.defs.TileDef;

/**
 * Static-only holder: the six entry lists live here and are handed out only as fresh copies built
 * by filterList.
 */
public final class EditorCatalog {
    /**
     * Door-definition ids placed in the wall list as boundary walls; populateDoors skips these
     * ids, so none of them also shows up as a door.
     */
    public static final Set<Integer> WALL_DOOR_DEF_IDS = Collections.unmodifiableSet(
        new HashSet<Integer>(Arrays.asList(
            0, 7, 8, 10, 11, 12, 13, 14, 16, 17, 18, 20, 21, 22, 23,
            56, 58, 61, 86, 90, 95, 151, 163, 164, 207, 208, 209, 210, 211, 212
        ))
    );

    /**
     * Object-definition ids placed in the wall list as scenery walls; populateObjects skips them,
     * so each id appears in only one of the two lists.
     */
    public static final Set<Integer> WALL_GAME_OBJECT_IDS = Collections.unmodifiableSet(
        new HashSet<Integer>(Arrays.asList(
            366, 377, 393, 445, 446, 450, 836, 838, 1010, 1011, 1012, 1013, 1016, 1018
        ))
    );

    /**
     * Each list is cleared and refilled in place by its populate method, so references held inside
     * this class stay valid across rebuilds.
     */
    private static final List<EditorCatalogEntry> WALLS = new ArrayList<>();
    private static final List<EditorCatalogEntry> DOORS = new ArrayList<>();
    private static final List<EditorCatalogEntry> OBJECTS = new ArrayList<>();
    private static final List<EditorCatalogEntry> NPCS = new ArrayList<>();

    private static final List<EditorCatalogEntry> FLOORS = new ArrayList<>();
    private static final List<EditorCatalogEntry> ITEMS = new ArrayList<>();

    /**
     * Table counts seen at the last rebuild; -1 means none seen yet, so the first ensurePopulated
     * call rebuilds any list whose table already reports a positive count, even though the static
     * block has filled it.
     */
    private static int lastNpcCount = -1;
    private static int lastObjectCount = -1;
    private static int lastDoorCount = -1;
    private static int lastItemCount = -1;
    private static int lastTileCount = -1;

    static {
        // Fills every list at class load, so the lists exist before any table reports a count;
        // each populate method falls back to built-in names and default counts if the tables are
        // not ready yet.
        populateWalls();
        populateDoors();
        populateObjects();
        populateNpcs();
        populateFloors();
        populateItems();
    }

    /**
     * Private so the class cannot be instantiated.
     */
    private EditorCatalog() {
        
    }

    /**
     * Checks the lists one at a time: a positive count that differs from the remembered one
     * triggers a rebuild and is remembered. Any exception from a count query is swallowed and that
     * check is skipped. An empty list is refilled regardless of the count. For example, with
     * npcCount 0 and NPCS still filled, nothing happens; once the count rises to 790, NPCS is
     * rebuilt and 790 is stored.
     */
    public static synchronized void ensurePopulated() {
        try {
            // lastNpcCount is updated only after populateNpcs returns, so a rebuild that throws
            // leaves the old count and is retried on the next call.
            int currentCount = EntityHandler.npcCount();
            if (currentCount > 0 && currentCount != lastNpcCount) {
                populateNpcs();
                lastNpcCount = currentCount;
            }
        } catch (Exception ignored) {}
        // Covers a count that is zero or cannot be read: the list is still refilled using
        // populateNpcs' default count and fallback names.
        if (NPCS.isEmpty()) {
            populateNpcs();
        }

        try {
            int currentCount = EntityHandler.objectCount();
            if (currentCount > 0 && currentCount != lastObjectCount) {
                populateObjects();
                // Scenery walls reuse object-table names, so they are refreshed with the objects.
                populateWalls();
                lastObjectCount = currentCount;
            }
        } catch (Exception ignored) {}
        if (OBJECTS.isEmpty()) {
            populateObjects();
        }

        try {
            int currentCount = EntityHandler.doorCount();
            if (currentCount > 0 && currentCount != lastDoorCount) {
                populateDoors();
                // Boundary walls take their names from the door table, so a change in door count
                // also rebuilds WALLS.
                populateWalls();
                lastDoorCount = currentCount;
            }
        } catch (Exception ignored) {}
        if (DOORS.isEmpty()) {
            populateDoors();
        }
        // WALLS has no count of its own; it is refilled only through the object and door checks or
        // when it is empty.
        if (WALLS.isEmpty()) {
            populateWalls();
        }

        try {
            int currentCount = EntityHandler.tileCount();
            if (currentCount > 0 && currentCount != lastTileCount) {
                populateFloors();
                lastTileCount = currentCount;
            }
        } catch (Exception ignored) {}
        if (FLOORS.isEmpty()) {
            populateFloors();
        }

        try {
            int currentCount = EntityHandler.itemCount();
            if (currentCount > 0 && currentCount != lastItemCount) {
                populateItems();
                lastItemCount = currentCount;
            }
        } catch (Exception ignored) {}
        if (ITEMS.isEmpty()) {
            populateItems();
        }
    }

    /**
     * Picks the stored list for the mode and passes it through filterList, so the caller always
     * gets a new ArrayList it may change freely.
     */
    public static synchronized List<EditorCatalogEntry> getEntries(EditorMode mode, String filter) {
        ensurePopulated();
        List<EditorCatalogEntry> base;
        switch (mode) {
            case WALL: base = WALLS; break;
            case DOOR: base = DOORS; break;
            case OBJECT: base = OBJECTS; break;
            case NPC: base = NPCS; break;
            case FLOOR: base = FLOORS; break;
            case ITEM: base = ITEMS; break;
            // Any mode without a list of its own gets an empty list from Collections.emptyList,
            // which cannot be modified.
            default: return Collections.emptyList();
        }
        return filterList(base, filter);
    }

    /**
     * A null category or ALL keeps every wall; any other category keeps only entries whose wall
     * category matches, i.e. BOUNDARY or SCENERY as set in populateWalls.
     */
    public static synchronized List<EditorCatalogEntry> getWallEntries(WallCategory category, String filter) {
        ensurePopulated();
        List<EditorCatalogEntry> base = new ArrayList<>();
        for (EditorCatalogEntry entry : WALLS) {
            if (category == null || category == WallCategory.ALL || entry.getWallCategory() == category) {
                base.add(entry);
            }
        }
        return filterList(base, filter);
    }

    /**
     * Category filtering works as in getWallEntries; populateNpcs sets each entry's category to
     * MONSTERS or CHARACTERS from its attackable flag.
     */
    public static synchronized List<EditorCatalogEntry> getNpcEntries(NpcCategory category, String filter) {
        ensurePopulated();
        List<EditorCatalogEntry> base = new ArrayList<>();
        for (EditorCatalogEntry entry : NPCS) {
            if (category == null || category == NpcCategory.ALL || entry.getNpcCategory() == category) {
                base.add(entry);
            }
        }
        return filterList(base, filter);
    }

    /**
     * A null or blank filter returns a copy of the whole base. Otherwise the trimmed, lower-cased
     * filter keeps an entry when it equals the id exactly or occurs anywhere in the lower-cased
     * name or detail text.
     */
    private static List<EditorCatalogEntry> filterList(List<EditorCatalogEntry> base, String filter) {
        if (filter == null || filter.trim().isEmpty()) {
            return new ArrayList<>(base);
        }
        // Lower-casing with Locale.ENGLISH makes the match ignore case the same way under any
        // default locale.
        String filterLower = filter.trim().toLowerCase(Locale.ENGLISH);
        List<EditorCatalogEntry> result = new ArrayList<>();
        for (EditorCatalogEntry entry : base) {
            String idStr = String.valueOf(entry.getId());
            String nameVal = entry.getName();
            String nameLower = nameVal != null ? entry.getName().toLowerCase(Locale.ENGLISH) : "";
            String detailLower = entry.getDetailInfo() != null ? entry.getDetailInfo().toLowerCase(Locale.ENGLISH) : "";
            // The id must match exactly, but the name check can still catch nearby ids: filter
            // "12" keeps id 12 by id, and also keeps id 120 if its fallback name is "Object 120",
            // because that name contains "12".
            if (idStr.equals(filterLower) || nameLower.contains(filterLower) || detailLower.contains(filterLower)) {
                result.add(entry);
            }
        }
        return result;
    }

    /**
     * Fills WALLS with all boundary ids first, then all scenery ids, so the list order is fixed by
     * these two loops.
     */
    public static synchronized void populateWalls() {
        WALLS.clear();

        // HashSet iteration order is unspecified, so the ids are sorted to keep the list in
        // ascending order within each group.
        Integer[] wallDoorDefArr = WALL_DOOR_DEF_IDS.toArray(new Integer[0]);
        Arrays.sort(wallDoorDefArr);
        for (int id : wallDoorDefArr) {
            String name = null;
            String cmd1 = "";
            String cmd2 = "";
            try {
                DoorDef def = EntityHandler.getDoorDef(id);
                // The definition name is used only when it is non-blank, and the commands are
                // taken only in that case; otherwise they stay empty and the name comes from
                // getFallbackDoorName.
                if (def != null && def.getName() != null && !def.getName().trim().isEmpty()) {
                    name = def.getName();
                    cmd1 = def.getCommand1();
                    cmd2 = def.getCommand2();
                }
            } catch (Exception ignored) {}

            if (name == null) name = getFallbackDoorName(id);
            WALLS.add(new EditorCatalogEntry(
                id, name, EditorMode.WALL, EntityKind.DOOR_DEF, WallCategory.BOUNDARY,
                null, -1, false, true, -1, 0, cmd1, cmd2, "Boundary (DoorDef)"
            ));
        }

        // Same steps as the boundary loop, but reading the object table and tagging entries as
        // scenery.
        Integer[] wallObjArr = WALL_GAME_OBJECT_IDS.toArray(new Integer[0]);
        Arrays.sort(wallObjArr);
        for (int id : wallObjArr) {
            String name = null;
            String cmd1 = "";
            String cmd2 = "";
            try {
                GameObjectDef def = EntityHandler.getObjectDef(id);
                if (def != null && def.getName() != null && !def.getName().trim().isEmpty()) {
                    name = def.getName();
                    cmd1 = def.getCommand1();
                    cmd2 = def.getCommand2();
                }
            } catch (Exception ignored) {}

            if (name == null) name = getFallbackObjectName(id);
            WALLS.add(new EditorCatalogEntry(
                id, name, EditorMode.WALL, EntityKind.GAME_OBJECT_DEF, WallCategory.SCENERY,
                null, -1, false, true, -1, 0, cmd1, cmd2, "Scenery (GameObjectDef)"
            ));
        }
    }

    /**
     * Lists every door id below the door table count, leaving out the ids already taken by WALLS.
     */
    public static synchronized void populateDoors() {
        DOORS.clear();
        int count = 0;
        try {
            count = EntityHandler.doorCount();
        } catch (Exception ignored) {}
        // A count of zero, a negative count or a failed count query all fall back to 215 ids.
        if (count <= 0) count = 215;

        for (int id = 0; id < count; id++) {
            if (WALL_DOOR_DEF_IDS.contains(id)) continue;

            String name = null;
            String cmd1 = "";
            String cmd2 = "";
            int doorType = 0;
            try {
                DoorDef def = EntityHandler.getDoorDef(id);
                // Besides blank names, the literal text "null" in any case is treated as no name,
                // so such ids take the fallback name.
                if (def != null && def.getName() != null && !def.getName().trim().isEmpty() && !def.getName().equalsIgnoreCase("null")) {
                    name = def.getName();
                    cmd1 = def.getCommand1();
                    cmd2 = def.getCommand2();
                    doorType = def.getDoorType();
                }
            } catch (Exception ignored) {}

            // getFallbackDoorName returns a name for every id, so every id not in the wall set
            // ends up with an entry.
            if (name == null) {
                name = getFallbackDoorName(id);
                if (name == null) continue;
            }

            // Id with command "Open" and type 2 gives "Cmd: Open (Type 2)". With no command and
            // type 2 it gives " (Type 2)", which trim turns into "(Type 2)". With neither it gives
            // an empty string.
            String info = (cmd1 != null && !cmd1.isEmpty() ? "Cmd: " + cmd1 : "") + (doorType != 0 ? " (Type " + doorType + ")" : "");
            DOORS.add(new EditorCatalogEntry(
                id, name, EditorMode.DOOR, EntityKind.DOOR_DEF, null, null, -1, false, true, -1, 0, cmd1, cmd2, info.trim()
            ));
        }
    }

    /**
     * Lists every object id below the object table count, leaving out the scenery-wall ids, in the
     * same way as populateDoors.
     */
    public static synchronized void populateObjects() {
        OBJECTS.clear();
        int count = 0;
        try {
            count = EntityHandler.objectCount();
        } catch (Exception ignored) {}
        // A missing or non-positive count falls back to 1301 ids. getFallbackObjectName gives a
        // name to every id below 1301 and null above that.
        if (count <= 0) count = 1301;

        for (int id = 0; id < count; id++) {
            // Skipped ids still appear in WALLS, which populateWalls fills from the same object
            // table.
            if (WALL_GAME_OBJECT_IDS.contains(id)) continue;

            String name = null;
            String cmd1 = "";
            String cmd2 = "";
            try {
                GameObjectDef def = EntityHandler.getObjectDef(id);
                if (def != null && def.getName() != null && !def.getName().trim().isEmpty() && !def.getName().equalsIgnoreCase("null")) {
                    name = def.getName();
                    cmd1 = def.getCommand1();
                    cmd2 = def.getCommand2();
                }
            } catch (Exception ignored) {}

            if (name == null) {
                name = getFallbackObjectName(id);
                if (name == null) continue;
            }

            // A "WalkTo" first command, in any case, is left out of the detail text. Any other
            // command becomes "Cmd: <command>", and none gives an empty string.
            String info = (cmd1 != null && !cmd1.isEmpty() && !cmd1.equalsIgnoreCase("WalkTo") ? "Cmd: " + cmd1 : "");
            OBJECTS.add(new EditorCatalogEntry(
                id, name, EditorMode.OBJECT, EntityKind.GAME_OBJECT_DEF, null, null, -1, false, true, -1, 0, cmd1, cmd2, info
            ));
        }
    }

    /**
     * Builds one NPC entry per id below the NPC table count. Each entry gets a level, a category
     * and a detail line worked out from the definition.
     */
    public static synchronized void populateNpcs() {
        NPCS.clear();
        int count = 0;
        try {
            count = EntityHandler.npcCount();
        } catch (Exception ignored) {}
        // A missing or non-positive count falls back to 800 ids; getFallbackNpcName returns null
        // at 800 and above.
        if (count <= 0) count = 800;

        for (int id = 0; id < count; id++) {
            String name = null;
            String cmd1 = "";
            String cmd2 = "";
            boolean isAgg = false;
            // Every stat starts at 1, so an NPC without a readable definition gets level
            // (1+1+1+1)/4 = 1.
            int att = 1, str = 1, def = 1, hits = 1;
            try {
                NPCDef npcDef = EntityHandler.getNpcDef(id);
                if (npcDef != null && npcDef.getName() != null && !npcDef.getName().trim().isEmpty() && !npcDef.getName().equalsIgnoreCase("null")) {
                    name = npcDef.getName();
                    isAgg = npcDef.isAttackable();
                    // The inner try keeps the name and attackable flag if a stat or command getter
                    // throws. Stats read before the failure are kept, and the rest stay at their
                    // defaults.
                    try {
                        att = npcDef.getAtt();
                        str = npcDef.getStr();
                        def = npcDef.getDef();
                        hits = npcDef.getHits();
                        cmd1 = npcDef.getCommand1();
                        cmd2 = npcDef.getCommand2();
                    } catch (Exception ignoredStats) {}
                }
            } catch (Exception ignored) {}

            // Ids from 800 up, where no valid definition is found, get null here and are skipped
            // below.
            if (name == null) {
                name = getFallbackNpcName(id);
            }

            if (name == null) continue;

            // Integer average of the four stats, rounded down: attack 5, strength 5, defence 5,
            // hits 7 gives 22/4 = 5.
            int calcLevel = (att + str + def + hits) / 4;
            // The attackable flag alone decides the category, with no regard to level.
            NpcCategory category = isAgg ? NpcCategory.MONSTERS : NpcCategory.CHARACTERS;
            // Attackable NPCs read like "Lvl 5 (Aggr: Yes)". Others read "Lvl 5" when the level is
            // above 1, and "Non-Combat" at level 1 or below.
            String info = isAgg ? ("Lvl " + calcLevel + " (Aggr: " + (isAgg ? "Yes" : "No") + ")") : (calcLevel > 1 ? ("Lvl " + calcLevel) : "Non-Combat");

            NPCS.add(new EditorCatalogEntry(
                id, name, EditorMode.NPC, EntityKind.NPC_DEF, null, category, calcLevel, isAgg, false, -1, 0, cmd1, cmd2, info
            ));
        }
    }

    /**
     * Fills FLOORS with three action entries, then the grass underlay entries, then one entry per
     * row of the static table, in that order.
     */
    public static synchronized void populateFloors() {
        FLOORS.clear();
        // Negative ids -1 to -3 keep these action entries apart from the table rows, whose ids
        // start at 0.
        FLOORS.add(new EditorCatalogEntry(-1, "Natural Grass", EditorMode.FLOOR, EntityKind.TILE_DEF, null, null, -1, false, false, 0, 0xFFFFBA7F, "", "", "Clears overlay → authentic grass/dirt underlay | Walkable | alias: grass"));
        FLOORS.add(new EditorCatalogEntry(-2, "Clear Roof / Shadow", EditorMode.FLOOR, EntityKind.TILE_DEF, null, null, -1, false, false, 0, 0, "", "", "Removes roof shadow cast on this tile"));
        FLOORS.add(new EditorCatalogEntry(-3, "Erase Tile Decor (Overlay+Walls+Roof)", EditorMode.FLOOR, EntityKind.TILE_DEF, null, null, -1, false, false, 0, 0, "", "", "Full terrain erase for gray corners / cleanup"));

        // Each texture becomes its own underlay entry, lettered by its position in this array.
        int[] episodeGroundTextures = new int[]{40, 41, 42, 48, 49, 50, 56, 57};
        for (int i = 0; i < episodeGroundTextures.length; i++) {
            int tex = episodeGroundTextures[i];
            // The id is minus (1000 + texture), so the fourth texture, 48, gets id -1048 and the
            // name "Grass Underlay D (tex 48)".
            FLOORS.add(new EditorCatalogEntry(-(1000 + tex), "Grass Underlay " + ((char) ('A' + i)) + " (tex " + tex + ")", EditorMode.FLOOR, EntityKind.TILE_DEF, null, null, -1, false, false, 0, 0xFFFFBA7F, "", "", "Sets groundTexture=" + tex + " and clears overlay | Walkable | grass"));
        }

        // id, overlay, name, walkable, fallback map colour
        Object[][] staticFloors = new Object[][]{
            {0x00, 0x01, "Light Stone / Paved Floor", true, 0xFFFFBDEF},
            {0x01, 0x02, "Deep Water / Ocean", false, 0x00000001},
            {0x02, 0x03, "Wooden Plank Floor", true, 0x00000003},
            {0x03, 0x04, "Dark Wood Plank Floor", true, 0x00000003},
            {0x04, 0x05, "Stone Tile Floor", true, 0xFFFFBDEF},
            {0x05, 0x06, "Cobblestone / Grey Stone Floor", true, 0xFFFF93DB},
            {0x06, 0x07, "Dark / River Water", false, 0x00000019},
            {0x07, 0x08, "Lava / Molten Floor", false, 0x00BC614E},
            {0x08, 0x09, "Black Void / Impassable Space", false, 0xFFFF98C6},
            {0x09, 0x0A, "Red Molten / Lava Variant", false, 0xFFFFFFFF},
            {0x0A, 0x0B, "Murky Swamp Water", false, 0x0000001F},
            {0x0B, 0x0C, "Wooden Bridge Walkway", true, 0x00000003},
            {0x0C, 0x0D, "Desert Sand / Dirt Floor", true, 0xFFFFEE4A},
            {0x0D, 0x0E, "Light Brown Dirt / Mud Floor", true, 0x00000020},
            {0x0E, 0x0F, "Red / Burgundy Carpet Floor", true, 0xFFFFDBF7},
            {0x0F, 0x10, "Dark Red / Crimson Carpet Floor", true, 0xFFFFF39C},
            {0x10, 0x11, "Blue Carpet Floor", true, 0x0000000F},
            {0x11, 0x12, "Grey Tile Floor", true, 0xFFFFFFFE},
            {0x12, 0x13, "White / Foaming Water", false, 0xFFFFFFFF},
            {0x13, 0x14, "Stone Paving Floor", true, 0xFFFFFFFE},
            {0x14, 0x15, "Solid / Blocked Stone Floor", false, 0xFFFFFFFE},
            {0x15, 0x16, "Flat Stone / Blank Tile Floor", true, 0xFFFFFFFE},
            {0x16, 0x17, "Green Lawn Overlay (carpet grass)", true, 0xFFFFBA7F},
            {0x17, 0x18, "Abyss Pit / Black Floor", false, 0xFFFFC6FE},
            {0x18, 0x19, "Walkable / Shallow Water", true, 0x00000001},
            {0x19, 0x1A, "Water Overlay Variant", true, 0x00000001},

            {0x1A, 0x1B, "Air Altar Sanctuary Floor Primary", true, 0x00000000},
            {0x1B, 0x1C, "Air Altar Sanctuary Floor Accent", true, 0x00000000},
            {0x1C, 0x1D, "Mind Altar Sanctuary Floor Primary", true, 0x00000000},
            {0x1D, 0x1E, "Mind Altar Sanctuary Floor Accent", true, 0x00000000},
            {0x1E, 0x1F, "Water Altar Sanctuary Floor Primary", true, 0x00000000},
            {0x1F, 0x20, "Water Altar Sanctuary Floor Accent", true, 0x00000000},
            {0x20, 0x21, "Earth Altar Sanctuary Floor Primary", true, 0x00000000},
            {0x21, 0x22, "Earth Altar Sanctuary Floor Accent", true, 0x00000000},
            {0x22, 0x23, "Fire Altar Sanctuary Floor Primary", true, 0x00000000},
            {0x23, 0x24, "Fire Altar Sanctuary Floor Accent", true, 0x00000000},
            {0x24, 0x25, "Body Altar Sanctuary Floor Primary", true, 0x00000000},
            {0x25, 0x26, "Body Altar Sanctuary Floor Accent", true, 0x00000000},
            {0x26, 0x27, "Cosmic Altar Sanctuary Floor Primary", true, 0x00000000},
            {0x27, 0x28, "Cosmic Altar Sanctuary Floor Accent", true, 0x00000000},
            {0x28, 0x29, "Chaos Altar Sanctuary Floor Primary", true, 0x00000000},
            {0x29, 0x2A, "Chaos Altar Sanctuary Floor Accent", true, 0x00000000},
            {0x2A, 0x2B, "Nature Altar Sanctuary Floor Primary", true, 0x00000000},
            {0x2B, 0x2C, "Nature Altar Sanctuary Floor Accent", true, 0x00000000},
            {0x2C, 0x2D, "Law Altar Sanctuary Floor Primary", true, 0x00000000},
            {0x2D, 0x2E, "Law Altar Sanctuary Floor Accent", true, 0x00000000},
            {0x2E, 0x2F, "Death Altar Sanctuary Floor Primary", true, 0x00000000},
            {0x2F, 0x30, "Death Altar Sanctuary Floor Accent", true, 0x00000000},
            {0x30, 0x31, "Blood Altar Sanctuary Floor Primary", true, 0x00000000},
            {0x31, 0x32, "Blood Altar Sanctuary Floor Accent", true, 0x00000000},
            {0x32, 0x33, "Soul Altar Sanctuary Floor Primary", true, 0x00000000},
            {0x33, 0x34, "Soul Altar Sanctuary Floor Accent", true, 0x00000000}
        };

        // Row values are boxed in Object[] and unboxed by casts, so each row must keep the order
        // Integer, Integer, String, Boolean, Integer, or the cast throws ClassCastException.
        for (Object[] arr : staticFloors) {
            int id = (Integer) arr[0];
            int overlay = (Integer) arr[1];
            String name = (String) arr[2];
            // The table stores walkability, and the entry stores the opposite, a blocked flag.
            boolean isSolid = !((Boolean) arr[3]);
            int mapColor = (Integer) arr[4];

            // A tile definition, when present, replaces both the table's colour and its blocked
            // flag: any non-zero object type counts as blocked. A missing definition or an
            // exception keeps the table values.
            try {
                TileDef def = EntityHandler.getTileDef(id);
                if (def != null) {
                    mapColor = def.getColour();
                    isSolid = (def.getObjectType() != 0);
                }
            } catch (Exception ignored) {}

            // The text shows the overlay number, not the id; row id 5 with overlay 6, when
            // walkable, reads "Overlay 6 | Walkable".
            String info = "Overlay " + overlay + (isSolid ? " | Blocked" : " | Walkable");
            FLOORS.add(new EditorCatalogEntry(id, name, EditorMode.FLOOR, EntityKind.TILE_DEF, null, null, -1, false, isSolid, overlay, mapColor, "", "", info));
        }
    }

    /**
     * Builds one item entry per id below the item table count, with the first command as its only
     * command and an empty detail string.
     */
    public static synchronized void populateItems() {
        ITEMS.clear();
        int count = 0;
        try {
            count = EntityHandler.itemCount();
        } catch (Exception ignored) {}
        // A missing or non-positive count falls back to 1350 ids; getFallbackItemName returns null
        // at 1350 and above.
        if (count <= 0) count = 1350;

        for (int id = 0; id < count; id++) {
            String name = null;
            String cmd1 = "";
            try {
                ItemDef def = EntityHandler.getItemDef(id);
                if (def != null && def.getName() != null && !def.getName().trim().isEmpty() && !def.getName().equalsIgnoreCase("null")) {
                    name = def.getName();
                    // The first command is used only when the array exists, is not empty and its
                    // first element is not null; otherwise cmd1 stays empty.
                    if (def.command != null && def.command.length > 0 && def.command[0] != null)
                        cmd1 = def.command[0];
                }
            } catch (Exception ignored) {}

            // Ids without a valid definition that are 1350 or higher get null here and are skipped
            // below.
            if (name == null) {
                name = getFallbackItemName(id);
            }

            if (name == null) continue;

            ITEMS.add(new EditorCatalogEntry(id, name, EditorMode.ITEM, EntityKind.ITEM_DEF, null, null, -1, false, false, -1, 0, cmd1, "", ""));
        }
    }

    /**
     * Name used when a door definition has no usable name. Ids listed here get a fixed name, and
     * every other id gets "DoorDef " plus its id, so this method never returns null.
     */
    private static String getFallbackDoorName(int id) {
        switch (id) {
            case 0: return "Wall";
            case 1: return "Door";
            case 2: return "Large door";
            case 3: return "Gate";
            case 4: return "Large gate";
            case 5: return "Portcullis";
            case 6: return "Door";
            case 7: return "Highwall";
            case 8: return "Battlement";
            case 9: return "Door";
            case 10: case 11: return "Battlement";
            case 12: return "Snowwall";
            case 13: return "Arrowslit";
            case 14: return "Timberwall";
            case 15: return "Door";
            case 16: return "Blank wall";
            case 17: return "High blank wall";
            case 18: return "Mossy bricks";
            case 20: return "Crumbled wall";
            case 21: return "Cavern wall";
            case 22: return "Odd looking wall";
            case 23: return "Cavern 2";
            case 56: return "Wall";
            case 58: return "Strange looking wall";
            case 61: return "Arrowslit";
            case 86: return "Block blank";
            case 87: return "Unusual looking wall";
            case 90: return "Solid blank";
            case 95: return "Planks timber";
            case 151: return "Cavern wall";
            case 163: case 164: return "Low wall";
            case 207: return "Crumbled Cavern 1";
            case 208: return "Crumbled Cavern 2";
            case 209: return "Cavern hole";
            case 210: return "Flamewall";
            case 211: return "Ruined wall";
            case 212: return "Ancient Wall";
            default: return "DoorDef " + id;
        }
    }

    /**
     * Name used when an object definition has no usable name. It covers the scenery-wall ids as
     * well, so every WALLS scenery entry gets a readable name even when the table cannot be read.
     */
    private static String getFallbackObjectName(int id) {
        switch (id) {
            case 0: case 1: return "Tree";
            case 2: return "Well";
            case 3: return "Table";
            case 4: return "Treestump";
            case 5: case 6: return "Ladder";
            case 7: return "Chair";
            case 8: return "Logs";
            case 9: return "Longtable";
            case 10: return "Throne";
            case 11: return "Range";
            case 12: case 13: return "Gravestone";
            case 14: return "Bed";
            case 366: return "Wall clock face";
            case 377: return "Spear wall";
            case 393: return "Wall";
            case 445: return "Ardounge wall";
            case 446: return "Ardounge wall corner";
            case 450: return "Ardounge wall gateway";
            case 836: case 838: return "Wall grill";
            case 1010: case 1011: case 1012: case 1013: return "Wall";
            case 1016: case 1018: return "Wall";
            case 1280: return "Tree";
            case 1299: return "Sacrificial Slab";
            case 1300: return "Rift Anchor";
            // Returning null at 1301 and above lets populateObjects drop ids past this range when
            // the table is larger but has no name for them.
            default: return (id < 1301 ? "Object " + id : null);
        }
    }

    /**
     * Name used when an NPC definition has no usable name. Ids 0 to 52 are listed here; any other
     * id below 800 becomes "NPC " plus its id.
     */
    private static String getFallbackNpcName(int id) {
        switch (id) {
            case 0: return "Hans";
            case 1: return "Man";
            case 2: return "Woman";
            case 3: return "Farmer";
            case 4: return "Gnome";
            case 5: return "Gnome child";
            case 6: return "Gnome guard";
            case 7: return "Gnome woman";
            case 8: return "King Narnode";
            case 9: return "King Roald";
            case 10: return "King Arthur";
            case 11: return "Sir Lancelot";
            case 12: return "Sir Gawain";
            case 13: return "Sir Kay";
            case 14: return "Sir Bedivere";
            case 15: return "Sir Tristram";
            case 16: return "Sir Pelleas";
            case 17: return "Sir Lucan";
            case 18: return "Sir Palomedes";
            case 19: return "Guard";
            case 20: return "Shopkeeper";
            case 21: return "Shop assistant";
            case 22: return "Banker";
            case 23: return "Monk";
            case 24: return "Father Aereck";
            case 25: return "Goblin";
            case 26: return "Skeleton";
            case 27: return "Zombie";
            case 28: return "Rat";
            case 29: return "Giant Rat";
            case 30: return "Spider";
            case 31: return "Giant Spider";
            case 32: return "Scorpion";
            case 33: return "King Scorpion";
            case 34: return "Wolf";
            case 35: return "White Wolf";
            case 36: return "Bear";
            case 37: return "Grizzly Bear";
            case 38: return "Black Bear";
            case 39: return "Ice Giant";
            case 40: return "Fire Giant";
            case 41: return "Moss Giant";
            case 42: return "Hill Giant";
            case 43: return "Demon";
            case 44: return "Lesser Demon";
            case 45: return "Greater Demon";
            case 46: return "Black Demon";
            case 47: return "Dragon";
            case 48: return "Red Dragon";
            case 49: return "Blue Dragon";
            case 50: return "Green Dragon";
            case 51: return "Black Dragon";
            case 52: return "King Black Dragon";
            // Null at 800 and above makes populateNpcs skip that id.
            default: return (id < 800 ? "NPC " + id : null);
        }
    }

    /**
     * Name used when an item definition has no usable name. Only the listed ids have fixed names;
     * any other id below 1350 becomes "Item " plus its id.
     */
    private static String getFallbackItemName(int id) {
        switch (id) {
            case 10: return "Coins";
            case 20: return "Bones";
            case 31: return "Fire rune";
            case 32: return "Water rune";
            case 33: return "Air rune";
            case 34: return "Earth rune";
            case 35: return "Mind rune";
            case 36: return "Body rune";
            case 37: return "Life rune";
            case 38: return "Chaos rune";
            case 40: return "Nature rune";
            case 41: return "Death rune";
            case 42: return "Law rune";
            case 46: return "Cosmic rune";
            case 47: return "Lobby pot";
            case 70: return "Bronze long sword";
            case 71: return "Iron long sword";
            case 72: return "Steel long sword";
            case 73: return "Mithril long sword";
            case 74: return "Adamantite long sword";
            case 75: return "Rune long sword";
            case 81: return "Rune 2-handed sword";
            case 82: return "Bronze 2-handed sword";
            case 132: return "Cooked meat";
            case 373: return "Lobster";
            case 546: return "Shark";
            case 575: return "Christmas cracker";
            case 576: return "Red party hat";
            case 577: return "Yellow party hat";
            case 578: return "Blue party hat";
            case 579: return "Green party hat";
            case 580: return "Purple party hat";
            case 581: return "White party hat";
            case 593: return "Dragon axe";
            case 594: return "Dragon battleaxe";
            case 597: return "Dragon medium helmet";
            case 677: return "Easter egg";
            case 795: return "Dragon square shield";
            case 796: return "Santa hat";
            case 830: return "Pumpkin";
            case 971: return "Disk of returning";
            case 1276: return "Dragon longsword";
            case 1277: return "Dragon dagger";
            case 1278: return "Dragon chainmail body";
            case 1279: return "Dragon plateskirt";
            case 1280: return "Dragon platelegs";
            // Null at 1350 and above makes populateItems skip that id.
            default: return (id < 1350 ? "Item " + id : null);
        }
    }
}
