/*
 * Tracks the mouse button mode the client shows. A tap flips the mode at once, and later values
 * reported by the server are reconciled against it, all using caller-supplied millisecond
 * timestamps.
 */
package org.alredor.core.util;

/**
 * Client-side guard for the one/two-button mouse setting: debounces repeated
 * taps and ignores stale server values while a toggle awaits acknowledgement.
 */
public final class MouseButtonSettingState {
	public static final long REPEAT_TAP_GUARD_MS = 220L;
	public static final long ACKNOWLEDGEMENT_WINDOW_MS = 3000L;

	private boolean oneButton;
	private boolean desiredOneButton;
	private boolean acknowledgementPending;
	private boolean hasAcceptedToggle;
	private long lastAcceptedToggleAt;
	private long pendingSince;

	public MouseButtonSettingState(boolean initialOneButton) {
		oneButton = initialOneButton;
		desiredOneButton = initialOneButton;
	}

	/** Returns true only when this tap may send the setting command. */
	public boolean requestToggle(long now) {
		// A tap within 220 ms of the last accepted tap is rejected: accepted at 1000, rejected at
		// 1100, accepted at 1220. A clock that went backwards never blocks a tap.
		if (hasAcceptedToggle && now >= lastAcceptedToggleAt
			&& now - lastAcceptedToggleAt < REPEAT_TAP_GUARD_MS) return false;
		hasAcceptedToggle = true;
		lastAcceptedToggleAt = now;
		desiredOneButton = !oneButton;
		oneButton = desiredOneButton;
		acknowledgementPending = true;
		pendingSince = now;
		return true;
	}

	/**
	 * Applies the server value unless a toggle is still awaiting acknowledgement
	 * and the value differs from the desired one. Once the acknowledgement window
	 * has passed, the server value is always applied.
	 */
	public boolean acceptServerValue(boolean remoteOneButton, long now) {
		if (!acknowledgementPending
			|| now < pendingSince || now - pendingSince >= ACKNOWLEDGEMENT_WINDOW_MS
			|| remoteOneButton == desiredOneButton) {
			oneButton = remoteOneButton;
			desiredOneButton = remoteOneButton;
			acknowledgementPending = false;
			return true;
		}
		return false;
	}

	public boolean isOneButton() {
		return oneButton;
	}

	public boolean isAcknowledgementPending() {
		return acknowledgementPending;
	}
}
