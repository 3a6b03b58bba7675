/*
 * Turns editor brush strokes and clipboard pastes into pairs of text commands: a forward batch
 * that applies the change and a reverse batch that restores the tiles as they were before it. The
 * package methods sample each target tile through FloorAutoLevelSupport and build a list of
 * TileMutation records, then pass it to buildStrokeBatchCommand. The undo samples go through
 * buildRestoreBatchCommand, which wraps them as restore-pack mutations in the same command format.
 * The result is a PendingStroke that also carries the inclusive bounds, plane, tile count and a
 * display label.
 */
package org.alredor.core.editor;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;

import org.alredor.core.mudclient;

public final class EditorStrokePackager {
	/**
	 * Action codes, written as the first of the six numbers for each tile in a strokebatch
	 * command.
	 */
	public static final int ACTION_FLOOR = 0;
	public static final int ACTION_TEXTURE = 1;
	public static final int ACTION_CLEAR_OVERLAY = 2;
	public static final int ACTION_ELEVATION = 3;
	public static final int ACTION_ERASE = 4;
	public static final int ACTION_RESTORE_PACK = 5;
	/**
	 * Process-wide counter shared by all threads; getAndIncrement gives each id a distinct
	 * sequence part, starting at 1.
	 */
	private static final AtomicLong OP_SEQ = new AtomicLong(1L);

	private EditorStrokePackager() {
	}

	/**
	 * Builds ids as "op-" plus the counter in base 36 plus the first eight characters of a random
	 * UUID, so the 36th id has the sequence part "10". The random part keeps ids apart across
	 * runs, even though the counter restarts at 1.
	 */
	public static String nextOperationId() {
		return "op-" + Long.toString(OP_SEQ.getAndIncrement(), 36) + "-"
				+ UUID.randomUUID().toString().substring(0, 8);
	}

	/**
	 * One tile change; overlayOrFloorId holds a floor id, -1, or a restored overlay byte,
	 * depending on the action.
	 */
	public static final class TileMutation {
		public final int action;
		public final int elev;
		public final int texture;
		public final int overlayOrFloorId;
		public final int worldX;
		public final int worldZ;

		public TileMutation(int action, int elev, int texture, int overlayOrFloorId,
				int worldX, int worldZ) {
			this.action = action;
			this.elev = elev;
			this.texture = texture;
			this.overlayOrFloorId = overlayOrFloorId;
			this.worldX = worldX;
			this.worldZ = worldZ;
		}
	}

	/**
	 * Immutable result of packaging: both commands, the revision they were built against, and the
	 * inclusive tile bounds of the edited area.
	 */
	public static final class PendingStroke {
		public final String operationId;
		public final long baseRevision;
		public final String forwardCommand;
		public final String reverseCommand;
		public final String label;
		public final int tileCount;
		public final int minX;
		public final int maxX;
		public final int minZ;
		public final int maxZ;
		public final int plane;

		public PendingStroke(String operationId, long baseRevision, String forwardCommand,
				String reverseCommand, String label, int tileCount,
				int minX, int maxX, int minZ, int maxZ, int plane) {
			this.operationId = operationId;
			this.baseRevision = baseRevision;
			this.forwardCommand = forwardCommand;
			this.reverseCommand = reverseCommand;
			this.label = label;
			this.tileCount = tileCount;
			this.minX = minX;
			this.maxX = maxX;
			this.minZ = minZ;
			this.maxZ = maxZ;
			this.plane = plane;
		}
	}

	public static String buildStrokeBatchCommand(String operationId, long baseRevision,
			List<TileMutation> mutations) {
		// Empty input yields null rather than a zero-tile command, so callers must check before
		// sending.
		if (mutations == null || mutations.isEmpty()) {
			return null;
		}
		// Capacity guess of about 28 characters per tile plus the header; it only affects
		// reallocation.
		StringBuilder sb = new StringBuilder(mutations.size() * 28 + 48);
		sb.append("strokebatch ").append(operationId).append(' ')
				.append(baseRevision).append(' ').append(mutations.size());
		for (int i = 0; i < mutations.size(); i++) {
			TileMutation m = mutations.get(i);
			// Elevation and texture are masked to 0..255, but overlayOrFloorId is written
			// unmasked, so -1 reaches the command as "-1".
			sb.append(' ').append(m.action)
					.append(' ').append(m.elev & 255)
					.append(' ').append(m.texture & 255)
					.append(' ').append(m.overlayOrFloorId)
					.append(' ').append(m.worldX)
					.append(' ').append(m.worldZ);
		}
		return sb.toString();
	}

	public static String buildRestoreBatchCommand(String operationId, long baseRevision,
			List<FloorAutoLevelSupport.TilePack> packs) {
		if (packs == null || packs.isEmpty()) {
			return null;
		}
		List<TileMutation> mutations = new java.util.ArrayList<>(packs.size());
		for (int i = 0; i < packs.size(); i++) {
			FloorAutoLevelSupport.TilePack p = packs.get(i);
			// The pack's overlay byte goes into the overlayOrFloorId slot; TilePack has already
			// masked all three values to 0..255.
			mutations.add(new TileMutation(ACTION_RESTORE_PACK, p.elev, p.texture,
					p.overlayByte, p.worldX, p.worldZ));
		}
		return buildStrokeBatchCommand(operationId, baseRevision, mutations);
	}

	/** Pack a floor brush (center [finger anchor] × size). */
	public static PendingStroke packageFloorBrush(mudclient mc, int cx, int cz, int size,
			int floorId, boolean textureBrush, int textureId, long baseRevision) {
		int radius = size / 2;
		// Undo covers the vertex footprint, which spans size+1 tiles per axis. For size 3 at
		// (10,20) it samples x 9..12 and z 19..22: 16 packs against the 9 brushed tiles.
		List<FloorAutoLevelSupport.TilePack> undoPacks =
				FloorAutoLevelSupport.snapshotVertexFootprint(mc, cx, cz, size);
		List<TileMutation> mutations = new java.util.ArrayList<>();
		// For odd sizes the bounds are symmetric: size 3 gives radius 1, so minX is cx-1 and maxX
		// is cx+1.
		int minX = cx - radius;
		int maxX = cx + size - 1 - radius;
		int minZ = cz - radius;
		int maxZ = cz + size - 1 - radius;
		for (int vx = -radius; vx < size - radius; vx++) {
			for (int vz = -radius; vz < size - radius; vz++) {
				int tx = cx + vx;
				int tz = cz + vz;
				// Each mutation keeps the sampled elevation and texture, so only the targeted
				// field changes.
				FloorAutoLevelSupport.TilePack snap = FloorAutoLevelSupport.sampleTile(mc, tx, tz);
				// Priority: a texture brush wins over any floorId; floorId -3 erases; other
				// negative ids clear the overlay; zero or more paints that floor.
				if (textureBrush) {
					mutations.add(new TileMutation(ACTION_TEXTURE, snap.elev, textureId, -1, tx, tz));
				} else if (floorId == -3) {
					mutations.add(new TileMutation(ACTION_ERASE, snap.elev, snap.texture, 0, tx, tz));
				} else if (floorId < 0) {
					mutations.add(new TileMutation(ACTION_CLEAR_OVERLAY, snap.elev, snap.texture, -1, tx, tz));
				} else {
					mutations.add(new TileMutation(ACTION_FLOOR, snap.elev, snap.texture, floorId, tx, tz));
				}
			}
		}

		String op = nextOperationId();
		String forward = buildStrokeBatchCommand(op, baseRevision, mutations);
		// The reverse command gets its own operation id but the same base revision as the forward
		// command.
		String reverse = buildRestoreBatchCommand(nextOperationId(), baseRevision, undoPacks);
		// The plane is derived from the Z coordinate, so callers pass a world Z that already
		// encodes the plane.
		int plane = CoordinateContract.toPlane(cz);
		return new PendingStroke(op, baseRevision, forward, reverse,
				"floor-brush-" + size, mutations.size(), minX, maxX, minZ, maxZ, plane);
	}

	/** Pack a rectangular paste stamp (bounds = stamp dimensions). */
	public static PendingStroke packagePasteStamp(mudclient mc, int originX, int originZ,
			EditorClipboard.FloorStamp stamp, long baseRevision) {
		if (stamp == null) {
			return null;
		}
		// stamp.size() only sizes the list; the loops use width and height.
		List<TileMutation> mutations = new java.util.ArrayList<>(stamp.size());
		List<FloorAutoLevelSupport.TilePack> undoPacks = new java.util.ArrayList<>();
		int idx = 0;
		// Row-major order (dz outer, dx inner) matches the layout of stamp.overlays, which is read
		// in step through idx.
		for (int dz = 0; dz < stamp.height; dz++) {
			for (int dx = 0; dx < stamp.width; dx++) {
				int tx = originX + dx;
				int tz = originZ + dz;
				// One sample per tile serves as the undo pack and also supplies the elevation and
				// texture for the forward mutation.
				undoPacks.add(FloorAutoLevelSupport.sampleTile(mc, tx, tz));
				int packed = stamp.overlays[idx++];
				FloorAutoLevelSupport.TilePack snap = undoPacks.get(undoPacks.size() - 1);
				if (packed < 0) {
					mutations.add(new TileMutation(ACTION_CLEAR_OVERLAY, snap.elev, snap.texture, -1, tx, tz));
				} else {
					mutations.add(new TileMutation(ACTION_FLOOR, snap.elev, snap.texture, packed, tx, tz));
				}
			}
		}

		String op = nextOperationId();
		String forward = buildStrokeBatchCommand(op, baseRevision, mutations);
		String reverse = buildRestoreBatchCommand(nextOperationId(), baseRevision, undoPacks);
		int plane = CoordinateContract.toPlane(originZ);
		// Bounds are exact: a 3x2 stamp at (100,50) covers x 100..102 and z 50..51.
		return new PendingStroke(op, baseRevision, forward, reverse,
				"paste-" + stamp.width + "x" + stamp.height, mutations.size(),
				originX, originX + stamp.width - 1, originZ, originZ + stamp.height - 1, plane);
	}
}
