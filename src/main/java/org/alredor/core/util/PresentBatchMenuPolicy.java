/*
 * Decides whether an item command shows: always outside batch selection, and during it only for
 * PRESENT_ITEM_ID when presentAllowed.
 */
package org.alredor.core.util;

public final class PresentBatchMenuPolicy {
    private static final int PRESENT_ITEM_ID = 980;

    private PresentBatchMenuPolicy() {
    }

    public static boolean shouldShowItemCommand(int itemId, boolean batchSelecting, boolean presentAllowed) {
        return !batchSelecting || (itemId == PRESENT_ITEM_ID && presentAllowed);
    }
}
