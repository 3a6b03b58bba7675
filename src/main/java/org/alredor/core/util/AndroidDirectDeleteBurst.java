package org.alredor.core.util;

/**
 * Collapses Android delete paths which report the same physical key press more
 * than once. A duplicate from another source is suppressed only within the
 * duplicate window and while the post-delete state token is unchanged.
 */
public final class AndroidDirectDeleteBurst {
    private final long duplicateWindowMs;
    private long recordedAtMs = Long.MIN_VALUE;
    private int sourceMask;
    private long postDeleteStateToken;

    public AndroidDirectDeleteBurst(long duplicateWindowMs) {
        if (duplicateWindowMs < 0) throw new IllegalArgumentException("duplicateWindowMs must be non-negative");
        this.duplicateWindowMs = duplicateWindowMs;
    }

    /**
     * Only a different source can be suppressed; the same source again counts as a new press.
     */
    public boolean shouldSuppress(int source, long nowMs, long currentStateToken) {
        if (source == 0 || sourceMask == 0 || (sourceMask & source) != 0) return false;
        // The window is half-open: with a 100 ms window a duplicate at 99 ms is suppressed, at 100
        // ms it is not.
        if (nowMs < recordedAtMs || nowMs - recordedAtMs >= duplicateWindowMs) return false;
        // A changed token means the buffer moved on, so the event is a real new delete.
        if (postDeleteStateToken != currentStateToken) return false;
        // Adds the source so a third report from it within the same burst is also allowed through.
        sourceMask |= source;
        return true;
    }

    public void record(int source, long nowMs, long postDeleteStateToken) {
        recordedAtMs = nowMs;
        sourceMask = source;
        this.postDeleteStateToken = postDeleteStateToken;
    }

    public void clear() {
        recordedAtMs = Long.MIN_VALUE;
        sourceMask = 0;
        postDeleteStateToken = 0L;
    }
}
