/*
 * Holds the landscape editor's copy and paste state: a two-click rectangle anchor, a floor stamp
 * of overlay values, an entity stamp that also carries entity placements, and a ghost prefab. A
 * selection starts with beginRectangle, and storing either stamp ends the wait for the second
 * corner. Floor paste mode and entity paste mode exclude each other: enabling one clears the
 * other, and each turns on only while its stamp has content. Rotating an EntityStamp builds new
 * stamps and leaves the original unchanged.
 */
package org.alredor.core.editor;

import java.util.ArrayList;
import java.util.List;

public final class EditorClipboard {
    /**
     * Row-major grid of overlay values indexed z*width+x, with both dimensions clamped to at least
     * 1 so size() is never zero. A null array becomes a zero-filled array of width*height; a
     * non-null array is kept as given, and its length is not checked against the dimensions.
     */
    public static final class FloorStamp {
        public final int width;
        public final int height;
        public final int[] overlays;

        public FloorStamp(int width, int height, int[] overlays) {
            this.width = Math.max(1, width);
            this.height = Math.max(1, height);
            this.overlays = overlays == null ? new int[this.width * this.height] : overlays;
        }

        public int size() {
            return width * height;
        }
    }

    /**
     * One entity at offset (dx, dz) inside a stamp; rotation keeps dir in 0..3 through &3, and a
     * null kind becomes "TILE".
     */
    public static final class EntityRef {
        public final String kind;
        public final int id;
        public final int dx;
        public final int dz;
        public final int dir;

        public EntityRef(String kind, int id, int dx, int dz, int dir) {
            this.kind = kind == null ? "TILE" : kind;
            this.id = id;
            this.dx = dx;
            this.dz = dz;
            this.dir = dir;
        }
    }

    public static final class EntityStamp {
        public final int width;
        public final int height;
        public final int[] overlays;
        public final List<EntityRef> entities;

        public EntityStamp(int width, int height, int[] overlays, List<EntityRef> entities) {
            this.width = Math.max(1, width);
            this.height = Math.max(1, height);
            this.overlays = overlays == null ? new int[this.width * this.height] : overlays;
            this.entities = entities == null ? new ArrayList<EntityRef>() : entities;
        }

        /**
         * Reduces quarterTurns to 0..3, negatives included: -1 % 4 is -1 in Java, so 4 is added to
         * give 3 single turns. Zero turns returns this same instance, not a copy.
         */
        public EntityStamp rotated(int quarterTurns) {
            int n = quarterTurns % 4;
            if (n < 0) n += 4;
            EntityStamp cur = this;
            for (int i = 0; i < n; i++) {
                cur = cur.rotate90();
            }
            return cur;
        }

        /**
         * Swaps width and height and sends cell (x, z) to (height-1-z, x). Example: in a 3-wide,
         * 2-high stamp, cell x=2, z=0 (index 2) lands at x=1, z=2 of the 2-wide result, index
         * 2*2+1=5. Entity offsets use the same mapping, and dir advances by one, with 3 wrapping
         * to 0.
         */
        private EntityStamp rotate90() {
            int newW = height;
            int newH = width;
            int[] newOv = new int[newW * newH];
            for (int z = 0; z < height; z++) {
                for (int x = 0; x < width; x++) {
                    int src = z * width + x;
                    int dst = x * newW + (height - 1 - z);
                    newOv[dst] = overlays[src];
                }
            }
            List<EntityRef> rotated = new ArrayList<EntityRef>(entities.size());
            for (int i = 0; i < entities.size(); i++) {
                EntityRef e = entities.get(i);
                int ndx = height - 1 - e.dz;
                int ndz = e.dx;
                int ndir = (e.dir + 1) & 3;
                rotated.add(new EntityRef(e.kind, e.id, ndx, ndz, ndir));
            }
            return new EntityStamp(newW, newH, newOv, rotated);
        }
    }

    /**
     * Both anchors are -1 while no first corner is set; clearSelection restores this.
     */
    private int anchorX = -1;
    private int anchorZ = -1;
    private boolean awaitingSecondCorner;
    private FloorStamp floorStamp;
    private boolean pasteMode;
    private EntityStamp entityStamp;
    private boolean entityPasteMode;
    private EntityStamp ghostPrefab;

    public void clearSelection() {
        anchorX = -1;
        anchorZ = -1;
        awaitingSecondCorner = false;
    }

    /**
     * Leaves both paste modes off so the next click is read as the second corner rather than as a
     * paste.
     */
    public void beginRectangle(int worldX, int worldZ) {
        anchorX = worldX;
        anchorZ = worldZ;
        awaitingSecondCorner = true;
        pasteMode = false;
        entityPasteMode = false;
    }

    public boolean isAwaitingSecondCorner() {
        return awaitingSecondCorner;
    }

    public int getAnchorX() {
        return anchorX;
    }

    public int getAnchorZ() {
        return anchorZ;
    }

    /**
     * Also turns off floor paste mode, so setPasteMode must be called again before pasting; entity
     * paste mode is left as it was.
     */
    public void setFloorStamp(FloorStamp stamp) {
        floorStamp = stamp;
        awaitingSecondCorner = false;
        pasteMode = false;
    }

    public FloorStamp getFloorStamp() {
        return floorStamp;
    }

    /**
     * A stamp built with an explicitly empty array counts as no stamp.
     */
    public boolean hasFloorStamp() {
        return floorStamp != null && floorStamp.overlays != null && floorStamp.overlays.length > 0;
    }

    /**
     * Re-checks the stamp, so this never reports paste mode without pasteable content.
     */
    public boolean isPasteMode() {
        return pasteMode && hasFloorStamp();
    }

    public void setPasteMode(boolean enabled) {
        pasteMode = enabled && hasFloorStamp();
        if (pasteMode) {
            entityPasteMode = false;
        }
    }

    public void clearStamp() {
        floorStamp = null;
        pasteMode = false;
    }

    /**
     * Unlike setFloorStamp, leaves entityPasteMode untouched, so an active entity paste carries on
     * with the new stamp.
     */
    public void setEntityStamp(EntityStamp stamp) {
        entityStamp = stamp;
        awaitingSecondCorner = false;
    }

    public EntityStamp getEntityStamp() {
        return entityStamp;
    }

    /**
     * Content means a non-empty overlay array or at least one entity.
     */
    public boolean hasEntityStamp() {
        return entityStamp != null
                && ((entityStamp.overlays != null && entityStamp.overlays.length > 0)
                    || (entityStamp.entities != null && !entityStamp.entities.isEmpty()));
    }

    public void setEntityPasteMode(boolean enabled) {
        entityPasteMode = enabled && hasEntityStamp();
        if (entityPasteMode) {
            pasteMode = false;
        }
    }

    public boolean isEntityPasteMode() {
        return entityPasteMode && hasEntityStamp();
    }

    public EntityStamp getGhostPrefab() {
        return ghostPrefab;
    }

    /**
     * The ghost prefab is kept apart from both stamps and paste modes.
     */
    public void setGhostPrefab(EntityStamp stamp) {
        ghostPrefab = stamp;
    }

    public boolean hasGhostPrefab() {
        return ghostPrefab != null;
    }

    public void clearGhostPrefab() {
        ghostPrefab = null;
    }
}
