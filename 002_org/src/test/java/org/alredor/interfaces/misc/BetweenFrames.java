package org.alredor.interfaces.misc;

/**
 * Tests set mudclient's click fields from their own thread; a device's input thread writes them
 * between frames in practice, so a test waits for the game thread to sleep between frames first.
 */
final class BetweenFrames {
	private BetweenFrames() {
	}

	static void await() {
		long end = System.currentTimeMillis() + 5000;
		while (System.currentTimeMillis() < end && !idle()) {
			Thread.onSpinWait();
		}
	}

	private static boolean idle() {
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			if ("game".equals(t.getName()) && t.getState() == Thread.State.RUNNABLE) {
				return false;
			}
		}
		return true;
	}
}
