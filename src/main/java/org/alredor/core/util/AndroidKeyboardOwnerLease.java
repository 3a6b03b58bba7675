package org.alredor.core.util;

/** Tracks the complete keyboard request so transient focus changes cannot hide it. */
public final class AndroidKeyboardOwnerLease {
    /** How long focus may stay on another context before the keyboard closes. */
    public static final long OWNER_TRANSITION_GRACE_MS = 450L;

    private int ownerContext;
    private int mismatchedContext = Integer.MIN_VALUE;
    private long mismatchStartedAtMs = -1L;

    public synchronized void requested(int context, long nowMs) {
        // A non-positive context keeps the current owner but still clears any mismatch.
        if (context > 0) ownerContext = context;
        clearMismatch();
    }

    /**
     * Returns true once focus has stayed on the same incompatible context for
     * the transition grace.
     */
    public synchronized boolean shouldClose(int focusedContext, long nowMs) {
        // A compatible focus takes over ownership, so moving between login fields 1 and 2 keeps
        // the keyboard.
        if (focusedContext > 0
                && (ownerContext == 0 || contextsAreCompatible(ownerContext, focusedContext))) {
            ownerContext = focusedContext;
            clearMismatch();
            return false;
        }
        if (focusedContext == ownerContext && focusedContext > 0) {
            clearMismatch();
            return false;
        }
        // The first sample of a new mismatch only starts its clock; a different context restarts
        // it.
        if (mismatchedContext != focusedContext || mismatchStartedAtMs < 0L) {
            mismatchedContext = focusedContext;
            mismatchStartedAtMs = nowMs;
            return false;
        }
        // With a 450 ms grace, a mismatch seen at 1000 and 1450 closes; at 1449 it does not.
        return nowMs - mismatchStartedAtMs >= OWNER_TRANSITION_GRACE_MS;
    }

    public synchronized void reset() {
        ownerContext = 0;
        clearMismatch();
    }

    public synchronized int getOwnerContext() { return ownerContext; }

    private static boolean contextsAreCompatible(int owner, int focused) {
        if (owner == focused) return true;
        // Both login credential fields count as one owner.
        return isLoginCredential(owner) && isLoginCredential(focused);
    }

    private void clearMismatch() {
        mismatchedContext = Integer.MIN_VALUE;
        mismatchStartedAtMs = -1L;
    }

    private static boolean isLoginCredential(int context) {
        return context == 1 || context == 2;
    }
}
