package org.alredor.core.util;

/**
 * Chooses per-event length for a held Delete: the first event removes one
 * unit, every repeat removes a full batch.
 */
public final class AndroidExplicitDeleteRepeat {
    private static final int HELD_DELETE_BATCH = 64;

    private AndroidExplicitDeleteRepeat() {}

    public static int deleteLength(int repeatCount) {
        // Any repeat, not only the first, removes a full batch of 64.
        return repeatCount > 0 ? HELD_DELETE_BATCH : 1;
    }
}
