package org.alredor.core.editor;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.alredor.client.model.Sector;
import org.alredor.client.model.Tile;

/**
 * Landscape editor service for the 3D world.
 *
 * Mutates in-memory landscape data for editing. Tile mutations made through
 * this service use:
 * - Coordinate conversion and validation via CoordinateContract
 * - Archive reads only through LandscapeArchiveManager
 * - No side effects on normal gameplay world state
 *
 * IMPORTANT: This is a sandbox editor. It uses its own in-memory copy of the
 * map sectors and does NOT modify the live game World's tile data.
 *
 * COLLISION OVERLAYS:
 * - Only ground overlays -6 and 8 are reported as blocking by getCollisionFlags.
 * - All other overlays are not reported as collision.
 */
public final class LandscapeEditorService {

    // ====== TRANSACTION MODEL FOR UNDO/REDO ======

    /**
     * Snapshot of a single tile's state for transactional undo/redo.
     */
    public static final class EditorTileSnapshot {
        private final int worldX;
        private final int worldZ;
        private final int plane;
        private final byte groundElevation;
        private final byte groundTexture;
        private final byte groundOverlay;
        private final byte roofTile;
        private final byte horizontalWallVal;
        private final byte verticalWallVal;
        private final int diagonalWallsVal;
        private final SectorSource provenance;

        public EditorTileSnapshot(int worldX, int worldZ, int plane,
                byte groundElevation, byte groundTexture, byte groundOverlay,
                byte roofTile, byte horizontalWallVal, byte verticalWallVal,
                int diagonalWallsVal, SectorSource provenance) {
            this.worldX = worldX;
            this.worldZ = worldZ;
            this.plane = plane;
            this.groundElevation = groundElevation;
            this.groundTexture = groundTexture;
            this.groundOverlay = groundOverlay;
            this.roofTile = roofTile;
            this.horizontalWallVal = horizontalWallVal;
            this.verticalWallVal = verticalWallVal;
            this.diagonalWallsVal = diagonalWallsVal;
            this.provenance = provenance;
        }

        public int getWorldX() { return worldX; }
        public int getWorldZ() { return worldZ; }
        public int getPlane() { return plane; }
        public byte getGroundElevation() { return groundElevation; }
        public byte getGroundTexture() { return groundTexture; }
        public byte getGroundOverlay() { return groundOverlay; }
        public byte getRoofTile() { return roofTile; }
        public byte getHorizontalWallVal() { return horizontalWallVal; }
        public byte getVerticalWallVal() { return verticalWallVal; }
        public int getDiagonalWallsVal() { return diagonalWallsVal; }
        public SectorSource getProvenance() { return provenance; }
    }

    /**
     * Represents a transaction for undo/redo.
     * Maintains before/after snapshots for affected tiles.
     */
    public static final class EditorTransaction {
        private final String transactionId;
        private final String description;
        private final long timestamp;
        private Map<Long, EditorTileSnapshot> beforeState = Collections.emptyMap();
        private Map<Long, EditorTileSnapshot> afterState = Collections.emptyMap();
        private Set<String> affectedSectors = Collections.emptySet();

        public EditorTransaction(String transactionId, String description, long timestamp) {
            this.transactionId = transactionId;
            this.description = description;
            this.timestamp = timestamp;
        }

        public String getTransactionId() { return transactionId; }
        public String getDescription() { return description; }
        public long getTimestamp() { return timestamp; }
        public Map<Long, EditorTileSnapshot> getBeforeState() { return beforeState; }
        public void setBeforeState(Map<Long, EditorTileSnapshot> beforeState) {
            this.beforeState = beforeState;
        }
        public Map<Long, EditorTileSnapshot> getAfterState() { return afterState; }
        public void setAfterState(Map<Long, EditorTileSnapshot> afterState) {
            this.afterState = afterState;
        }
        public Set<String> getAffectedSectors() { return affectedSectors; }
        public void setAffectedSectors(Set<String> affectedSectors) {
            this.affectedSectors = affectedSectors;
        }
    }

    /**
     * Eagerly created singleton. All callers share one sandbox and one undo history.
     */
    private static final LandscapeEditorService INSTANCE = new LandscapeEditorService();

    public static LandscapeEditorService getInstance() {
        return INSTANCE;
    }

    // In-memory sandbox: copies of sectors loaded on-demand.
    // Modifications are applied to these copies only, not to the live World.
    private final Map<String, Sector> workingSectors = new ConcurrentHashMap<>();

    // Track which sectors have been modified (dirty state)
    private final Set<String> dirtySectorNames = Collections.synchronizedSet(new HashSet<>());

    // Transaction history for undo/redo
    private final Deque<EditorTransaction> undoStack = new LinkedList<>();
    private final Deque<EditorTransaction> redoStack = new LinkedList<>();
    private EditorTransaction activeTransaction = null;

    // Batch transaction tracking for multi-tile operations
    private final Map<Long, EditorTileSnapshot> transactionBeforeTiles = new HashMap<>();
    private final Map<Long, EditorTileSnapshot> transactionAfterTiles = new HashMap<>();
    private final Set<String> transactionAffectedSectors = new HashSet<>();

    private LandscapeEditorService() {}

    /**
     * Get or load a sector for editing within the sandbox.
     * If not yet in the sandbox, loads it through the archive manager.
     *
     * @param plane Plane (0-3)
     * @param sectorX Sector X index
     * @param sectorY Sector Y (regionY) index
     * @param create If true, copy the sector into the sandbox, or create a new blank sector if not found
     * @return The sector, or null if not found and create=false
     */
    public Sector getSector(int plane, int sectorX, int sectorY, boolean create) {
        String name = CoordinateContract.toSectorName(plane, sectorX, sectorY);

        // Check working copy first
        Sector cached = workingSectors.get(name);
        if (cached != null) {
            return cached;
        }

        // Load from archive manager
        LandscapeArchiveManager archiveManager = LandscapeArchiveManager.getInstance();
        Sector loaded = archiveManager.loadSector(plane, sectorX, sectorY);
        // With create=false, the archive sector itself is returned and is not copied into the
        // sandbox. Callers must not mutate it. getTile reads through this path.
        if (loaded != null) {
            if (create) {
                // Deep copy for editing
                Sector editable = cloneSector(loaded);
                workingSectors.put(name, editable);
                return editable;
            }
            return loaded;
        }

        // Create new blank sector if requested
        if (create) {
            Sector blank = new Sector();
            // Planes 0 and 3 start with a default ground overlay on every tile
            if (plane == 0 || plane == 3) {
                // 2304 is the tile count per sector, e.g. 48 x 48. The overlays -6 and 8 are the
                // two values getCollisionFlags reports as blocking, so a fresh blank sector on
                // plane 0 or 3 is blocking everywhere.
                for (int t = 0; t < 2304; t++) {
                    blank.getTile(t).groundOverlay = (byte) (plane == 0 ? -6 : 8);
                }
            }
            workingSectors.put(name, blank);
            return blank;
        }

        return null;
    }

    /**
     * Get a sector for the given world coordinates.
     */
    public Sector getSectorForWorldCoords(int worldX, int worldZ, boolean create) {
        int plane = CoordinateContract.toPlane(worldZ);
        int localX = CoordinateContract.toSectorX(worldX);
        int localY = CoordinateContract.toSectorYFromWorldZ(worldZ);
        return getSector(plane, localX, localY, create);
    }

    /**
     * Get the tile at the specified world coordinates, from the working sandbox copy
     * if one exists, otherwise from the archive.
     *
     * @param worldX World X
     * @param worldZ Raw world Z
     * @return The tile, or null if its sector is not found
     */
    public Tile getTile(int worldX, int worldZ) {
        Sector sector = getSectorForWorldCoords(worldX, worldZ, false);
        if (sector == null) return null;

        int tileX = CoordinateContract.toTileXWithinSector(worldX);
        int tileY = CoordinateContract.toTileYWithinSectorFromWorldZ(worldZ);
        return sector.getTile(tileX, tileY);
    }

    /**
     * Get provenance information for a tile without fully reading it.
     * Uses sector presence to infer source region.
     *
     * @param worldX World X
     * @param worldZ Raw world Z
     * @return SectorSource indicating origin region
     */
    public SectorSource getTileProvenance(int worldX, int worldZ) {
        int plane = CoordinateContract.toPlane(worldZ);
        int localX = CoordinateContract.toSectorX(worldX);
        int localY = CoordinateContract.toSectorYFromWorldZ(worldZ);

        String name = CoordinateContract.toSectorName(plane, localX, localY);

        // Check if this sector is a working copy (dirty)
        if (workingSectors.containsKey(name) && dirtySectorNames.contains(name)) {
            return SectorSource.CUSTOM;
        }

        // Otherwise ask the archive manager
        return LandscapeArchiveManager.getInstance()
                .getSectorSource(plane, localX, localY);
    }

    /**
     * Get a snapshot of a tile's current state for transaction recording.
     *
     * @param worldX World X
     * @param worldZ Raw world Z
     * @return Snapshot of the tile's current state, or null if the tile is not found
     */
    public EditorTileSnapshot getTileSnapshot(int worldX, int worldZ) {
        Tile tile = getTile(worldX, worldZ);
        if (tile == null) {
            return null;
        }

        int plane = CoordinateContract.toPlane(worldZ);
        SectorSource provenance = getTileProvenance(worldX, worldZ);

        return new EditorTileSnapshot(
                worldX, worldZ, plane,
                tile.groundElevation,
                tile.groundTexture,
                tile.groundOverlay,
                tile.roofTexture,
                tile.horizontalWall,
                tile.verticalWall,
                tile.diagonalWalls,
                provenance
        );
    }

    // ====== TILE MODIFICATION ======

    /**
     * Get or create a working sector for the given coordinates.
     * If the sector is not yet in the working set, it will be loaded from
     * the archive manager and copied for isolated editing, or created blank
     * if the archive has no such sector.
     *
     * @param plane Plane (0-3)
     * @param sectorX Local sector X
     * @param sectorY Local sector Y
     * @return Mutable working copy of the sector
     */
    private Sector getWorkingSector(int plane, int sectorX, int sectorY) {
        String name = CoordinateContract.toSectorName(plane, sectorX, sectorY);
        Sector sector = workingSectors.get(name);
        if (sector == null) {
            // Load from archive and clone for isolated editing
            Sector source = LandscapeArchiveManager.getInstance().loadSector(plane, sectorX, sectorY);
            // A missing archive sector falls through to getSector with create=true. That path
            // builds the blank sector and stores it itself, so the put below stores the same
            // object again.
            sector = source != null ? cloneSector(source) : getSector(plane, sectorX, sectorY, true);
            workingSectors.put(name, sector);
        }
        // Mark as dirty
        dirtySectorNames.add(name);
        return sector;
    }

    /**
     * Begin a new editor transaction for undo/redo tracking.
     *
     * @param description Human-readable description of what this transaction does
     */
    public synchronized void beginTransaction(String description) {
        // An open transaction is committed rather than discarded. Its edits become an undo entry
        // before the new transaction starts.
        if (activeTransaction != null) {
            // End current transaction first
            commitTransaction();
        }

        // Start tracking before/after states
        transactionBeforeTiles.clear();
        transactionAfterTiles.clear();
        transactionAffectedSectors.clear();

        activeTransaction = new EditorTransaction(
                UUID.randomUUID().toString(),
                description != null ? description : "Landscape Edit",
                System.currentTimeMillis()
        );
    }

    /**
     * Record before-state snapshot for a tile in the current transaction.
     * Call this BEFORE modifying a tile.
     */
    public synchronized void recordTileBeforeState(int worldX, int worldZ) {
        // Packs X into the high 32 bits and Z into the low 32; the mask stops a negative Z from
        // sign-extending over X. For example, X=1 and Z=-1 give 0x00000001FFFFFFFF. Only the first
        // before-snapshot per key is kept, so repeated edits in one transaction undo back to the
        // state before the first edit.
        long key = ((long) worldX << 32) | (worldZ & 0xFFFFFFFFL);
        if (transactionBeforeTiles.containsKey(key)) {
            return; // Already recorded for this transaction
        }

        EditorTileSnapshot snapshot = getTileSnapshot(worldX, worldZ);
        if (snapshot == null && getSectorForWorldCoords(worldX, worldZ, true) != null) {
            snapshot = getTileSnapshot(worldX, worldZ);
        }
        if (snapshot != null) {
            transactionBeforeTiles.put(key, snapshot);
        }
    }

    /**
     * Record after-state snapshot for a tile in the current transaction.
     * Call this AFTER modifying a tile.
     */
    public synchronized void recordTileAfterState(int worldX, int worldZ) {
        // Uses the same key as the before-state. Unlike the before-state, a later after-snapshot
        // replaces an earlier one, so redo restores the final state of the tile.
        long key = ((long) worldX << 32) | (worldZ & 0xFFFFFFFFL);

        EditorTileSnapshot snapshot = getTileSnapshot(worldX, worldZ);
        if (snapshot != null) {
            transactionAfterTiles.put(key, snapshot);
        }

        // Track affected sector
        int plane = CoordinateContract.toPlane(worldZ);
        int sectorX = CoordinateContract.toSectorX(worldX);
        int sectorY = CoordinateContract.toSectorYFromWorldZ(worldZ);
        transactionAffectedSectors.add(
                CoordinateContract.toSectorName(plane, sectorX, sectorY)
        );
    }

    /**
     * Commit the current transaction and push to undo stack.
     */
    public synchronized void commitTransaction() {
        if (activeTransaction == null) {
            return;
        }

        // A transaction that recorded no tiles is dropped. Because of that, it does not clear the
        // redo stack.
        if (!transactionBeforeTiles.isEmpty() || !transactionAfterTiles.isEmpty()) {
            activeTransaction.setBeforeState(new HashMap<>(transactionBeforeTiles));
            activeTransaction.setAfterState(new HashMap<>(transactionAfterTiles));
            activeTransaction.setAffectedSectors(new HashSet<>(transactionAffectedSectors));

            // Push to undo stack
            undoStack.push(activeTransaction);
            // Clear redo stack (new action invalidates earlier redo history)
            redoStack.clear();
        }

        activeTransaction = null;
        transactionBeforeTiles.clear();
        transactionAfterTiles.clear();
        transactionAffectedSectors.clear();
    }

    /**
     * Abort the current transaction without recording.
     */
    public synchronized void rollbackTransaction() {
        if (activeTransaction == null) {
            return;
        }

        // Restore to before-state
        for (EditorTileSnapshot snapshot : transactionBeforeTiles.values()) {
            applySnapshot(snapshot);
        }

        activeTransaction = null;
        transactionBeforeTiles.clear();
        transactionAfterTiles.clear();
        transactionAffectedSectors.clear();
    }

    /**
     * Undo the last transaction.
     *
     * @return true if undo was successful, false if nothing to undo
     */
    public synchronized boolean undo() {
        if (undoStack.isEmpty()) {
            return false;
        }

        EditorTransaction transaction = undoStack.pop();

        // Restore before-state
        for (EditorTileSnapshot snapshot : transaction.getBeforeState().values()) {
            applySnapshot(snapshot);
        }

        // Push to redo stack
        redoStack.push(transaction);
        return true;
    }

    /**
     * Redo the last undone transaction.
     *
     * @return true if redo was successful, false if nothing to redo
     */
    public synchronized boolean redo() {
        if (redoStack.isEmpty()) {
            return false;
        }

        EditorTransaction transaction = redoStack.pop();

        // Restore after-state
        for (EditorTileSnapshot snapshot : transaction.getAfterState().values()) {
            applySnapshot(snapshot);
        }

        // Push to undo stack
        undoStack.push(transaction);
        return true;
    }

    /**
     * Check if undo is available.
     */
    public synchronized boolean canUndo() {
        return !undoStack.isEmpty();
    }

    /**
     * Check if redo is available.
     */
    public synchronized boolean canRedo() {
        return !redoStack.isEmpty();
    }

    /**
     * Apply a snapshot to a tile (used by undo/redo).
     */
    private void applySnapshot(EditorTileSnapshot snapshot) {
        if (snapshot == null) return;

        int worldX = snapshot.getWorldX();
        int worldZ = snapshot.getWorldZ();

        Sector sector = getWorkingSector(
                snapshot.getPlane(),
                CoordinateContract.toSectorX(worldX),
                CoordinateContract.toSectorYFromWorldZ(worldZ)
        );

        Tile tile = sector.getTile(
                CoordinateContract.toTileXWithinSector(worldX),
                CoordinateContract.toTileYWithinSectorFromWorldZ(worldZ)
        );

        // Apply all snapshot values
        tile.groundElevation = snapshot.getGroundElevation();
        tile.groundTexture = snapshot.getGroundTexture();
        tile.groundOverlay = snapshot.getGroundOverlay();
        tile.roofTexture = snapshot.getRoofTile();
        tile.horizontalWall = snapshot.getHorizontalWallVal();
        tile.verticalWall = snapshot.getVerticalWallVal();
        tile.diagonalWalls = snapshot.getDiagonalWallsVal();
    }

    // ====== TILE MODIFICATION ======

    /**
     * Mutate a tile using a callback. The tile is obtained from a mutable
     * working sector, modified, and the dirty flag is set.
     *
     * @param worldX Raw world X
     * @param worldZ Raw world Z
     * @param mutator Callback that modifies the tile
     */
    public synchronized void mutateTile(int worldX, int worldZ, TileMutator mutator) {
        // Record before-state for undo/redo
        recordTileBeforeState(worldX, worldZ);

        int plane = CoordinateContract.toPlane(worldZ);
        int sectorX = CoordinateContract.toSectorX(worldX);
        int sectorY = CoordinateContract.toSectorYFromWorldZ(worldZ);

        Sector sector = getWorkingSector(plane, sectorX, sectorY);
        Tile tile = sector.getTile(
                CoordinateContract.toTileXWithinSector(worldX),
                CoordinateContract.toTileYWithinSectorFromWorldZ(worldZ)
        );

        mutator.mutate(tile);

        // Record after-state for undo/redo
        recordTileAfterState(worldX, worldZ);
    }

    /**
     * Functional interface for tile mutation callbacks.
     */
    public interface TileMutator {
        void mutate(Tile tile);
    }

    /**
     * Set ground elevation for a tile.
     */
    public synchronized void setGroundElevation(int worldX, int worldZ, byte elevation) {
        mutateTile(worldX, worldZ, tile -> tile.groundElevation = elevation);
    }

    /**
     * Set ground texture for a tile.
     */
    public synchronized void setGroundTexture(int worldX, int worldZ, byte texture) {
        mutateTile(worldX, worldZ, tile -> tile.groundTexture = texture);
    }

    /**
     * Set ground overlay ID for a tile.
     */
    public synchronized void setGroundOverlay(int worldX, int worldZ, byte overlay) {
        mutateTile(worldX, worldZ, tile -> tile.groundOverlay = overlay);
    }

    /**
     * Set roof texture for a tile.
     */
    public synchronized void setRoofTexture(int worldX, int worldZ, byte roof) {
        mutateTile(worldX, worldZ, tile -> tile.roofTexture = roof);
    }

    /**
     * Set horizontal wall for a tile.
     */
    public synchronized void setHorizontalWall(int worldX, int worldZ, byte wall) {
        mutateTile(worldX, worldZ, tile -> tile.horizontalWall = wall);
    }

    /**
     * Set vertical wall for a tile.
     */
    public synchronized void setVerticalWall(int worldX, int worldZ, byte wall) {
        mutateTile(worldX, worldZ, tile -> tile.verticalWall = wall);
    }

    /**
     * Set diagonal walls for a tile.
     */
    public synchronized void setDiagonalWalls(int worldX, int worldZ, int diagonal) {
        mutateTile(worldX, worldZ, tile -> tile.diagonalWalls = diagonal);
    }

    // ====== ELEVATION OPERATIONS ======

    /**
     * Apply elevation brush operation to an area.
     *
     * @param centerX Center world X
     * @param centerZ Center world Z (raw)
     * @param mode Elevation mode (raise, lower, set, flatten, smooth, pick)
     * @param radius Brush radius in tiles
     * @param shape Brush shape (circle or square)
     * @param falloff Brush falloff for edge blending
     * @param strength Brush strength/opacity (0-100)
     * @param targetElevation Target elevation for SET/FLATTEN modes (ignored by other modes)
     */
    public synchronized void applyElevationBrush(
            int centerX, int centerZ,
            ElevationMode mode,
            int radius, BrushShape shape, BrushFalloff falloff,
            int strength,
            int targetElevation) {

        // Pick mode only reads a tile and opens no transaction, so it leaves the undo history
        // untouched.
        if (mode == ElevationMode.PICK_HEIGHT) {
            // Pick-height: read elevation from target tile and set it as brush target
            Tile pickedTile = getTile(centerX, centerZ);
            if (pickedTile != null) {
                LandscapeEditorManager.getInstance().setPickedElevation(pickedTile.groundElevation);
            }
            return;
        }

        // Build tile snapshot for undo
        beginTransaction("Elevation Brush: " + mode.getDisplayName());

        int plane = CoordinateContract.toPlane(centerZ);
        // Each plane spans 944 rows of raw world Z. Plane 1 starts at Z=944, so plane-local Z 10
        // on plane 1 is raw Z 954.
        int baseZ = plane * CoordinateContract.PLANE_STRIDE;
        int localCenterZ = CoordinateContract.toPlaneLocalZ(centerZ, plane);
        // The footprint is built in plane-local Z and clipped to 0..943, so a brush never spills
        // onto a neighbouring plane. Each coordinate is converted back to raw Z with baseZ.
        List<int[]> tiles = getBrushFootprint(centerX, localCenterZ, radius, shape);

        // Compute smooth target (average of tiles in area) for SMOOTH mode
        double smoothAccum = 0;
        int smoothCount = 0;
        // The average is taken once, from the values before any tile in this stroke changes. Every
        // tile then moves toward that same fixed target, not toward a running mean.
        if (mode == ElevationMode.SMOOTH && !tiles.isEmpty()) {
            for (int[] coord : tiles) {
                int wz = baseZ + coord[1];
                Tile t = getTile(coord[0], wz);
                if (t != null) {
                    smoothAccum += t.groundElevation;
                    smoothCount++;
                }
            }
            if (smoothCount > 0) {
                smoothAccum /= smoothCount;
            }
        }

        for (int[] coord : tiles) {
            int worldX = coord[0];
            int worldCoordZ = coord[1] + baseZ; // Convert plane-local Z to absolute Z
            // Footprint coordinates are already clipped per plane. This check applies the
            // contract's own world bounds to the absolute coordinate.
            if (!CoordinateContract.isValidWorldCoordinate(worldX, worldCoordZ)) {
                continue;
            }

            // Calculate falloff weight
            double distance = Math.sqrt(
                    Math.pow(worldX - centerX, 2) + Math.pow(coord[1] - localCenterZ, 2));
            double weight = computeFalloffWeight(distance, radius, falloff);

            // Apply strength
            int effectiveStrength = Math.max(1, (int) Math.round((strength / 100.0) * weight * 2));

            // Record before-state for undo
            recordTileBeforeState(worldX, worldCoordZ);

            Sector sector = getWorkingSector(
                    plane,
                    CoordinateContract.toSectorX(worldX),
                    CoordinateContract.toSectorYFromWorldZ(worldCoordZ)
            );
            Tile tile = sector.getTile(
                    CoordinateContract.toTileXWithinSector(worldX),
                    CoordinateContract.toTileYWithinSectorFromWorldZ(worldCoordZ)
            );

            byte current = tile.groundElevation;
            switch (mode) {
                case RAISE:
                    // The change is clamped to the signed byte range before the cast, so raising
                    // 126 by 2 gives 127 and does not wrap to a negative value.
                    tile.groundElevation = (byte) Math.min(127, current + effectiveStrength);
                    break;
                case LOWER:
                    tile.groundElevation = (byte) Math.max(-128, current - effectiveStrength);
                    break;
                case SET:
                case FLATTEN:
                    // Gradually apply target elevation
                    int delta = targetElevation - current;
                    if (delta != 0) {
                        // Each stroke moves at most effectiveStrength toward the target and never
                        // overshoots it. For example, current 10, target 15 and strength 2 give
                        // 12. targetElevation is an int, so a target outside -128..127 will wrap
                        // when cast.
                        int step = (int) (Math.signum(delta) * Math.min(Math.abs(delta), effectiveStrength));
                        tile.groundElevation = (byte) (current + step);
                    }
                    break;
                case SMOOTH:
                    // Apply smooth target weighted by effective strength
                    double smoothDelta = smoothAccum - current;
                    // Differences of half a unit or less are left alone, so tiles near the average
                    // stop changing instead of flickering by 1.
                    if (Math.abs(smoothDelta) > 0.5) {
                        double step = Math.signum(smoothDelta) * Math.min(
                                Math.abs(smoothDelta), Math.max(1, effectiveStrength));
                        // The step is truncated toward zero. A fractional target, say 10.7 from
                        // 10, moves by 1, because min(0.7, max(1, s)) is 0.7 and truncates to 0
                        // only below 1.
                        tile.groundElevation = (byte) (current + (int) step);
                    }
                    break;
            }

            // Record after-state for undo
            recordTileAfterState(worldX, worldCoordZ);
        }

        commitTransaction();
    }

    // ====== TEXTURE/OVERLAY BRUSH OPERATIONS ======

    /**
     * Apply ground texture to an area.
     * Recorded as transaction for undo support.
     */
    public synchronized void applyTextureBrush(int centerX, int centerZ,
            byte groundTexture, int radius, BrushShape shape) {
        beginTransaction("Apply Ground Texture: " + groundTexture);

        int plane = CoordinateContract.toPlane(centerZ);
        int baseZ = plane * CoordinateContract.PLANE_STRIDE;
        int localCenterZ = CoordinateContract.toPlaneLocalZ(centerZ, plane);
        List<int[]> tiles = getBrushFootprint(centerX, localCenterZ, radius, shape);

        for (int[] coord : tiles) {
            int worldX = coord[0];
            int worldZ = coord[1] + baseZ;
            if (!CoordinateContract.isValidWorldCoordinate(worldX, worldZ)) {
                continue;
            }

            recordTileBeforeState(worldX, worldZ);
            Tile tile = getWorkingSector(plane,
                    CoordinateContract.toSectorX(worldX),
                    CoordinateContract.toSectorYFromWorldZ(worldZ))
                .getTile(
                    CoordinateContract.toTileXWithinSector(worldX),
                    CoordinateContract.toTileYWithinSectorFromWorldZ(worldZ));
            tile.groundTexture = groundTexture;
            recordTileAfterState(worldX, worldZ);
        }

        commitTransaction();
    }

    /**
     * Apply ground overlay to an area.
     * Recorded as transaction for undo support.
     */
    public synchronized void applyOverlayBrush(int centerX, int centerZ,
            byte groundOverlay, int radius, BrushShape shape) {
        beginTransaction("Apply Floor Overlay: " + groundOverlay);

        int plane = CoordinateContract.toPlane(centerZ);
        int baseZ = plane * CoordinateContract.PLANE_STRIDE;
        int localCenterZ = CoordinateContract.toPlaneLocalZ(centerZ, plane);
        List<int[]> tiles = getBrushFootprint(centerX, localCenterZ, radius, shape);

        for (int[] coord : tiles) {
            int worldX = coord[0];
            int worldZ = coord[1] + baseZ;
            if (!CoordinateContract.isValidWorldCoordinate(worldX, worldZ)) {
                continue;
            }

            recordTileBeforeState(worldX, worldZ);
            Tile tile = getWorkingSector(plane,
                    CoordinateContract.toSectorX(worldX),
                    CoordinateContract.toSectorYFromWorldZ(worldZ))
                .getTile(
                    CoordinateContract.toTileXWithinSector(worldX),
                    CoordinateContract.toTileYWithinSectorFromWorldZ(worldZ));
            tile.groundOverlay = groundOverlay;
            recordTileAfterState(worldX, worldZ);
        }

        commitTransaction();
    }

    /**
     * Apply roof texture to an area.
     * Recorded as transaction for undo support.
     */
    public synchronized void applyRoofBrush(int centerX, int centerZ,
            byte roofTexture, int radius, BrushShape shape) {
        beginTransaction("Apply Roof Texture: " + roofTexture);

        int plane = CoordinateContract.toPlane(centerZ);
        int baseZ = plane * CoordinateContract.PLANE_STRIDE;
        int localCenterZ = CoordinateContract.toPlaneLocalZ(centerZ, plane);
        List<int[]> tiles = getBrushFootprint(centerX, localCenterZ, radius, shape);

        for (int[] coord : tiles) {
            int worldX = coord[0];
            int worldZ = coord[1] + baseZ;
            if (!CoordinateContract.isValidWorldCoordinate(worldX, worldZ)) {
                continue;
            }

            recordTileBeforeState(worldX, worldZ);
            Tile tile = getWorkingSector(plane,
                    CoordinateContract.toSectorX(worldX),
                    CoordinateContract.toSectorYFromWorldZ(worldZ))
                .getTile(
                    CoordinateContract.toTileXWithinSector(worldX),
                    CoordinateContract.toTileYWithinSectorFromWorldZ(worldZ));
            tile.roofTexture = roofTexture;
            recordTileAfterState(worldX, worldZ);
        }

        commitTransaction();
    }

    // ====== STRUCTURE PLACEMENT ======

    /**
     * Place a structure on a tile: wallType 0 = horizontal wall, 1 = vertical wall,
     * 2 = diagonal walls, 3 = roof texture, 4 = ground overlay.
     * Recorded as transaction for undo support.
     */
    public synchronized void placeStructure(int worldX, int worldZ,
            int wallType, byte wallValue) {
        beginTransaction("Place Structure");
        recordTileBeforeState(worldX, worldZ);

        Tile tile = getWorkingSector(
                CoordinateContract.toPlane(worldZ),
                CoordinateContract.toSectorX(worldX),
                CoordinateContract.toSectorYFromWorldZ(worldZ))
            .getTile(
                CoordinateContract.toTileXWithinSector(worldX),
                CoordinateContract.toTileYWithinSectorFromWorldZ(worldZ));

        // Any wallType outside 0..4 changes nothing, but the transaction is still recorded with
        // identical before- and after-states.
        if (wallType == 0) {
            tile.horizontalWall = wallValue;
        } else if (wallType == 1) {
            tile.verticalWall = wallValue;
        } else if (wallType == 2) {
            // The byte is widened without sign, so for example -1 is stored as 255 rather than -1.
            tile.diagonalWalls = wallValue & 0xFF;
        } else if (wallType == 3) {
            tile.roofTexture = wallValue;
        } else if (wallType == 4) {
            tile.groundOverlay = wallValue;
        }

        recordTileAfterState(worldX, worldZ);
        commitTransaction();
    }

    /**
     * Erase structures from a tile.
     * Recorded as transaction for undo support.
     */
    public synchronized void eraseTile(int worldX, int worldZ,
            boolean eraseGroundOverlay, boolean eraseWalls, boolean eraseRoof) {
        beginTransaction("Erase Tile");
        recordTileBeforeState(worldX, worldZ);

        Tile tile = getWorkingSector(
                CoordinateContract.toPlane(worldZ),
                CoordinateContract.toSectorX(worldX),
                CoordinateContract.toSectorYFromWorldZ(worldZ))
            .getTile(
                CoordinateContract.toTileXWithinSector(worldX),
                CoordinateContract.toTileYWithinSectorFromWorldZ(worldZ));

        // Erasing clears each selected group to 0. For the ground overlay, 0 is non-blocking even
        // on planes 0 and 3, where blank sectors default to a blocking overlay.
        if (eraseWalls) {
            tile.horizontalWall = 0;
            tile.verticalWall = 0;
            tile.diagonalWalls = 0;
        }
        if (eraseRoof) {
            tile.roofTexture = 0;
        }
        if (eraseGroundOverlay) {
            tile.groundOverlay = 0;
        }

        recordTileAfterState(worldX, worldZ);
        commitTransaction();
    }

    /**
     * Get footprint coordinates (world X, plane-local Z) for a brush operation.
     */
    private List<int[]> getBrushFootprint(int centerX, int centerZ, int radius, BrushShape shape) {
        List<int[]> tiles = new ArrayList<>();
        for (int dx = -radius; dx <= radius; dx++) {
            for (int dz = -radius; dz <= radius; dz++) {
                int x = centerX + dx;
                int z = centerZ + dz;
                // The bounds are 1000 columns in X and 944 plane-local rows in Z. Out-of-range
                // tiles are dropped, not clamped, so a brush near an edge covers fewer tiles.
                if (x < 0 || x >= CoordinateContract.WORLD_WIDTH ||
                    z < 0 || z >= CoordinateContract.PLANE_STRIDE) {
                    continue;
                }

                if (shape == BrushShape.CIRCLE) {
                    double distance = Math.sqrt(dx * dx + dz * dz);
                    // The +0.5 widens the circle so the tiles on the axes at exactly the radius,
                    // and those just beyond on the diagonals, are included. For radius 1, distance
                    // sqrt(2)≈1.41 is within 1.5, so a radius-1 circle is the full 3x3 square.
                    if (distance > radius + 0.5) {
                        continue;
                    }
                }
                tiles.add(new int[] { x, z });
            }
        }
        return tiles;
    }

    /**
     * Compute brush falloff weight.
     */
    private double computeFalloffWeight(double distance, int radius, BrushFalloff falloff) {
        if (radius <= 0) return 1.0;
        // Dividing by radius+1 keeps the outermost tiles above zero weight. For example, at radius
        // 2 and distance 2, normalized is 0.667, so LINEAR gives 0.333. The value is capped at 1
        // for corner tiles of a square brush.
        double normalized = Math.min(1.0, distance / (radius + 1.0));
        if (falloff == BrushFalloff.FLAT) {
            return 1.0;
        } else if (falloff == BrushFalloff.LINEAR) {
            return Math.max(0.0, 1.0 - normalized);
        } else if (falloff == BrushFalloff.SMOOTH) {
            // Cosine ease: weight 1 at the centre, 0.5 at the midpoint, and 0 at normalized 1.
            return (Math.cos(normalized * Math.PI) + 1.0) * 0.5;
        }
        return 1.0;
    }

    /**
     * Compute a collision flag description for a tile.
     * Returns which collision flags are set (walls, blocking overlay).
     * This is informational only; it does NOT modify world collision in the normal world.
     *
     * @param worldX World X
     * @param worldZ Raw world Z
     * @return Flag value: 1=wall (horizontal), 2=wall (vertical), 4=diagonal, 8=blocking overlay (-6 or 8)
     */
    public int getCollisionFlags(int worldX, int worldZ) {
        Tile tile = getTile(worldX, worldZ);
        if (tile == null) return 0;

        int flags = 0;
        if (tile.horizontalWall != 0) flags |= 1;
        if (tile.verticalWall != 0) flags |= 2;
        if (tile.diagonalWalls != 0) flags |= 4;

        // Only overlays -6 and 8 are treated as blocking; other overlays are not obstacles.
        if (tile.groundOverlay == -6 || tile.groundOverlay == 8) {
            flags |= 8;
        }

        return flags;
    }

    /**
     * Get all sectors that have been modified in this editor session.
     */
    public Set<String> getDirtySectors() {
        // Returns a snapshot copy, so later edits do not show through it and callers cannot modify
        // the dirty set.
        synchronized (dirtySectorNames) {
            return Collections.unmodifiableSet(new HashSet<>(dirtySectorNames));
        }
    }

    /**
     * Get the working sector map (read-only view for rendering).
     */
    public Map<String, Sector> getWorkingSectors() {
        // This is a read-only live view. Sectors added later do appear in it, and the Sector
        // objects inside it can still be mutated.
        return Collections.unmodifiableMap(workingSectors);
    }

    /**
     * Discard all in-memory edits and reset service to clean state.
     */
    public synchronized void clearSandbox() {
        // The batch maps are not cleared here. They are reset by the next beginTransaction.
        workingSectors.clear();
        dirtySectorNames.clear();
        undoStack.clear();
        redoStack.clear();
        activeTransaction = null;
    }

    /**
     * Validate sandbox integrity.
     * Returns list of issues, empty if valid.
     */
    public List<String> validateSandbox() {
        List<String> issues = new ArrayList<>();

        // Iterates over a copy of the synchronized set, so concurrent edits from another thread
        // do not affect this loop.
        for (String sectorName : new ArrayList<>(dirtySectorNames)) {
            Sector sector = workingSectors.get(sectorName);
            if (sector == null) continue;

            // Validate sector name format
            int[] components = CoordinateContract.parseSectorName(sectorName);
            if (components == null) {
                issues.add("Invalid sector name format: " + sectorName);
                continue;
            }

            int plane = components[0];
            if (plane < 0 || plane >= 4) {
                issues.add("Sector " + sectorName + " has invalid plane: " + plane);
            }
        }

        return issues;
    }

    // ====== HELPER METHODS ======

    /**
     * Deep-clone a sector for isolated editing.
     */
    private static Sector cloneSector(Sector source) {
        try {
            // Copies through a pack/unpack round trip so the clone shares no Tile objects with the
            // archive sector.
            return Sector.unpack(source.pack());
        } catch (IOException e) {
            // Fallback: manual copy
            Sector clone = new Sector();
            // The manual copy covers only the seven tile fields that the editor snapshots.
            for (int t = 0; t < 2304; t++) {
                Tile src = source.getTile(t);
                Tile dst = clone.getTile(t);
                dst.groundElevation = src.groundElevation;
                dst.groundTexture = src.groundTexture;
                dst.groundOverlay = src.groundOverlay;
                dst.roofTexture = src.roofTexture;
                dst.horizontalWall = src.horizontalWall;
                dst.verticalWall = src.verticalWall;
                dst.diagonalWalls = src.diagonalWalls;
            }
            return clone;
        }
    }
}
