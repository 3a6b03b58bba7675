/*
 * Drives PingSamplerState with explicit timestamps, so no real time passes. Sessions begin in
 * MEASURING, enough acknowledged samples place the quality in a band set by round-trip time, and
 * repeated response timeouts make the connection UNSTABLE. A request may only be acknowledged with
 * its own sequence number, and only one request may be open at a time.
 */
package org.alredor.core.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PingSamplerStateTest {

	/** Sends one request at now and acknowledges it rttMs later; returns the time of the ack. */
	private static long sample(PingSamplerState s, long now, long rttMs) {
		// A negative sequence would mean the request was refused.
		int seq = s.beginV2Request(now);
		assertTrue(seq >= 0);
		assertTrue(s.acknowledgeV2(seq, now + rttMs));
		// The next request's start time lies one request interval later.
		return now + PingSamplerState.REQUEST_INTERVAL_MS;
	}

	@Test
	public void qualityFollowsTheMedianBands() {
		// Each pair is a round-trip time in ms and an index into expected: 100 is GOOD, 200 FAIR,
		// 400 POOR and 900 HIGH.
		long[][] cases = { { 100, 0 }, { 200, 1 }, { 400, 2 }, { 900, 3 } };
		PingSamplerState.ConnectionQuality[] expected = {
			PingSamplerState.ConnectionQuality.GOOD, PingSamplerState.ConnectionQuality.FAIR,
			PingSamplerState.ConnectionQuality.POOR, PingSamplerState.ConnectionQuality.HIGH };
		for (long[] c : cases) {
			PingSamplerState s = new PingSamplerState();
			long now = 1_000L;
			s.beginSession(now);
			// Until MIN_DISPLAY_SAMPLE_COUNT samples are in, the quality stays MEASURING.
			assertEquals(PingSamplerState.ConnectionQuality.MEASURING, s.getConnectionQuality(now));
			for (int i = 0; i < PingSamplerState.MIN_DISPLAY_SAMPLE_COUNT; i++) {
				now = sample(s, now, c[0]);
			}
			assertEquals(expected[(int) c[1]], s.getConnectionQuality(now));
		}
	}

	@Test
	public void threeTimeoutsMakeTheConnectionUnstableAndStaleAcksAreIgnored() {
		PingSamplerState s = new PingSamplerState();
		long now = 1_000L;
		s.beginSession(now);
		int first = s.beginV2Request(now);
		// A second request while the first is still open is refused with -1.
		assertEquals(-1, s.beginV2Request(now + 10));
		// A sequence number that was never issued is not accepted.
		assertFalse(s.acknowledgeV2(first + 1, now + 20));
		for (int i = 0; i < PingSamplerState.UNSTABLE_BAD_SAMPLE_COUNT; i++) {
			// The first pass reuses the request opened above; later passes need a new one.
			if (i > 0) {
				assertTrue(s.beginV2Request(now) >= 0);
			}
			// Moving one timeout ahead and calling update counts the open request as a bad sample.
			now += PingSamplerState.RESPONSE_TIMEOUT_MS;
			s.update(now);
			now += PingSamplerState.RESPONSE_TIMEOUT_MS;
		}
		assertEquals(PingSamplerState.ConnectionQuality.UNSTABLE, s.getConnectionQuality(now));
	}
}
