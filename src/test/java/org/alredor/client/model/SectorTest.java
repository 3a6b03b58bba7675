/*
 * Checks that a sector packs to a fixed-size buffer and unpacks into a separate copy with the same
 * tile values, and that unpacking rejects a buffer one byte shorter than that size.
 */
package org.alredor.client.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

import java.io.IOException;
import java.nio.ByteBuffer;

import org.junit.Test;

public class SectorTest {

	@Test
	public void packThenUnpackGivesAnEqualDeepCopy() throws IOException {
		Sector s = new Sector();
		Tile t = s.getTile(47, 3);
		t.groundElevation = (byte) 200;
		t.groundTexture = 7;
		t.groundOverlay = (byte) 0xFA;
		t.roofTexture = 2;
		t.horizontalWall = 9;
		t.verticalWall = 11;
		t.diagonalWalls = 12001;

		// The test expects a packed sector of exactly 23040 bytes, and unpacking reads from this
		// buffer as it stands.
		ByteBuffer packed = s.pack();
		assertEquals(23040, packed.remaining());
		Sector copy = Sector.unpack(packed);
		// Tile (47, 3) is fetched again by flat index 3 * 48 + 47 = 191, so the test expects rows
		// of 48 tiles.
		Tile c = copy.getTile(3 * 48 + 47);
		assertNotSame(t, c);
		assertEquals((byte) 200, c.groundElevation);
		assertEquals(7, c.groundTexture);
		assertEquals((byte) 0xFA, c.groundOverlay);
		assertEquals(2, c.roofTexture);
		assertEquals(9, c.horizontalWall);
		assertEquals(11, c.verticalWall);
		assertEquals(12001, c.diagonalWalls);
		// The untouched neighbour keeps overlay 0, so the values set on one tile do not reach the
		// next.
		assertEquals(0, copy.getTile(46, 3).groundOverlay);
	}

	@Test(expected = IOException.class)
	public void unpackRefusesTooShortData() throws IOException {
		Sector.unpack(ByteBuffer.allocate(23039));
	}
}
