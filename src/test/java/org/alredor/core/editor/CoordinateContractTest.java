package org.alredor.core.editor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CoordinateContractTest {

	@Test
	public void planeEdgesSplitWorldZAt944() {
		assertEquals(0, CoordinateContract.toPlane(943));
		assertEquals(1, CoordinateContract.toPlane(944));
		assertEquals(943, CoordinateContract.toPlaneLocalZ(943));
		assertEquals(0, CoordinateContract.toPlaneLocalZ(944));
		assertEquals(3 * 944 + 5 - 944, CoordinateContract.toPlaneLocalZ(3 * 944 + 5, 1));
	}

	@Test
	public void sectorEdgesFallOn48TileBoundariesAcrossPlanes() {
		assertEquals("h0x50y50", CoordinateContract.toSectorName(47, 47));
		assertEquals("h0x51y51", CoordinateContract.toSectorName(48, 48));
		// The first row of plane 1 is sector row 0 of that plane, tile row 0.
		assertEquals("h1x50y50", CoordinateContract.toSectorName(0, 944));
		assertEquals(0, CoordinateContract.toTileYWithinSectorFromWorldZ(944));
		// 944 is not a multiple of 48: a plane's last sector row holds only 32 tile rows.
		assertEquals(31, CoordinateContract.toTileYWithinSectorFromWorldZ(943));
		assertEquals(47, CoordinateContract.toTileXWithinSector(95));
		assertEquals(CoordinateContract.toSectorY(943), CoordinateContract.toSectorYFromWorldZ(2 * 944 + 943));
	}

	@Test
	public void sectorNamesParseBackAndMalformedNamesGiveNull() {
		assertArrayEquals(new int[] {2, 61, 53}, CoordinateContract.parseSectorName(CoordinateContract.toSectorName(2, 61, 53)));
		assertNull(CoordinateContract.parseSectorName("h0x50"));
		assertNull(CoordinateContract.parseSectorName("hAx1y2"));
		assertNull(CoordinateContract.parseSectorName("x1y2"));
	}

	@Test
	public void validCoordinatesStopAtWorldWidthAndFourPlanes() {
		assertTrue(CoordinateContract.isValidWorldCoordinate(999, 4 * 944 - 1));
		assertFalse(CoordinateContract.isValidWorldCoordinate(1000, 0));
		assertFalse(CoordinateContract.isValidWorldCoordinate(0, 4 * 944));
		assertFalse(CoordinateContract.isValidWorldCoordinate(-1, 0));
	}
}
