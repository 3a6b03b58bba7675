package org.alredor.core.util;

/** Decides when the updater may open after resume; an unexpected connection failure blocks it until login or logout. */
public final class AndroidResumeUpdateGate {
    private volatile boolean blockedByUnexpectedConnectionFailure;

    public void unexpectedConnectionFailure() { blockedByUnexpectedConnectionFailure = true; }
    public void healthyLogin() { blockedByUnexpectedConnectionFailure = false; }
    public void expectedLogout() { blockedByUnexpectedConnectionFailure = false; }

    /**
     * A non-positive count of pending link requests counts as none.
     */
    public boolean canOpenUpdater(boolean authenticated, int pendingLinkRequests, boolean operationInFlight) {
        return authenticated
                && pendingLinkRequests <= 0
                && !operationInFlight
                && !blockedByUnexpectedConnectionFailure;
    }

    public boolean isBlockedByUnexpectedConnectionFailure() { return blockedByUnexpectedConnectionFailure; }
}
