/*
 * Client options of the touch controls, loaded from the saved settings at start-up, and the
 * run-time soft keyboard flag.
 */
package org.alredor.core;

public final class osConfig {
	/** A long press opens the choose menu; taps then neither walk nor click. */
	public static boolean C_HOLD_AND_CHOOSE = false;

	/** Swipe to rotate the camera: 0 off, 1 normal, 2 reversed. */
	public static int C_SWIPE_TO_ROTATE_MODE = 1;

	/** Swipe to scroll lists and chat: 0 off, 1 normal, 2 reversed. */
	public static int C_SWIPE_TO_SCROLL_MODE = 1;

	/**
	 * Volume keys: 0 rotate the camera left/right, 1 move it up/down (with custom camera controls
	 * or the zoom view toggle), 2 change the media volume.
	 */
	public static int C_VOLUME_FUNCTION = 2;

	/** True while the soft keyboard is shown; set whenever it is shown or hidden. */
	public static boolean F_SHOWING_KEYBOARD = false;

	/** Hold time before the action menu opens, in ms; one of RightClickMenuDelay's presets. */
	public static int longPressDelayMillis = RightClickMenuDelay.defaultValue();

	private osConfig() {
	}

	public static int getLongPressDelayMillis() {
		return longPressDelayMillis;
	}
}
