package org.alredor.interfaces.misc;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.function.BooleanSupplier;

import org.alredor.core.mudclient;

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

	/** Waits up to 15 s for condition, idling the main looper meanwhile. */
	static void waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 15000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** A few frames pass, and the main looper runs what they handed it. */
	static void frames() {
		try {
			Thread.sleep(60);
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Stops the game thread, so a test can run a frame's parts itself, and waits until it is gone. */
	static void stopGame(mudclient mc) {
		mc.stop();
		waitFor(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> "game".equals(t.getName())));
	}

	/** A click at game pixels, as the input layer hands it over, taken by a frame. */
	static void click(mudclient mc, int x, int y, int button) {
		await();
		mc.mouseX = x;
		mc.mouseY = y;
		mc.mouseButtonClick = button;
		waitFor(() -> mc.mouseButtonClick == 0);
	}
}
