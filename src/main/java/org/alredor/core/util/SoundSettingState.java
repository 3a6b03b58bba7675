/*
 * Tracks a sound on/off flag that the user flips locally before the server confirms it, guarding
 * against rapid double taps and stale server echoes.
 */
package org.alredor.core.util;

public final class SoundSettingState {
	public static final long ACKNOWLEDGEMENT_WINDOW_MS = 3000L;
	public static final long REPEAT_TAP_GUARD_MS = 220L;

	private boolean disabled;
	private boolean desiredDisabled;
	private boolean acknowledgementPending;
	private long pendingSince;
	private boolean hasAcceptedToggle;
	private long lastAcceptedToggleAt;

	public SoundSettingState(boolean disabled) {
		this.disabled = disabled;
		this.desiredDisabled = disabled;
	}

	/**
	 * A tap within 220 ms of the last accepted one is ignored; toggles at 1000 and 1100 keep only
	 * the first, while one at 1220 is accepted.
	 */
	public boolean requestToggle(long now) {
		if (hasAcceptedToggle && now >= lastAcceptedToggleAt
				&& now - lastAcceptedToggleAt < REPEAT_TAP_GUARD_MS) {
			return false;
		}

		hasAcceptedToggle = true;
		lastAcceptedToggleAt = now;
		desiredDisabled = !disabled;
		disabled = desiredDisabled;
		acknowledgementPending = true;
		pendingSince = now;
		return true;
	}

	public boolean acceptServerValue(boolean serverDisabled, long now) {
		// While a toggle is pending, a disagreeing server value is dropped for 3000 ms; after
		// that, or if the clock moved backwards, the server value wins.
		if (acknowledgementPending && now >= pendingSince
				&& now - pendingSince < ACKNOWLEDGEMENT_WINDOW_MS
				&& serverDisabled != desiredDisabled) {
			return false;
		}

		disabled = serverDisabled;
		desiredDisabled = serverDisabled;
		acknowledgementPending = false;
		return true;
	}

	public boolean isDisabled() {
		return disabled;
	}

	public boolean isAcknowledgementPending() {
		return acknowledgementPending;
	}
}
