package org.alredor.core.util;

/** Coordinates the Android keyboard's short visibility handoff and one-shot Back dismissal. */
public final class AndroidKeyboardBackState {
    public static final int IGNORE_DUPLICATE = 0;
    public static final int HIDE_IME_ONLY = 1;
    public static final int DISPATCH_CLIENT_BACK = 2;

    private final long duplicateWindowMs;
    private boolean keyboardRequested;
    private boolean imeConfirmedVisible;
    private long lastDismissalDeliveryAtMs = Long.MIN_VALUE;

    public AndroidKeyboardBackState(long duplicateWindowMs) {
        if (duplicateWindowMs < 0) throw new IllegalArgumentException("duplicateWindowMs must not be negative");
        this.duplicateWindowMs = duplicateWindowMs;
    }

    public synchronized void keyboardRequested() { keyboardRequested = true; }

    /** Returns whether a confirmed dismissal was observed and stamps its delivery time. */
    public synchronized boolean keyboardVisibilityChanged(boolean confirmedVisible, long visibilityDeliveredAtMs) {
        // A dismissal counts only on a visible-to-hidden transition; a hidden report while already
        // hidden stamps nothing.
        final boolean observedLowerDismissal = imeConfirmedVisible && !confirmedVisible;
        imeConfirmedVisible = confirmedVisible;
        if (confirmedVisible) {
            keyboardRequested = false;
        } else if (observedLowerDismissal) {
            keyboardRequested = false;
            lastDismissalDeliveryAtMs = visibilityDeliveredAtMs;
        }
        return observedLowerDismissal;
    }

    /**
     * Ignores a Back within the duplicate window of the last dismissal. Otherwise
     * a transitioning, visible or requested keyboard is only hidden; with no
     * keyboard the Back goes to the client.
     */
    public synchronized int resolveBack(boolean animationTransitioning, long observedAtMs) {
        // Before any stamp the age overflows negative, so the first Back is never taken as a
        // duplicate.
        final long dismissalAge = observedAtMs - lastDismissalDeliveryAtMs;
        if (dismissalAge >= 0 && dismissalAge < duplicateWindowMs) return IGNORE_DUPLICATE;
        // Every resolved Back stamps the time, so a dismissal report it triggers soon after is
        // ignored as a duplicate.
        lastDismissalDeliveryAtMs = observedAtMs;
        // A keyboard merely requested or animating still absorbs Back, so the client never sees
        // it.
        if (animationTransitioning || imeConfirmedVisible || keyboardRequested) {
            imeConfirmedVisible = false;
            keyboardRequested = false;
            return HIDE_IME_ONLY;
        }
        return DISPATCH_CLIENT_BACK;
    }

    /** Clears the keyboard session without stamping a Back response. */
    public synchronized void cancelKeyboardSession() {
        keyboardRequested = false;
        imeConfirmedVisible = false;
    }

    public synchronized void reset() {
        keyboardRequested = false;
        imeConfirmedVisible = false;
        lastDismissalDeliveryAtMs = Long.MIN_VALUE;
    }
}
