/*
 * Debounces direct taps on trade or duel offer windows. acceptDirectTap refuses a tap that repeats
 * the last accepted window, action, item and noted flag too soon, and otherwise makes that tap the
 * new reference. reset returns to the initial state, so the next tap is accepted whatever it is.
 */
package org.alredor.core;

final class OfferTapPacingState {
    static final int WINDOW_TRADE = 1;
    static final int WINDOW_DUEL = 2;

    static final int ACTION_ADD = 1;
    static final int ACTION_REMOVE = 2;

    static final long DIRECT_TAP_INTERVAL_MILLIS = 300L;

    /**
     * Long.MIN_VALUE marks that no tap has been accepted yet, so the first tap always passes.
     */
    private long lastAcceptedAt = Long.MIN_VALUE;
    private int lastWindow;
    private int lastAction;
    private int lastItemId;
    private boolean lastNoted;

    synchronized boolean acceptDirectTap(long nowMillis, int interfaceId, int action, int itemId,
                                         boolean noted) {
        // Rejects an identical tap repeated within the pacing interval.
        if (lastAcceptedAt != Long.MIN_VALUE
                && lastWindow == interfaceId
                && lastAction == action
                && lastItemId == itemId
                && lastNoted == noted
                && nowMillis >= lastAcceptedAt
                && nowMillis - lastAcceptedAt < DIRECT_TAP_INTERVAL_MILLIS) {
            return false;
        }
        // Rejected taps leave the reference unchanged. Identical taps every 200 ms are accepted at
        // 0, rejected at 200 and accepted at 400, because 400 minus 0 is at least 300.
        lastAcceptedAt = nowMillis;
        lastWindow = interfaceId;
        lastAction = action;
        lastItemId = itemId;
        lastNoted = noted;
        return true;
    }

    synchronized void reset() {
        lastAcceptedAt = Long.MIN_VALUE;
        lastWindow = 0;
        lastAction = 0;
        lastItemId = 0;
        lastNoted = false;
    }
}
