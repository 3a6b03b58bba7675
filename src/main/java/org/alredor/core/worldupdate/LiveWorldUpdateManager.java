/*
 * Runs the client side of live world updates as a singleton state machine whose shared fields
 * change under one lock object. handleAnnouncement checks a server announcement's transaction and
 * revision against what is already applied. prepareUpdate then verifies the payload's length and
 * SHA-256, unzips each entry into a Sector, and publishes the result as the pending update in
 * state READY. commitPreparedUpdate first snapshots the sectors it will overwrite, then swaps the
 * new ones into the loaded-sector map and advances the revision; if that throws, it restores the
 * snapshot and demands a full resync. isSafePoint combines client readiness flags with the current
 * state.
 */
package org.alredor.core.worldupdate;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.util.ArrayDeque;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.alredor.client.model.Sector;

public final class LiveWorldUpdateManager {
    /**
     * prepareUpdate moves through VALIDATING to READY or REJECTED, and commitPreparedUpdate moves
     * through APPLYING to COMMITTED, ANNOUNCED or RESYNC_REQUIRED.
     */
    public enum UpdateState {
        IDLE,
        ANNOUNCED,
        DOWNLOADING,
        VALIDATING,
        READY,
        WAITING_FOR_SAFE_POINT,
        APPLYING,
        COMMITTED,
        REJECTED,
        FAILED,
        RESYNC_REQUIRED
    }

    /**
     * Returned to report each step's outcome; handleAnnouncement answers READY both when it
     * accepts an announcement and when it queues one during APPLYING.
     */
    public enum AckStatus {
        WORLD_UPDATE_READY,
        WORLD_UPDATE_COMMITTED,
        WORLD_UPDATE_REJECTED,
        WORLD_UPDATE_RESYNC_REQUESTED,
        WORLD_UPDATE_FAILED_ROLLED_BACK
    }

    /**
     * Server metadata that precedes a payload; prepareUpdate skips the length check when
     * payloadByteLength is zero or less, and skips the hash check when payloadSha256 is null or
     * empty.
     */
    public static final class Announcement {
        private final int protocolSchemaVersion;
        private final long serverWorldRevision;
        private final String transactionUuid;
        private final String updateType;
        private final int payloadByteLength;
        private final String payloadSha256;
        private final boolean collisionChanges;
        private final boolean relocationRequired;
        private final int minClientVersion;

        public Announcement(int protocolSchemaVersion, long serverWorldRevision, String transactionUuid, String updateType,
                           int payloadByteLength, String payloadSha256, boolean collisionChanges,
                           boolean relocationRequired, int minClientVersion) {
            this.protocolSchemaVersion = protocolSchemaVersion;
            this.serverWorldRevision = serverWorldRevision;
            this.transactionUuid = transactionUuid;
            this.updateType = updateType;
            this.payloadByteLength = payloadByteLength;
            this.payloadSha256 = payloadSha256;
            this.collisionChanges = collisionChanges;
            this.relocationRequired = relocationRequired;
            this.minClientVersion = minClientVersion;
        }

        public int getProtocolSchemaVersion() { return protocolSchemaVersion; }
        public long getServerWorldRevision() { return serverWorldRevision; }
        public String getTransactionUuid() { return transactionUuid; }
        public String getUpdateType() { return updateType; }
        public int getPayloadByteLength() { return payloadByteLength; }
        public String getPayloadSha256() { return payloadSha256; }
        public boolean hasCollisionChanges() { return collisionChanges; }
        public boolean isRelocationRequired() { return relocationRequired; }
        public int getMinClientVersion() { return minClientVersion; }
    }

    /**
     * Created eagerly at class load, so every getInstance call returns this one manager.
     */
    private static final LiveWorldUpdateManager INSTANCE = new LiveWorldUpdateManager();

    /**
     * Volatile so the getters, which take no lock, see the latest value written under the lock.
     */
    private volatile UpdateState state = UpdateState.IDLE;
    /**
     * Starting revision, which resetForTests also restores.
     */
    private volatile long currentWorldRevision = 100;
    /**
     * Empty until the first commit; handleAnnouncement compares it with each incoming transaction
     * to detect a resend.
     */
    private volatile String lastCommittedTransaction = "";
    private volatile PreparedWorldUpdate pendingPreparedUpdate = null;
    private volatile WorldUpdateRollbackSnapshot lastRollbackSnapshot = null;
    private volatile String lastErrorMessage = "";

    /**
     * ArrayDeque is not thread-safe, so it is read and changed only inside updateLock.
     */
    private final Queue<Announcement> pendingAnnouncements = new ArrayDeque<>();
    /**
     * A concurrent map because getLoadedSector and registerLoadedSector use it without taking
     * updateLock.
     */
    private final Map<String, Sector> clientLoadedSectors = new ConcurrentHashMap<>();
    private final Object updateLock = new Object();
    private ExecutorService workerPool;

    private LiveWorldUpdateManager() {
        try {
            // A daemon thread does not keep the JVM running on its own.
            workerPool = Executors.newSingleThreadExecutor(r -> {
                Thread t = new Thread(r, "AlreDor-LiveWorldUpdate-Worker");
                t.setDaemon(true);
                return t;
            });
        } catch (Throwable t) {
            // A failure here leaves the pool null instead of breaking construction of the
            // singleton.
            workerPool = null;
        }
    }

    public static LiveWorldUpdateManager getInstance() {
        return INSTANCE;
    }

    public UpdateState getState() { return state; }
    public long getCurrentWorldRevision() { return currentWorldRevision; }
    public void setCurrentWorldRevision(long rev) { this.currentWorldRevision = rev; }
    public String getLastCommittedTransaction() { return lastCommittedTransaction; }
    public String getLastErrorMessage() { return lastErrorMessage; }
    public PreparedWorldUpdate getPendingPreparedUpdate() { return pendingPreparedUpdate; }

    /**
     * Decides by revision alone: with the current revision at 100, an announcement for 100 or
     * lower is rejected, 101 is accepted, and 102 or higher sets RESYNC_REQUIRED because at least
     * one revision was skipped.
     */
    public AckStatus handleAnnouncement(Announcement announcement) {
        if (announcement == null) return AckStatus.WORLD_UPDATE_REJECTED;

        synchronized (updateLock) {
            // Checked before the revision test because a committed update's revision equals the
            // current one, so a resent announcement would otherwise be rejected instead of
            // acknowledged again.
            if (announcement.getTransactionUuid().equals(lastCommittedTransaction)) {
                return AckStatus.WORLD_UPDATE_COMMITTED;
            }

            if (announcement.getServerWorldRevision() <= currentWorldRevision) {
                return AckStatus.WORLD_UPDATE_REJECTED;
            }

            if (announcement.getServerWorldRevision() > currentWorldRevision + 1) {
                state = UpdateState.RESYNC_REQUIRED;
                return AckStatus.WORLD_UPDATE_RESYNC_REQUESTED;
            }

            // Queued while a commit runs, leaving the state as APPLYING.
            if (state == UpdateState.APPLYING) {
                pendingAnnouncements.offer(announcement);
                return AckStatus.WORLD_UPDATE_READY;
            }

            state = UpdateState.ANNOUNCED;
            return AckStatus.WORLD_UPDATE_READY;
        }
    }

    /**
     * Every failure sets REJECTED, records lastErrorMessage and returns null; the lock is taken
     * only to publish a finished result.
     */
    public PreparedWorldUpdate prepareUpdate(Announcement announcement, byte[] payload) {
        if (announcement == null || payload == null) {
            state = UpdateState.REJECTED;
            lastErrorMessage = "Null announcement or payload";
            return null;
        }

        state = UpdateState.VALIDATING;

        // If 5000 bytes are announced and 4999 arrive, the update is rejected before any hashing
        // or unzipping.
        if (announcement.getPayloadByteLength() > 0 && payload.length != announcement.getPayloadByteLength()) {
            state = UpdateState.REJECTED;
            lastErrorMessage = "Payload byte length mismatch: expected " + announcement.getPayloadByteLength() +
                    ", got " + payload.length;
            return null;
        }

        if (announcement.getPayloadSha256() != null && !announcement.getPayloadSha256().isEmpty()) {
            // computeSha256 returns lowercase hex, hence the case-insensitive comparison; if the
            // digest cannot be created it returns an empty string, which never matches a non-empty
            // expected hash.
            String computedHash = computeSha256(payload);
            if (!computedHash.equalsIgnoreCase(announcement.getPayloadSha256())) {
                state = UpdateState.REJECTED;
                lastErrorMessage = "SHA-256 mismatch";
                return null;
            }
        }

        Map<String, Sector> replacementSectors = new HashMap<>();
        Map<String, byte[]> replacementSectorBytes = new HashMap<>();

        // Each file entry's name becomes its sector key, so a later entry with the same name
        // replaces an earlier one.
        try (ZipInputStream zis = new ZipInputStream(new ByteArrayInputStream(payload))) {
            ZipEntry entry;
            while ((entry = zis.getNextEntry()) != null) {
                if (entry.isDirectory()) continue;
                String name = entry.getName();
                byte[] data = readAllBytes(zis);

                // Entries shorter than 23040 bytes are refused before Sector.unpack reads them.
                if (data.length < 23040) {
                    state = UpdateState.REJECTED;
                    lastErrorMessage = "Corrupt sector data in " + name + ": size " + data.length + " < 23040";
                    return null;
                }

                Sector sector = Sector.unpack(ByteBuffer.wrap(data));
                replacementSectors.put(name, sector);
                replacementSectorBytes.put(name, data);
                zis.closeEntry();
            }
        } catch (Exception e) {
            state = UpdateState.REJECTED;
            lastErrorMessage = "Failed to unpack sector payload: " + e.getMessage();
            return null;
        }

        // The base revision is the one current now; both entity directive lists are left empty.
        PreparedWorldUpdate prepared = new PreparedWorldUpdate(
                announcement.getTransactionUuid(),
                currentWorldRevision,
                announcement.getServerWorldRevision(),
                replacementSectors,
                replacementSectorBytes,
                Collections.emptyList(),
                Collections.emptyList(),
                announcement.hasCollisionChanges(),
                announcement.isRelocationRequired(),
                announcement.getPayloadSha256()
        );

        synchronized (updateLock) {
            pendingPreparedUpdate = prepared;
            state = UpdateState.READY;
        }

        return prepared;
    }

    /**
     * Commits are allowed only when the client thread is ready and a game scene is loaded with no
     * menu or loading screen showing, and no commit is already applying.
     */
    public boolean isSafePoint(boolean clientThreadReady, boolean gameSceneLoaded,
                              boolean menuOpen, boolean loadingScreenActive) {
        return clientThreadReady && gameSceneLoaded && !menuOpen && !loadingScreenActive &&
               state != UpdateState.APPLYING;
    }

    /**
     * Needs a prepared update in state READY; the two are read before the lock is taken and
     * otherwise the call is rejected without changing anything.
     */
    public AckStatus commitPreparedUpdate() {
        PreparedWorldUpdate prepared = pendingPreparedUpdate;
        if (prepared == null || state != UpdateState.READY) {
            return AckStatus.WORLD_UPDATE_REJECTED;
        }

        synchronized (updateLock) {
            state = UpdateState.APPLYING;

            // Holds only sectors that already exist under a replacement key; a key missing here
            // marks a sector the update adds new.
            Map<String, Sector> snapshotSectors = new HashMap<>();
            Map<String, byte[]> snapshotSectorBytes = new HashMap<>();
            for (String key : prepared.getReplacementSectors().keySet()) {
                Sector existing = clientLoadedSectors.get(key);
                if (existing != null) {
                    snapshotSectors.put(key, existing);
                }
            }

            lastRollbackSnapshot = new WorldUpdateRollbackSnapshot(
                    currentWorldRevision,
                    snapshotSectors,
                    snapshotSectorBytes,
                    null
            );

            try {
                for (Map.Entry<String, Sector> entry : prepared.getReplacementSectors().entrySet()) {
                    clientLoadedSectors.put(entry.getKey(), entry.getValue());
                }
                currentWorldRevision = prepared.getTargetRevision();
                lastCommittedTransaction = prepared.getTransactionUuid();
                pendingPreparedUpdate = null;
                state = UpdateState.COMMITTED;

                // At most one queued announcement is removed here, and the state returns to
                // ANNOUNCED.
                if (!pendingAnnouncements.isEmpty()) {
                    pendingAnnouncements.poll();
                    state = UpdateState.ANNOUNCED;
                }

                return AckStatus.WORLD_UPDATE_COMMITTED;
            } catch (Throwable t) {
                LOGGER_ERR("Commit failed: " + t.getMessage() + ". Rolling back in memory.");
                // Newly added sectors have no prior version to restore, so they are removed before
                // the snapshot puts back the replaced ones.
                for (String key : prepared.getReplacementSectors().keySet()) {
                    if (!snapshotSectors.containsKey(key)) {
                        clientLoadedSectors.remove(key);
                    }
                }
                rollbackInMemory();
                // After a failed commit the in-memory world is not trusted, so the server must
                // resend it in full.
                state = UpdateState.RESYNC_REQUIRED;
                return AckStatus.WORLD_UPDATE_FAILED_ROLLED_BACK;
            }
        }
    }

    /**
     * Puts back every snapshot sector, resets the revision to the snapshot's and drops the pending
     * update; it does nothing when no snapshot exists.
     */
    private void rollbackInMemory() {
        if (lastRollbackSnapshot != null) {
            for (Map.Entry<String, Sector> entry : lastRollbackSnapshot.getPriorSectors().entrySet()) {
                clientLoadedSectors.put(entry.getKey(), entry.getValue());
            }
            currentWorldRevision = lastRollbackSnapshot.getPreviousWorldRevision();
            pendingPreparedUpdate = null;
        }
    }

    public Sector getLoadedSector(String sectorKey) {
        return clientLoadedSectors.get(sectorKey);
    }

    /**
     * A null key or sector is ignored.
     */
    public void registerLoadedSector(String sectorKey, Sector sector) {
        if (sectorKey != null && sector != null) {
            clientLoadedSectors.put(sectorKey, sector);
        }
    }

    /**
     * Drops the prepared update and every queued announcement, leaving the loaded sectors and
     * revision unchanged.
     */
    public void requestFullResync() {
        synchronized (updateLock) {
            state = UpdateState.RESYNC_REQUIRED;
            pendingPreparedUpdate = null;
            pendingAnnouncements.clear();
        }
    }

    /**
     * Returns every field to its initial value and empties both the queue and the loaded-sector
     * map.
     */
    public void resetForTests() {
        synchronized (updateLock) {
            state = UpdateState.IDLE;
            currentWorldRevision = 100;
            lastCommittedTransaction = "";
            pendingPreparedUpdate = null;
            lastRollbackSnapshot = null;
            lastErrorMessage = "";
            pendingAnnouncements.clear();
            clientLoadedSectors.clear();
        }
    }

    /**
     * ZipInputStream.read returns -1 at the end of the current entry, which ends the loop and
     * yields just that entry's bytes.
     */
    private static byte[] readAllBytes(ZipInputStream zis) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int len;
        while ((len = zis.read(buf)) > 0) {
            out.write(buf, 0, len);
        }
        return out.toByteArray();
    }

    private static String computeSha256(byte[] data) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] hash = digest.digest(data);
            StringBuilder sb = new StringBuilder();
            for (byte b : hash) {
                // Two lowercase hex digits per byte, so the 32-byte SHA-256 digest gives 64
                // characters.
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Writes the message to standard error with a fixed prefix.
     */
    private static void LOGGER_ERR(String msg) {
        System.err.println("[LiveWorldUpdateManager] " + msg);
    }


}
