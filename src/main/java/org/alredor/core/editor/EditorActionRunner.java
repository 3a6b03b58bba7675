/*
 * Turns palette verbs and editor clicks into text commands for the client, and records the
 * commands needed to reverse each edit. runPaletteAction is the entry point: it either changes
 * editor state on the LandscapeEditorManager or calls one of the edit helpers. Each helper sends
 * its commands right away and collects forward and reverse lists. recordCommands stores those
 * lists in the manager's history, and undo and redo replay them later. The selection set and the
 * clipboard live on the manager and are read and changed here, so copy must run before paste and
 * select before delete or move.
 */
package org.alredor.core.editor;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.alredor.core.enumerations.MessageType;
import org.alredor.core.mudclient;

/** Executes palette verbs as live landscape/world edits via {@link mudclient#sendCommandString}. */
public final class EditorActionRunner {
    /**
     * Holds only static helpers and is never instantiated.
     */
    private EditorActionRunner() {}

    /**
     * A null client, manager or verb makes this a no-op. Verbs with a prefix carry their argument
     * after the dot. Other verbs are matched exactly, and unknown ones fall to the default branch
     * and are ignored.
     */
    public static void runPaletteAction(mudclient client, LandscapeEditorManager manager, String verb) {
        if (client == null || manager == null || verb == null) {
            return;
        }
        // The substring offsets equal the prefix lengths ("mode." is 5, "brush." 6, "falloff." 8).
        // For example "brush.3" sets size 3. A bad name or number throws inside the try and is
        // swallowed, which leaves the setting unchanged.
        if (verb.startsWith("mode.")) {
            try {
                manager.setCurrentMode(EditorMode.valueOf(verb.substring(5).toUpperCase()));
            } catch (Exception ignored) {
            }
            return;
        }
        if (verb.startsWith("brush.")) {
            try {
                manager.setBrushSize(Integer.parseInt(verb.substring(6)));
            } catch (Exception ignored) {
            }
            return;
        }
        if (verb.startsWith("falloff.")) {
            try {
                manager.setBrushFalloff(BrushFalloff.valueOf(verb.substring(8).toUpperCase()));
            } catch (Exception ignored) {
            }
            return;
        }
        switch (verb) {
            case "toggle.walkability":
                manager.toggleWalkability();
                msg(client, "@cya@[Editor] Walkability overlay " + (manager.isShowWalkability() ? "ON" : "OFF"));
                break;
            case "toggle.heatmap":
                manager.toggleHeightHeatmap();
                msg(client, "@cya@[Editor] Height heatmap " + (manager.isShowHeightHeatmap() ? "ON" : "OFF"));
                break;
            case "toggle.snap":
                manager.toggleSmartSnap();
                msg(client, "@cya@[Editor] Smart snap " + (manager.isSmartSnap() ? "ON" : "OFF"));
                break;
            case "toggle.sectorlock":
                manager.toggleSectorLock();
                msg(client, "@cya@[Editor] Sector lock " + (manager.isSectorLock() ? "ON" : "OFF"));
                break;
            case "toggle.layout":
                manager.cycleLayoutMode();
                msg(client, "@cya@[Editor] Layout: " + manager.getLayoutMode().getDisplayName());
                break;
            case "action.undo":
                undo(client, manager);
                break;
            case "action.redo":
                redo(client, manager);
                break;
            // Publish and rollback go straight to the server as commands and are not recorded in
            // the history.
            case "action.publish":
                client.sendCommandString("publishlandscape");
                msg(client, "@gre@[Editor] Publishing landscape…");
                break;
            case "action.rollback":
                client.sendCommandString("worldedit rollbacklandscape");
                msg(client, "@ora@[Editor] Requested landscape rollback…");
                break;
            case "action.copyselection":
                copySelection(client, manager);
                break;
            case "action.pasteselection":
                beginPaste(client, manager);
                break;
            case "action.saveprefab":
                savePrefab(client, manager);
                break;
            case "action.loadprefab":
                loadFirstPrefabGhost(client, manager);
                break;
            // Cancels any pending move too, so a later tile click cannot move a selection that no
            // longer exists.
            case "action.clearselection":
                manager.getSelectionSet().clear();
                manager.setPendingSelectionMove(false);
                msg(client, "@whi@[Editor] Selection cleared.");
                break;
            case "action.deleteselection":
                deleteSelection(client, manager);
                break;
            case "action.moveselection":
                if (manager.getSelectionSet().isEmpty()) {
                    msg(client, "@ora@[Editor] No selection to move.");
                } else {
                    manager.setPendingSelectionMove(true);
                    msg(client, "@cya@[Editor] Click destination tile to move selection.");
                }
                break;
            case "action.rotatepaste":
                manager.cyclePasteRotate();
                msg(client, "@cya@[Editor] Paste rotate steps: " + manager.getPasteRotateSteps());
                break;
            default:
                break;
        }
    }

    /**
     * Sends the entry's reverse commands in the order they were stored. Reversal depends on how
     * the recording method built that list.
     */
    public static void undo(mudclient client, LandscapeEditorManager manager) {
        EditorHistory.Entry e = manager.getHistory().undo();
        if (e == null) {
            msg(client, "@ora@[Editor] Nothing to undo.");
            return;
        }
        for (int i = 0; i < e.reverseCommands.size(); i++) {
            client.sendCommandString(e.reverseCommands.get(i));
        }
        msg(client, "@yel@[Editor] Undo: " + e.label);
    }

    /**
     * Replays the forward commands of the entry that history.redo returns, in stored order.
     */
    public static void redo(mudclient client, LandscapeEditorManager manager) {
        EditorHistory.Entry e = manager.getHistory().redo();
        if (e == null) {
            msg(client, "@ora@[Editor] Nothing to redo.");
            return;
        }
        for (int i = 0; i < e.forwardCommands.size(); i++) {
            client.sendCommandString(e.forwardCommands.get(i));
        }
        msg(client, "@yel@[Editor] Redo: " + e.label);
    }

    /**
     * Skips recording when the reverse is null or empty, because such an entry could not be
     * undone.
     */
    public static void recordCommand(LandscapeEditorManager manager, String label, String forward, String reverse) {
        if (manager == null || reverse == null || reverse.length() == 0) {
            return;
        }
        manager.getHistory().pushSimple(label, forward, reverse);
    }

    public static void recordCommands(
            LandscapeEditorManager manager,
            String label,
            List<String> forward,
            List<String> reverse) {
        if (manager == null || reverse == null || reverse.isEmpty()) {
            return;
        }
        manager.getHistory().push(new EditorHistory.Entry(label, forward, reverse));
    }

    /**
     * Bounds are read as [minX, minZ, maxX, maxZ]. Width and height count tiles, so minX 10 and
     * maxX 12 give w = 3. Spans over 48 are refused before any array is allocated.
     */
    public static void copySelection(mudclient client, LandscapeEditorManager manager) {
        EditorSelectionSet set = manager.getSelectionSet();
        int[] b = set.getBounds();
        if (b == null) {
            msg(client, "@ora@[Editor] Multi-select entities first (M then box/click).");
            return;
        }
        int minX = b[0];
        int minZ = b[1];
        int maxX = b[2];
        int maxZ = b[3];
        int w = maxX - minX + 1;
        int h = maxZ - minZ + 1;
        if (w > 48 || h > 48) {
            msg(client, "@ora@[Editor] Selection too large (max 48x48).");
            return;
        }
        // Overlays are stored row by row, with z outer and x inner, so tile (x, z) lands at index
        // (z-minZ)*w + (x-minX).
        int[] overlays = new int[w * h];
        int o = 0;
        for (int z = minZ; z <= maxZ; z++) {
            for (int x = minX; x <= maxX; x++) {
                int ov = 0;
                try {
                    ov = LandscapeEditorService.getInstance().getTileSnapshot(x, z).getGroundOverlay() & 0xff;
                } catch (Exception ignored) {
                }
                // Overlay 0 is stored as -1 and any other value is stored one lower. Raw 5 becomes
                // 4, and pasteEntityStamp sends that stored value to placefloor. A tile whose
                // snapshot throws is treated as overlay 0.
                overlays[o++] = ov == 0 ? -1 : (ov - 1);
            }
        }
        List<EditorClipboard.EntityRef> refs = new ArrayList<>();
        List<EditorSelectionSet.SelectedEntity> ents = set.getEntities();
        for (int i = 0; i < ents.size(); i++) {
            EditorSelectionSet.SelectedEntity e = ents.get(i);
            // Entity positions are saved as offsets from the selection's minimum corner, so the
            // stamp can be pasted at any origin.
            refs.add(new EditorClipboard.EntityRef(e.kind, e.id, e.x - minX, e.z - minZ, e.dir));
        }
        EditorClipboard.EntityStamp stamp = new EditorClipboard.EntityStamp(w, h, overlays, refs);
        manager.getClipboard().setEntityStamp(stamp);
        // The same stamp also becomes the ghost prefab, so beginPaste can restore it even if the
        // entity stamp is later replaced.
        manager.getClipboard().setGhostPrefab(stamp);
        msg(client, "@gre@[Editor] Copied selection " + w + "x" + h + " (" + refs.size() + " entities).");
    }

    /**
     * Picks the first clipboard source that exists, in this order: entity stamp, floor stamp, then
     * ghost prefab. A ghost prefab is first copied into the entity stamp so that pasteEntityStamp
     * can read it.
     */
    public static void beginPaste(mudclient client, LandscapeEditorManager manager) {
        if (manager.getClipboard().hasEntityStamp()) {
            manager.getClipboard().setEntityPasteMode(true);
            msg(client, "@gre@[Editor] Entity paste ready — click origin.");
            return;
        }
        if (manager.getClipboard().hasFloorStamp()) {
            manager.getClipboard().setPasteMode(true);
            msg(client, "@gre@[Editor] Floor paste ready — click origin.");
            return;
        }
        if (manager.getClipboard().hasGhostPrefab()) {
            manager.getClipboard().setEntityStamp(manager.getClipboard().getGhostPrefab());
            manager.getClipboard().setEntityPasteMode(true);
            msg(client, "@gre@[Editor] Ghost prefab paste ready — click origin.");
            return;
        }
        msg(client, "@ora@[Editor] Clipboard empty.");
    }

    public static void savePrefab(mudclient client, LandscapeEditorManager manager) {
        // With no stamp, this tries to copy the current selection first. That copy can fail on an
        // empty or oversized selection, which is why the null check follows.
        if (!manager.getClipboard().hasEntityStamp()) {
            copySelection(client, manager);
        }
        EditorClipboard.EntityStamp stamp = manager.getClipboard().getEntityStamp();
        if (stamp == null) {
            msg(client, "@ora@[Editor] Nothing to save as prefab.");
            return;
        }
        String name = manager.getPendingPrefabName();
        if (name == null) {
            // The first save of a session is named by the catalog search text, else "prefab".
            String typed = manager.getSearchFilter();
            name = typed != null && typed.trim().length() > 0 ? typed.trim() : "prefab";
        }
        if (EditorPrefabStore.getInstance().savePrefab(name, stamp)) {
            manager.setPendingPrefabName(name);
            msg(client, "@gre@[Editor] Saved prefab '" + name + "' under ~/.alredor/editor-prefabs/");
        } else {
            msg(client, "@red@[Editor] Failed to save prefab.");
        }
    }

    public static void loadFirstPrefabGhost(mudclient client, LandscapeEditorManager manager) {
        // Loads the first name in the order listPrefabNames returns it and sets it as both the
        // ghost and the entity stamp.
        List<String> names = EditorPrefabStore.getInstance().listPrefabNames();
        if (names.isEmpty()) {
            msg(client, "@ora@[Editor] No prefabs found in ~/.alredor/editor-prefabs/");
            return;
        }
        String name = names.get(0);
        EditorClipboard.EntityStamp st = EditorPrefabStore.getInstance().loadPrefab(name);
        if (st == null) {
            msg(client, "@red@[Editor] Failed to load prefab '" + name + "'.");
            return;
        }
        manager.getClipboard().setGhostPrefab(st);
        manager.getClipboard().setEntityStamp(st);
        manager.setPendingPrefabName(name);
        msg(client, "@gre@[Editor] Loaded prefab ghost '" + name + "' (" + st.width + "x" + st.height + ").");
    }

    public static void deleteSelection(mudclient client, LandscapeEditorManager manager) {
        List<EditorSelectionSet.SelectedEntity> list = manager.getSelectionSet().getEntities();
        if (list.isEmpty()) {
            msg(client, "@ora@[Editor] Selection empty.");
            return;
        }
        List<String> fwd = new ArrayList<>();
        List<String> rev = new ArrayList<>();
        // The plane comes from the player's own world Z and applies to every removal in this
        // batch.
        int plane = CoordinateContract.toPlane(client.getOurPlayerWorldZ());
        for (int i = 0; i < list.size(); i++) {
            EditorSelectionSet.SelectedEntity e = list.get(i);
            String f = "removeloc " + e.x + " " + e.z + " " + plane + " " + e.kind.toLowerCase()
                    + " " + e.dir + " " + e.id;
            fwd.add(f);
            // Each removal is sent as it is built. The reverse for an entity is a placement at its
            // original tile and direction.
            client.sendCommandString(f);
            rev.add(restoreCommand(e));
        }
        recordCommands(manager, "delete-selection", fwd, rev);
        manager.getSelectionSet().clear();
        msg(client, "@gre@[Editor] Deleted " + fwd.size() + " selected entities.");
    }

    /**
     * The move offset is measured from the selection's minimum corner to the clicked tile. With
     * bounds min (10,20) and a click at (15,20), dx = 5 and dz = 0, so an entity at (11,21) is
     * removed and placed again at (16,21).
     */
    public static void moveSelectionTo(mudclient client, LandscapeEditorManager manager, int x, int z) {
        List<EditorSelectionSet.SelectedEntity> list = manager.getSelectionSet().getEntities();
        if (list.isEmpty()) {
            return;
        }
        int[] b = manager.getSelectionSet().getBounds();
        if (b == null) {
            return;
        }
        int dx = x - b[0];
        int dz = z - b[1];
        int plane = CoordinateContract.toPlane(client.getOurPlayerWorldZ());
        List<String> fwd = new ArrayList<>();
        List<String> rev = new ArrayList<>();
        for (int i = 0; i < list.size(); i++) {
            EditorSelectionSet.SelectedEntity e = list.get(i);
            String removeFwd = "removeloc " + e.x + " " + e.z + " " + plane + " "
                    + e.kind.toLowerCase() + " " + e.dir + " " + e.id;
            fwd.add(removeFwd);
            client.sendCommandString(removeFwd);
            int nx = e.x + dx;
            int nz = e.z + dz;
            // The placement command depends on kind. NPC and ITEM ignore dir and always pass the
            // literal arguments "1 60". Any other kind is placed as an object.
            String place = "WALL".equals(e.kind) ? ("placewall " + e.id + " " + e.dir + " " + nx + " " + nz)
                    : "DOOR".equals(e.kind) ? ("placedoor " + e.id + " " + e.dir + " " + nx + " " + nz)
                    : "NPC".equals(e.kind) ? ("placenpc " + e.id + " 1 60 " + nx + " " + nz)
                    : "ITEM".equals(e.kind) ? ("placeitem " + e.id + " 1 60 " + nx + " " + nz)
                    : ("placeobject " + e.id + " " + e.dir + " " + nx + " " + nz);
            fwd.add(place);
            client.sendCommandString(place);
            String back = "removeloc " + nx + " " + nz + " " + plane + " "
                    + e.kind.toLowerCase() + " " + e.dir + " " + e.id;
            rev.add(0, back);
            rev.add("WALL".equals(e.kind) ? ("placewall " + e.id + " " + e.dir + " " + e.x + " " + e.z)
                    : "DOOR".equals(e.kind) ? ("placedoor " + e.id + " " + e.dir + " " + e.x + " " + e.z)
                    : "NPC".equals(e.kind) ? ("placenpc " + e.id + " 1 60 " + e.x + " " + e.z)
                    : "ITEM".equals(e.kind) ? ("placeitem " + e.id + " 1 60 " + e.x + " " + e.z)
                    : ("placeobject " + e.id + " " + e.dir + " " + e.x + " " + e.z));
        }
        recordCommands(manager, "move-selection", fwd, rev);
        manager.getSelectionSet().clear();
        manager.setPendingSelectionMove(false);
        msg(client, "@gre@[Editor] Moved selection by (" + dx + "," + dz + ").");
    }

    /**
     * Drops the Move-mode entity on (x, z) with a selection move's commands: removed at its
     * source, placed on the tile facing the held direction. Nothing is held after.
     */
    public static void moveHeldEntityTo(mudclient client, LandscapeEditorManager manager, int x, int z) {
        String kind = manager.getPickedUpType().name();
        int id = manager.getPickedUpId();
        int plane = CoordinateContract.toPlane(client.getOurPlayerWorldZ());
        client.sendCommandString("removeloc " + manager.getPickedUpSourceX() + " " + manager.getPickedUpSourceY() + " " + plane
                + " " + kind.toLowerCase() + " " + manager.getPickedUpDir() + " " + id);
        client.sendCommandString(restoreCommand(new EditorSelectionSet.SelectedEntity(kind, id, x, z, manager.getSelectedDirection(), null)));
        msg(client, "@gre@[Editor] Moved " + manager.getPickedUpName() + " to (" + x + "," + z + ").");
        manager.clearPickedUpEntity();
    }

    /**
     * The stamp is rotated by the manager's paste-rotate steps before the overlays and entity
     * offsets are read. The rotated width and height drive the loops.
     */
    public static void pasteEntityStamp(mudclient client, LandscapeEditorManager manager, int baseX, int baseZ) {
        EditorClipboard.EntityStamp st = manager.getClipboard().getEntityStamp();
        if (st == null) {
            return;
        }
        int rot = manager.getPasteRotateSteps();
        EditorClipboard.EntityStamp rst = st.rotated(rot);
        // Here the plane comes from the clicked Z, not from the player's position.
        int plane = CoordinateContract.toPlane(baseZ);
        // Only a stamp covering more than one tile triggers a preview reload. For example, a 1x1
        // stamp skips it.
        boolean dirty = rst.width * rst.height > 1;
        List<String> fwd = new ArrayList<>();
        List<String> rev = new ArrayList<>();
        int o = 0;
        for (int lz = 0; lz < rst.height; lz++) {
            for (int lx = 0; lx < rst.width; lx++) {
                int tx = baseX + lx;
                int tz = baseZ + lz;
                int ov = rst.overlays[o++];
                // A stored -1 clears the tile's overlay and adds nothing to the reverse list. A
                // real overlay is placed with placefloor and reversed with clearoverlay.
                if (ov < 0) {
                    String clr = "clearoverlay 0 " + tx + " " + tz + " " + plane;
                    client.sendCommandString(clr);
                    fwd.add(clr);
                } else {
                    String pf = "placefloor " + ov + " " + tx + " " + tz + " " + plane;
                    client.sendCommandString(pf);
                    fwd.add(pf);
                    rev.add("clearoverlay 0 " + tx + " " + tz + " " + plane);
                }
            }
        }
        for (int i = 0; i < rst.entities.size(); i++) {
            EditorClipboard.EntityRef r = rst.entities.get(i);
            int tx = baseX + r.dx;
            int tz = baseZ + r.dz;
            String place = "WALL".equals(r.kind) ? ("placewall " + r.id + " " + r.dir + " " + tx + " " + tz)
                    : "DOOR".equals(r.kind) ? ("placedoor " + r.id + " " + r.dir + " " + tx + " " + tz)
                    : "NPC".equals(r.kind) ? ("placenpc " + r.id + " 1 60 " + tx + " " + tz)
                    : "ITEM".equals(r.kind) ? ("placeitem " + r.id + " 1 60 " + tx + " " + tz)
                    : ("placeobject " + r.id + " " + r.dir + " " + tx + " " + tz);
            client.sendCommandString(place);
            fwd.add(place);
            // Each pasted entity is reversed by a removeloc at the same tile, plane, kind,
            // direction and id.
            rev.add("removeloc " + tx + " " + tz + " " + plane + " "
                    + r.kind.toLowerCase() + " " + r.dir + " " + r.id);
        }
        if (dirty) {
            client.reloadLandscapePreview();
        }
        recordCommands(manager, "paste-stamp", fwd, rev);
        // Both paste modes are turned off, so the next click does not paste again.
        manager.getClipboard().setPasteMode(false);
        manager.getClipboard().setEntityPasteMode(false);
        msg(client, "@gre@[Editor] Pasted stamp at (" + baseX + "," + baseZ + ") rot=" + rot);
    }

    /**
     * Does nothing until finishBox reports a completed box.
     */
    public static void fillBoxSelection(mudclient client, LandscapeEditorManager manager) {
        EditorSelectionSet set = manager.getSelectionSet();
        if (!set.finishBox()) {
            return;
        }
        int minX = set.getBoxMinX();
        int maxX = set.getBoxMaxX();
        int minZ = set.getBoxMinZ();
        int maxZ = set.getBoxMaxZ();
        // The limit is applied to max minus min, so min 0 and max 32 (33 tiles across) passes,
        // while max 33 is refused and the box is cleared.
        if (maxX - minX > 32 || maxZ - minZ > 32) {
            msg(client, "@ora@[Editor] Box select max 32x32.");
            set.clearBox();
            return;
        }
        for (int z = minZ; z <= maxZ; z++) {
            for (int x = minX; x <= maxX; x++) {
                // Each tile is added as a TILE entry with id 0 and direction 0. The count in the
                // message is the set's whole size, so it includes anything already selected.
                set.add(new EditorSelectionSet.SelectedEntity("TILE", 0, x, z, 0, "Tile"));
            }
        }
        msg(client, "@gre@[Editor] Box selected " + set.size() + " tiles. Copy / delete / move via palette.");
    }

    /** Command that places the entity back at its original position. */
    private static String restoreCommand(EditorSelectionSet.SelectedEntity e) {
        // NPC and ITEM restores ignore the stored direction. Every kind other than the four named
        // ones is restored as an object.
        if ("WALL".equals(e.kind)) {
            return "placewall " + e.id + " " + e.dir + " " + e.x + " " + e.z;
        }
        if ("DOOR".equals(e.kind)) {
            return "placedoor " + e.id + " " + e.dir + " " + e.x + " " + e.z;
        }
        if ("NPC".equals(e.kind)) {
            return "placenpc " + e.id + " 1 60 " + e.x + " " + e.z;
        }
        if ("ITEM".equals(e.kind)) {
            return "placeitem " + e.id + " 1 60 " + e.x + " " + e.z;
        }
        return "placeobject " + e.id + " " + e.dir + " " + e.x + " " + e.z;
    }

    /**
     * Copies the service's dirty-sector set into a new list, in that set's iteration order.
     */
    public static List<String> dirtySectorSummary() {
        Set<String> d = LandscapeEditorService.getInstance().getDirtySectors();
        return new ArrayList<>(d);
    }

    /**
     * Every editor message is shown as a GAME-type chat message. The text is passed unchanged,
     * including its leading @...@ tag.
     */
    private static void msg(mudclient client, String s) {
        client.showMessage(false, null, s, MessageType.GAME, 0, null);
    }
}
