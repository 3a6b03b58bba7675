/*
 * Records what is needed to undo one committed world update: the revision in force before the
 * commit, the sectors the update overwrote, and optional raw bytes and collision flags. Both maps
 * are copied and wrapped read-only. The collision grid is deep-copied when the snapshot is built
 * and again on every read, so no caller can change the stored grid.
 */
package org.alredor.core.worldupdate;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.alredor.client.model.Sector;

public final class WorldUpdateRollbackSnapshot {
    private final long previousWorldRevision;
    private final Map<String, Sector> priorSectors;
    private final Map<String, byte[]> priorSectorBytes;
    private final int[][] priorCollisionFlags;

    public WorldUpdateRollbackSnapshot(long previousWorldRevision,
                                        Map<String, Sector> priorSectors,
                                        Map<String, byte[]> priorSectorBytes,
                                        int[][] priorCollisionFlags) {
        this.previousWorldRevision = previousWorldRevision;
        this.priorSectors = priorSectors != null
                ? Collections.unmodifiableMap(new HashMap<>(priorSectors))
                : Collections.emptyMap();
        this.priorSectorBytes = priorSectorBytes != null
                ? Collections.unmodifiableMap(new HashMap<>(priorSectorBytes))
                : Collections.emptyMap();
        // Each row is cloned separately; null rows stay null, and a null grid stays null.
        if (priorCollisionFlags != null) {
            this.priorCollisionFlags = new int[priorCollisionFlags.length][];
            for (int i = 0; i < priorCollisionFlags.length; i++) {
                if (priorCollisionFlags[i] != null) {
                    this.priorCollisionFlags[i] = priorCollisionFlags[i].clone();
                }
            }
        } else {
            this.priorCollisionFlags = null;
        }
    }

    public long getPreviousWorldRevision() { return previousWorldRevision; }
    public Map<String, Sector> getPriorSectors() { return priorSectors; }
    public Map<String, byte[]> getPriorSectorBytes() { return priorSectorBytes; }
    /**
     * Returns a fresh deep copy on each call, so changes to the result never reach the snapshot.
     */
    public int[][] getPriorCollisionFlags() {
        if (priorCollisionFlags == null) return null;
        int[][] copy = new int[priorCollisionFlags.length][];
        for (int i = 0; i < priorCollisionFlags.length; i++) {
            if (priorCollisionFlags[i] != null) {
                copy[i] = priorCollisionFlags[i].clone();
            }
        }
        return copy;
    }
}
