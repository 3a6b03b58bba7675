/*
 * Holds one validated world update, ready to commit: its transaction id, the revision it was built
 * on and the revision it targets, the replacement sectors keyed by name together with their raw
 * bytes, and entity add and remove directives. It also carries the collision, relocation and
 * checksum values copied from the announcement. All fields are final, and every collection is a
 * copy wrapped read-only, so later changes to the caller's maps or lists do not show through.
 * LiveWorldUpdateManager builds one in prepareUpdate and reads its sectors, target revision and
 * transaction id during commit.
 */
package org.alredor.core.worldupdate;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.alredor.client.model.Sector;

public final class PreparedWorldUpdate {
    /**
     * An immutable instruction to add or remove one entity of a given kind and id at coordinates x
     * and z on a plane, carrying a direction and a server instance id.
     */
    public static final class EntityDirective {
        public enum DirectiveType {
            ADD, REMOVE
        }

        public enum EntityKind {
            SCENERY, BOUNDARY, NPC, ITEM
        }

        private final DirectiveType directiveType;
        private final EntityKind kind;
        private final int id;
        private final int x;
        private final int z;
        private final int plane;
        private final int direction;
        private final int serverInstanceId;

        public EntityDirective(DirectiveType directiveType, EntityKind kind, int id,
                               int x, int z, int plane, int direction, int serverInstanceId) {
            this.directiveType = directiveType;
            this.kind = kind;
            this.id = id;
            this.x = x;
            this.z = z;
            this.plane = plane;
            this.direction = direction;
            this.serverInstanceId = serverInstanceId;
        }

        public DirectiveType getDirectiveType() { return directiveType; }
        public EntityKind getKind() { return kind; }
        public int getId() { return id; }
        public int getX() { return x; }
        public int getZ() { return z; }
        public int getPlane() { return plane; }
        public int getDirection() { return direction; }
        public int getServerInstanceId() { return serverInstanceId; }
    }

    private final String transactionUuid;
    private final long baseRevision;
    private final long targetRevision;
    /**
     * Keyed by zip entry name when built by LiveWorldUpdateManager.prepareUpdate.
     */
    private final Map<String, Sector> replacementSectors;
    /**
     * Same keys as replacementSectors, each mapped to the bytes its Sector was unpacked from.
     */
    private final Map<String, byte[]> replacementSectorBytes;
    private final List<EntityDirective> entityRemovals;
    private final List<EntityDirective> entityAdditions;
    private final boolean collisionChanges;
    private final boolean relocationRequired;
    private final String checksumSha256;

    public PreparedWorldUpdate(String transactionUuid, long baseRevision, long targetRevision,
                               Map<String, Sector> replacementSectors, Map<String, byte[]> replacementSectorBytes,
                               List<EntityDirective> entityRemovals, List<EntityDirective> entityAdditions,
                               boolean collisionChanges, boolean relocationRequired, String checksumSha256) {
        // A null id becomes an empty string, so the getter never returns null.
        this.transactionUuid = transactionUuid != null ? transactionUuid : "";
        this.baseRevision = baseRevision;
        this.targetRevision = targetRevision;
        // The copy is shallow: the map itself is new, but its Sector objects are shared with the
        // caller, and so are the byte arrays in the map below.
        this.replacementSectors = replacementSectors != null
                ? Collections.unmodifiableMap(new HashMap<>(replacementSectors))
                : Collections.emptyMap();
        this.replacementSectorBytes = replacementSectorBytes != null
                ? Collections.unmodifiableMap(new HashMap<>(replacementSectorBytes))
                : Collections.emptyMap();
        // Copying into a new list keeps the caller's order; null becomes an empty list.
        this.entityRemovals = entityRemovals != null
                ? Collections.unmodifiableList(new ArrayList<>(entityRemovals))
                : Collections.emptyList();
        this.entityAdditions = entityAdditions != null
                ? Collections.unmodifiableList(new ArrayList<>(entityAdditions))
                : Collections.emptyList();
        this.collisionChanges = collisionChanges;
        this.relocationRequired = relocationRequired;
        // Null becomes an empty string, which matches an announcement that left the checksum out.
        this.checksumSha256 = checksumSha256 != null ? checksumSha256 : "";
    }

    public String getTransactionUuid() { return transactionUuid; }
    public long getBaseRevision() { return baseRevision; }
    public long getTargetRevision() { return targetRevision; }
    public Map<String, Sector> getReplacementSectors() { return replacementSectors; }
    public Map<String, byte[]> getReplacementSectorBytes() { return replacementSectorBytes; }
    public List<EntityDirective> getEntityRemovals() { return entityRemovals; }
    public List<EntityDirective> getEntityAdditions() { return entityAdditions; }
    public boolean hasCollisionChanges() { return collisionChanges; }
    public boolean isRelocationRequired() { return relocationRequired; }
    public String getChecksumSha256() { return checksumSha256; }
}
