package org.alredor.core;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class RightClickMenuDelayTest {

	@Test
	public void valuesSnapToPresetsAndWrap() {
		assertEquals(200, RightClickMenuDelay.normalize(175));
		assertEquals(100, RightClickMenuDelay.normalize(112));
		assertEquals(100, RightClickMenuDelay.normalize(Integer.MIN_VALUE));
		assertEquals(800, RightClickMenuDelay.normalize(5_000));
		assertEquals(100, RightClickMenuDelay.next(800));
		assertEquals(200, RightClickMenuDelay.next(150));
		assertEquals(150, RightClickMenuDelay.defaultValue());
	}

	@Test
	public void legacyTimerValuesConvertBothWays() {
		assertEquals(400, RightClickMenuDelay.fromLegacyTimerValue(5));
		assertEquals(100, RightClickMenuDelay.fromLegacyTimerValue(-3));
		assertEquals(11, RightClickMenuDelay.toLegacyTimerValue(800));
		assertEquals(5, RightClickMenuDelay.toLegacyTimerValue(400));
	}
}
