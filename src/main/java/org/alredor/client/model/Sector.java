package org.alredor.client.model;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * A 48 x 48 block of tiles, the unit the landscape archives store under names like "h0x50y51".
 * Tile (x, y) sits at index y * 48 + x. Packed form: for each tile in index order, elevation,
 * texture, overlay, roof texture, horizontal wall, vertical wall (one byte each) and the
 * diagonal walls (a big-endian int) - 10 bytes a tile, 23040 bytes a sector.
 */
public class Sector {
	public static final int WIDTH = 48;
	public static final int HEIGHT = 48;
	public static final int TILE_COUNT = WIDTH * HEIGHT;
	public static final int PACKED_SIZE = TILE_COUNT * 10;

	private final Tile[] tiles = new Tile[TILE_COUNT];

	public Sector() {
		for (int i = 0; i < TILE_COUNT; i++) {
			tiles[i] = new Tile();
		}
	}

	public Tile getTile(int index) {
		return tiles[index];
	}

	public Tile getTile(int x, int y) {
		return tiles[y * WIDTH + x];
	}

	/**
	 * Reads a sector from the buffer's position; fails when fewer than 23040 bytes remain.
	 */
	public static Sector unpack(ByteBuffer in) throws IOException {
		if (in == null || in.remaining() < PACKED_SIZE) {
			throw new IOException("Sector data too short: " + (in == null ? 0 : in.remaining()) + " < " + PACKED_SIZE);
		}
		Sector sector = new Sector();
		for (int i = 0; i < TILE_COUNT; i++) {
			Tile t = sector.tiles[i];
			t.groundElevation = in.get();
			t.groundTexture = in.get();
			t.groundOverlay = in.get();
			t.roofTexture = in.get();
			t.horizontalWall = in.get();
			t.verticalWall = in.get();
			t.diagonalWalls = in.getInt();
		}
		return sector;
	}

	/** Packs the tiles into a new buffer positioned at 0. */
	public ByteBuffer pack() {
		ByteBuffer out = ByteBuffer.allocate(PACKED_SIZE);
		for (Tile t : tiles) {
			out.put(t.groundElevation);
			out.put(t.groundTexture);
			out.put(t.groundOverlay);
			out.put(t.roofTexture);
			out.put(t.horizontalWall);
			out.put(t.verticalWall);
			out.putInt(t.diagonalWalls);
		}
		out.flip();
		return out;
	}
}
