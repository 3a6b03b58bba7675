/*
 * Tracks a set of selected map entities, plus the rectangle of a drag selection in progress. An
 * entity's identity is the key string built from its kind, id, position and direction; keys are
 * held in a hash set beside a list that keeps insertion order, and add and remove keep the two in
 * step. The box is driven by beginBox, updateBox and finishBox, in that order. Its corner fields
 * are separate from the selection, so the caller decides which entities fall inside it.
 */
package org.alredor.core.editor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/** Multi-select entity set with drag-box selection. */
public final class EditorSelectionSet {

    public static final class SelectedEntity {
        public final String kind;
        public final int id;
        public final int x;
        public final int z;
        public final int dir;
        public final String name;

        public SelectedEntity(String kind, int id, int x, int z, int dir, String name) {
            // Kind is upper-cased with a TILE default, and a null name becomes "ID " plus the id,
            // so keys compare consistently.
            this.kind = kind != null ? kind.toUpperCase(Locale.ENGLISH) : "TILE";
            this.id = id;
            this.x = x;
            this.z = z;
            this.dir = dir;
            this.name = name != null ? name : ("ID " + id);
        }

        /**
         * The name is not part of the key, so two entries that differ only in name count as the
         * same entity.
         */
        public String key() {
            return kind + ":" + id + ":" + x + ":" + z + ":" + dir;
        }
    }

    /**
     * Mirrors the keys of entities for fast lookups; the two collections must always be changed
     * together.
     */
    private final Set<String> keys = new LinkedHashSet<String>();
    private final List<SelectedEntity> entities = new ArrayList<SelectedEntity>();

    private boolean boxSelecting;
    private int boxAnchorX = -1;
    private int boxAnchorZ = -1;
    private int boxEndX = -1;
    private int boxEndZ = -1;

    public void clear() {
        keys.clear();
        entities.clear();
        clearBox();
    }

    public void clearBox() {
        boxSelecting = false;
        boxAnchorX = -1;
        boxAnchorZ = -1;
        boxEndX = -1;
        boxEndZ = -1;
    }

    public int size() {
        return entities.size();
    }

    public boolean isEmpty() {
        return entities.isEmpty();
    }

    /**
     * A read-only view of the live list, so it reflects later changes.
     */
    public List<SelectedEntity> getEntities() {
        return Collections.unmodifiableList(entities);
    }

    public boolean contains(SelectedEntity e) {
        return e != null && keys.contains(e.key());
    }

    public void add(SelectedEntity e) {
        if (e == null) {
            return;
        }
        String k = e.key();
        // Set.add returns false for a duplicate key, so the list never holds two entries with the
        // same key.
        if (keys.add(k)) {
            entities.add(e);
        }
    }

    public void remove(SelectedEntity e) {
        if (e == null) {
            return;
        }
        String k = e.key();
        if (keys.remove(k)) {
            // Scans linearly for the entry with this key; only the first match needs removing
            // because keys are unique.
            Iterator<SelectedEntity> it = entities.iterator();
            while (it.hasNext()) {
                if (k.equals(it.next().key())) {
                    it.remove();
                    break;
                }
            }
        }
    }

    public void toggle(SelectedEntity e) {
        if (contains(e)) {
            remove(e);
        } else {
            add(e);
        }
    }

    /**
     * Anchor and end start on the same tile, so finishing at once describes a one-tile box.
     */
    public void beginBox(int x, int z) {
        boxSelecting = true;
        boxAnchorX = x;
        boxAnchorZ = z;
        boxEndX = x;
        boxEndZ = z;
    }

    public void updateBox(int x, int z) {
        // Ignored unless a drag is in progress.
        if (!boxSelecting) {
            return;
        }
        boxEndX = x;
        boxEndZ = z;
    }

    public boolean isBoxSelecting() {
        return boxSelecting;
    }

    /**
     * The min and max getters order the corners so the drag can go in any direction; before any
     * box has begun they return -1.
     */
    public int getBoxMinX() {
        return Math.min(boxAnchorX, boxEndX);
    }

    public int getBoxMaxX() {
        return Math.max(boxAnchorX, boxEndX);
    }

    public int getBoxMinZ() {
        return Math.min(boxAnchorZ, boxEndZ);
    }

    public int getBoxMaxZ() {
        return Math.max(boxAnchorZ, boxEndZ);
    }

    public boolean finishBox() {
        if (!boxSelecting) {
            return false;
        }
        // Corners are kept after finishing, so the caller can still read the box; returns true
        // only when both x corners are non-negative.
        boxSelecting = false;
        return boxAnchorX >= 0 && boxEndX >= 0;
    }

    public int[] getBounds() {
        // Returns null when nothing is selected; otherwise {minX, minZ, maxX, maxZ} over the
        // selected positions.
        if (entities.isEmpty()) {
            return null;
        }
        int minX = Integer.MAX_VALUE;
        int minZ = Integer.MAX_VALUE;
        int maxX = Integer.MIN_VALUE;
        int maxZ = Integer.MIN_VALUE;
        for (int i = 0; i < entities.size(); i++) {
            SelectedEntity e = entities.get(i);
            if (e.x < minX) {
                minX = e.x;
            }
            if (e.x > maxX) {
                maxX = e.x;
            }
            if (e.z < minZ) {
                minZ = e.z;
            }
            if (e.z > maxZ) {
                maxZ = e.z;
            }
        }
        return new int[] { minX, minZ, maxX, maxZ };
    }
}
