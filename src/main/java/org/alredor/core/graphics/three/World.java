package org.alredor.core.graphics.three;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.alredor.client.model.Sector;
import org.alredor.client.model.Tile;
import org.alredor.core.editor.CoordinateContract;
import org.alredor.core.editor.LandscapeArchiveManager;
import org.alredor.core.worldupdate.LiveWorldUpdateManager;

/**
 * The landscape the client holds: the sectors around the player, built from the loaded sector
 * data with the editor's client-side overrides laid on top. The overrides are keyed by
 * getTileKey(x, plane-local z, plane) and survive every rebuild until cleared; each rebuild
 * (loadSection / rebuild) applies all five of them.
 */
public class World {

	/** Preview elevation per tile (read with &amp; 0xFF). */
	public static final Map<Long, Byte> CUSTOM_ELEVATIONS = new ConcurrentHashMap<>();
	/** Preview overlay byte per tile: floor id + 1, 0 for no overlay. */
	public static final Map<Long, Byte> CUSTOM_FLOOR_TILES = new ConcurrentHashMap<>();
	/** Preview ground texture per tile. */
	public static final Map<Long, Byte> CUSTOM_GROUND_TEXTURES = new ConcurrentHashMap<>();
	/** Tiles whose roof the preview hides. */
	public static final Map<Long, Boolean> CUSTOM_ROOF_CLEARS = new ConcurrentHashMap<>();
	/**
	 * Tiles whose walls the preview hides: one wall by the editor service's wall type (0 horizontal,
	 * 1 vertical, 2 diagonal), or -1 for all walls.
	 */
	public static final Map<Long, Integer> CUSTOM_WALL_REMOVALS = new ConcurrentHashMap<>();

	private final Map<String, Sector> terrain = new HashMap<>();
	private int sectionX = -1;
	private int sectionZ = -1;

	public static long getTileKey(int x, int localZ, int plane) {
		return ((long) plane << 40) | ((long) (localZ & 0xFFFFF) << 20) | (x & 0xFFFFF);
	}

	public static void setCustomElevation(int x, int localZ, int plane, int height) {
		CUSTOM_ELEVATIONS.put(getTileKey(x, localZ, plane), (byte) height);
	}

	public static void setCustomFloorTile(int x, int localZ, int plane, int floorId) {
		CUSTOM_FLOOR_TILES.put(getTileKey(x, localZ, plane), (byte) (floorId + 1));
	}

	/** Drops the floor override, so the tile shows its sector overlay again. */
	public static void clearCustomFloorTile(int x, int localZ, int plane) {
		CUSTOM_FLOOR_TILES.remove(getTileKey(x, localZ, plane));
	}

	public static void setCustomGroundTexture(int x, int localZ, int plane, int texture) {
		CUSTOM_GROUND_TEXTURES.put(getTileKey(x, localZ, plane), (byte) texture);
	}

	public static void setCustomRoofClear(int x, int localZ, int plane) {
		CUSTOM_ROOF_CLEARS.put(getTileKey(x, localZ, plane), Boolean.TRUE);
	}

	public static void setCustomWallRemoval(int x, int localZ, int plane, int which) {
		CUSTOM_WALL_REMOVALS.put(getTileKey(x, localZ, plane), which);
	}

	/**
	 * Loads the 3 x 3 sectors around a world tile (z includes plane * 944): a sector a live update
	 * delivered is used first, else the archive's, which is then registered as loaded.
	 */
	public synchronized void loadSection(int worldX, int worldZ) {
		sectionX = worldX;
		sectionZ = worldZ;
		rebuild();
	}

	/** Builds the held sectors again from the loaded data plus the overrides. */
	public synchronized void rebuild() {
		terrain.clear();
		if (sectionX < 0) {
			return;
		}
		int plane = CoordinateContract.toPlane(sectionZ);
		int sx = CoordinateContract.toSectorX(sectionX);
		int sy = CoordinateContract.toSectorYFromWorldZ(sectionZ);
		LiveWorldUpdateManager live = LiveWorldUpdateManager.getInstance();
		for (int dx = -1; dx <= 1; dx++) {
			for (int dy = -1; dy <= 1; dy++) {
				String name = CoordinateContract.toSectorName(plane, sx + dx, sy + dy);
				Sector base = live.getLoadedSector(name);
				if (base == null) {
					base = LandscapeArchiveManager.getInstance().loadSector(plane, sx + dx, sy + dy);
					live.registerLoadedSector(name, base);
				}
				terrain.put(name, withOverrides(base, plane, (sx + dx - CoordinateContract.X_ORIGIN) * 48,
						(sy + dy - CoordinateContract.Y_ORIGIN) * 48));
			}
		}
	}

	/** The built tile at a world tile, or null when its sector is not held. */
	public synchronized Tile getTile(int worldX, int worldZ) {
		Sector s = terrain.get(CoordinateContract.toSectorName(worldX, worldZ));
		if (s == null) {
			return null;
		}
		return s.getTile(CoordinateContract.toTileXWithinSector(worldX),
				CoordinateContract.toTileYWithinSectorFromWorldZ(worldZ));
	}

	private static Sector withOverrides(Sector base, int plane, int originX, int originZ) {
		Sector built = new Sector();
		for (int y = 0; y < 48; y++) {
			for (int x = 0; x < 48; x++) {
				Tile src = base.getTile(x, y);
				Tile dst = built.getTile(x, y);
				dst.groundElevation = src.groundElevation;
				dst.groundTexture = src.groundTexture;
				dst.groundOverlay = src.groundOverlay;
				dst.roofTexture = src.roofTexture;
				dst.horizontalWall = src.horizontalWall;
				dst.verticalWall = src.verticalWall;
				dst.diagonalWalls = src.diagonalWalls;
				long key = getTileKey(originX + x, originZ + y, plane);
				Byte b = CUSTOM_ELEVATIONS.get(key);
				if (b != null) dst.groundElevation = b;
				b = CUSTOM_FLOOR_TILES.get(key);
				if (b != null) dst.groundOverlay = b;
				b = CUSTOM_GROUND_TEXTURES.get(key);
				if (b != null) dst.groundTexture = b;
				if (CUSTOM_ROOF_CLEARS.containsKey(key)) dst.roofTexture = 0;
				Integer wall = CUSTOM_WALL_REMOVALS.get(key);
				if (wall != null) {
					if (wall == -1 || wall == 0) dst.horizontalWall = 0;
					if (wall == -1 || wall == 1) dst.verticalWall = 0;
					if (wall == -1 || wall == 2) dst.diagonalWalls = 0;
				}
			}
		}
		return built;
	}
}
