/*
 * Holds a locally chosen zoom and hands it out for saving once 120 ms have passed since the last
 * local change while authenticated. It sorts server zoom values into three cases: applied when no
 * local value is owned, acknowledged when they match both the desired and last sent zoom, and
 * otherwise ignored with the save re-armed. A zoom of -1 counts as unset and is never sent.
 */
package org.alredor.core.util;

/** Debounces local zoom saves and reconciles them with the server's echo. */
public final class AndroidReferenceZoomPersistence {
    public static final int NO_SAVE = -1;
    public static final int APPLY_SERVER_VALUE = 1;
    public static final int ACKNOWLEDGE_LOCAL_VALUE = 2;
    public static final int IGNORE_STALE_SERVER_VALUE = 3;

    private static final long SAVE_DEBOUNCE_MS = 120L;

    private int desiredZoom = -1;
    private int lastSentZoom = -1;
    private long lastLocalChangeAtMs = Long.MIN_VALUE;
    private boolean locallyOwned;
    private boolean savePending;

    public void noteLocalZoom(int zoom, long nowMs) {
        locallyOwned = true;
        savePending = true;
        desiredZoom = zoom;
        lastLocalChangeAtMs = nowMs;
    }

    public int pollSave(long nowMs, boolean authenticated) {
        // A clock earlier than the last local change also holds the save back.
        if (!authenticated || !savePending || desiredZoom == -1
                || nowMs < lastLocalChangeAtMs || nowMs - lastLocalChangeAtMs < SAVE_DEBOUNCE_MS) return NO_SAVE;
        savePending = false;
        lastSentZoom = desiredZoom;
        return desiredZoom;
    }

    public int receiveServerZoom(int zoom) {
        if (!locallyOwned) return APPLY_SERVER_VALUE;
        if (zoom == desiredZoom && zoom == lastSentZoom) {
            locallyOwned = false;
            return ACKNOWLEDGE_LOCAL_VALUE;
        }
        // A stale echo is ignored and the local value is saved again.
        savePending = true;
        return IGNORE_STALE_SERVER_VALUE;
    }

    public int desiredZoom() { return desiredZoom; }
    public boolean isLocallyOwned() { return locallyOwned; }

    /** Drops local ownership and any pending save. */
    public void reset() {
        desiredZoom = -1;
        lastSentZoom = -1;
        lastLocalChangeAtMs = Long.MIN_VALUE;
        locallyOwned = false;
        savePending = false;
    }
}
