/*
 * Reads tile state for the landscape editor and builds auto-level commands and previews.
 * sampleTile is the common reader: it takes the editor service's snapshot, then lets the
 * client-side custom elevation, floor and texture maps in World override it. Footprint snapshots,
 * preview heights and undo packs all go through it. chooseSensibleHeight reduces sampled
 * elevations to one target height. applyLocalAutoLevelPreview writes that result into World's
 * custom maps and asks the client to reload the preview, and buildAutoLevelCommand produces the
 * matching text command.
 */
package org.alredor.core.editor;

import java.util.ArrayList;
import java.util.List;

import org.alredor.core.graphics.three.World;
import org.alredor.core.mudclient;

/**
 * Height assist helpers for the area auto-level tool.
 */
public final class FloorAutoLevelSupport {

	private FloorAutoLevelSupport() {
	}

	/** Pre-brush state for undo and optimistic preview. */
	public static final class TilePack {
		public final int worldX;
		public final int worldZ;
		public final int elev;
		public final int texture;
		public final int overlayByte;

		/**
		 * All three values are stored masked to 0..255, so negative inputs wrap: -1 becomes 255.
		 */
		public TilePack(int worldX, int worldZ, int elev, int texture, int overlayByte) {
			this.worldX = worldX;
			this.worldZ = worldZ;
			this.elev = elev & 0xFF;
			this.texture = texture & 0xFF;
			this.overlayByte = overlayByte & 0xFF;
		}
	}

	/** Picks a representative height from sampled elevations. */
	public static int chooseSensibleHeight(int[] values) {
		// With no samples the result is 64, the same as sampleTile's default elevation.
		if (values == null || values.length == 0) {
			return 64;
		}
		int[] counts = new int[256];
		int totalAboveFloor = 0;
		long sumAboveFloor = 0L;
		for (int i = 0; i < values.length; i++) {
			int v = values[i] & 0xFF;
			counts[v]++;
			// Heights 0 and 1 count as floor level and are left out of the above-floor count and
			// sum.
			if (v > 1) {
				totalAboveFloor++;
				sumAboveFloor += v;
			}
		}
		int mode = 0;
		int modeCount = 0;
		int sensibleMode = -1;
		int sensibleModeCount = 0;
		for (int v = 0; v < 256; v++) {
			// Strict greater-than means ties go to the lowest value, for both the overall mode and
			// the above-floor mode.
			if (counts[v] > modeCount) {
				mode = v;
				modeCount = counts[v];
			}
			if (v > 1 && counts[v] > sensibleModeCount) {
				sensibleMode = v;
				sensibleModeCount = counts[v];
			}
		}
		// When the overall mode is at floor level but most samples lie above it, the above-floor
		// mode is used if it is common enough, else the rounded mean. Example:
		// [0,0,0,10,10,20,30,40] has mode 0 (3 times) and five values above floor, which is more
		// than 4. The value 10 appears twice, which meets max(2,1), so 10 is returned.
		if (mode <= 1 && totalAboveFloor > values.length / 2) {
			if (sensibleMode >= 0
					&& sensibleModeCount >= Math.max(2, totalAboveFloor / 4)) {
				return sensibleMode;
			}
			return (int) Math.round((double) sumAboveFloor / totalAboveFloor);
		}
		// Otherwise an above-floor value that ties or beats the mode replaces it: in [0,5] both
		// values appear once, so 5 is returned.
		return sensibleMode >= 0 && sensibleModeCount >= modeCount
				&& sensibleMode != mode ? sensibleMode : mode;
	}

	/** Footprint bounds [minX, minZ, maxX, maxZ] in world tiles. */
	public static int[] vertexBoundsCentered(int fingerWorldX, int fingerWorldZ, int size) {
		// The max entries equal min+size, and callers loop up to them inclusively, giving size+1
		// vertices per axis: finger (100,200) with size 4 gives [98,198,102,202].
		int r = size / 2;
		int minX = fingerWorldX - r;
		int minZ = fingerWorldZ - r;
		return new int[] { minX, minZ, minX + size, minZ + size };
	}

	public static List<TilePack> snapshotVertexFootprint(mudclient mc, int fingerWorldX, int fingerWorldZ, int size) {
		int[] b = vertexBoundsCentered(fingerWorldX, fingerWorldZ, size);
		List<TilePack> packs = new ArrayList<>();
		// X is the outer loop and Z the inner, and the list follows that order.
		for (int tx = b[0]; tx <= b[2]; tx++) {
			for (int tz = b[1]; tz <= b[3]; tz++) {
				packs.add(sampleTile(mc, tx, tz));
			}
		}
		return packs;
	}

	/** Preview plane height: manual lock or sample once from footprint. */
	public static int previewTargetHeight(mudclient mc, LandscapeEditorManager em,
			int fingerWorldX, int fingerWorldZ) {
		// A locked height skips sampling entirely.
		if (em.isAutoLevelHeightLocked()) {
			return em.getAutoLevelTargetHeight() & 0xFF;
		}
		List<TilePack> footprint =
				snapshotVertexFootprint(mc, fingerWorldX, fingerWorldZ, em.getAutoLevelSize());
		int[] elevs = new int[footprint.size()];
		for (int i = 0; i < footprint.size(); i++) {
			elevs[i] = footprint.get(i).elev;
		}
		return chooseSensibleHeight(elevs);
	}

	public static TilePack sampleTile(mudclient mc, int tileX, int tileZ) {
		// Defaults apply when neither source has data: elevation 0x40, texture and overlay 0.
		int elev = 0x40;
		int texture = 0;
		int overlay = 0;
		// Service failures are swallowed so that the custom maps below still apply.
		try {
			LandscapeEditorService.EditorTileSnapshot snap =
					LandscapeEditorService.getInstance().getTileSnapshot(tileX, tileZ);
			if (snap != null) {
				elev = snap.getGroundElevation() & 0xFF;
				texture = snap.getGroundTexture() & 0xFF;
				overlay = snap.getGroundOverlay() & 0xFF;
			}
		} catch (Exception ignored) {
		}
		// The custom maps are keyed by plane and plane-local Z, and each entry found overrides the
		// service value, so local edits win.
		try {
			int plane = CoordinateContract.toPlane(tileZ);
			Long key = World.getTileKey(tileX, CoordinateContract.toPlaneLocalZ(tileZ), plane);
			Byte ce = World.CUSTOM_ELEVATIONS.get(key);
			if (ce != null) {
				elev = ce & 0xFF;
			}
			Byte cf = World.CUSTOM_FLOOR_TILES.get(key);
			if (cf != null) {
				overlay = cf & 0xFF;
			}
			Byte ct = World.CUSTOM_GROUND_TEXTURES.get(key);
			if (ct != null) {
				texture = ct & 0xFF;
			}
		} catch (Exception ignored) {
		}
		return new TilePack(tileX, tileZ, elev, texture, overlay);
	}

	/**
	 * Emits "restoretilebatch n" followed by five values per tile: elevation, texture, overlay, x,
	 * z. Unlike the strokebatch form it carries no operation id, revision or action code. Returns
	 * null for empty input.
	 */
	public static String buildRestoreBatchCommand(List<TilePack> packs) {
		if (packs == null || packs.isEmpty()) {
			return null;
		}
		StringBuilder sb = new StringBuilder(packs.size() * 24 + 32);
		sb.append("restoretilebatch ").append(packs.size());
		for (int i = 0; i < packs.size(); i++) {
			TilePack p = packs.get(i);
			sb.append(' ').append(p.elev)
					.append(' ').append(p.texture)
					.append(' ').append(p.overlayByte)
					.append(' ').append(p.worldX)
					.append(' ').append(p.worldZ);
		}
		return sb.toString();
	}

	public static String buildAutoLevelCommand(LandscapeEditorManager em, int fingerWorldX,
			int fingerWorldZ, int targetColor, int targetTerrain) {
		int size = em.getAutoLevelSize();
		int color = em.getAutoLevelCommandTarget();
		// Argument order: size, the manager's command target, target colour, target terrain, x, z,
		// plane.
		return "autolevel " + size + " " + color + " "
				+ targetColor + " " + targetTerrain + " "
				+ fingerWorldX + " " + fingerWorldZ + " "
				+ CoordinateContract.toPlane(fingerWorldZ);
	}

	/** Applies the auto-level result locally for immediate preview feedback. */
	public static void applyLocalAutoLevelPreview(mudclient mc, int fingerWorldX, int fingerWorldZ,
			int size, int targetColor, int mode, int targetTerrain) {
		if (mc == null) {
			return;
		}
		int plane = CoordinateContract.toPlane(fingerWorldZ);
		// Same bounds as vertexBoundsCentered.
		int radius = size / 2;
		int minX = fingerWorldX - radius;
		int minZ = fingerWorldZ - radius;
		int maxX = minX + size;
		int maxZ = minZ + size;
		// Elevation is written over the inclusive range, which is (size+1) squared vertices.
		for (int x = minX; x <= maxX; x++) {
			for (int z = minZ; z <= maxZ; z++) {
				World.setCustomElevation(x, CoordinateContract.toPlaneLocalZ(z), plane, targetColor);
			}
		}
		// Mode 2 paints targetTerrain, or clears it when negative; mode 1 rewrites each tile's own
		// sampled overlay; other modes change only elevation.
		if (mode == 1 || mode == 2) {
			// Floor tiles use the exclusive range, size by size tiles.
			for (int x = minX; x < maxX; x++) {
				for (int z = minZ; z < maxZ; z++) {
					int plz = CoordinateContract.toPlaneLocalZ(z);
					if (mode == 2) {
						if (targetTerrain < 0) {
							World.clearCustomFloorTile(x, plz, plane);
						} else {
							World.setCustomFloorTile(x, plz, plane, targetTerrain);
						}
					} else {
						TilePack pre = sampleTile(mc, x, z);
						int packed = pre.overlayByte;
						// Overlay byte 0 clears the custom floor tile; any other byte is written
						// back as the byte minus one.
						if (packed == 0) {
							World.clearCustomFloorTile(x, plz, plane);
						} else {
							World.setCustomFloorTile(x, plz, plane, packed - 1);
						}
					}
				}
			}
		}
		// Called once, after all the map writes, rather than once per tile.
		mc.requestLandscapePreviewReload();
	}
}
