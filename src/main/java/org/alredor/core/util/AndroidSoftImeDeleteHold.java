package org.alredor.core.util;

/**
 * Recognizes a continuous hold on the Android soft keyboard's delete key.
 *
 * A hold is confirmed after four rapid repeats (at most 110 ms apart), either
 * following an initial repeat delay of 220 to 700 ms or spanning at least
 * 220 ms since the hold started. Once confirmed, each further repeat deletes a
 * growing batch; any other pause restarts detection.
 */
public final class AndroidSoftImeDeleteHold {
    /** Batches climb 2, 4, 8, 16, 32, then 64. */
    private static final int MAX_BATCH_SIZE = 64;
    private static final int RAPID_GAPS_REQUIRED = 4;
    private static final long MIN_INITIAL_REPEAT_DELAY_MS = 220L;
    private static final long MAX_INITIAL_REPEAT_DELAY_MS = 700L;
    private static final long MAX_REPEAT_CADENCE_MS = 110L;
    /** A longer gap ends a confirmed hold. */
    private static final long CONFIRMED_RELEASE_GAP_MS = 140L;
    private static final long MIN_CONTINUOUS_HOLD_MS = MIN_INITIAL_REPEAT_DELAY_MS;
    private static final long CANDIDATE_RESET_GAP_MS = MAX_INITIAL_REPEAT_DELAY_MS;

    private boolean active;
    private boolean initialDelaySeen;
    private boolean confirmedHold;
    private long holdStartedAtMs;
    private long lastDeleteAtMs;
    private int consecutiveRapidGaps;
    private int confirmedRepeatCount;

    /** Returns how many units should be deleted for this event. */
    public int acceptedDelete(long nowMs, boolean downAction) {
        if (!downAction) {
            // Anything but a down action ends the hold.
            reset();
            return 1;
        }
        // A gap over 700 ms, a clock running backward or no active hold starts a new candidate.
        if (!active || nowMs < lastDeleteAtMs || nowMs - lastDeleteAtMs > CANDIDATE_RESET_GAP_MS) {
            startAt(nowMs);
            return 1;
        }

        long gapMs = nowMs - lastDeleteAtMs;
        lastDeleteAtMs = nowMs;

        if (confirmedHold) {
            if (gapMs > CONFIRMED_RELEASE_GAP_MS) {
                // A separate later press starts detection again.
                startAt(nowMs);
                return 1;
            }
            // Confirmation returns 2; later repeats return 4, 8, 16, 32, then 64.
            return batchForRepeat(++confirmedRepeatCount);
        }

        if (gapMs <= MAX_REPEAT_CADENCE_MS) {
            consecutiveRapidGaps++;
            // With a seen initial delay, four rapid gaps confirm regardless of total span.
            boolean sawInitialDelay = initialDelaySeen && consecutiveRapidGaps >= RAPID_GAPS_REQUIRED;
            // Without it, four rapid gaps must also span at least 220 ms from the first delete.
            boolean infersInitialDelay = !initialDelaySeen
                    && consecutiveRapidGaps >= RAPID_GAPS_REQUIRED
                    && nowMs - holdStartedAtMs >= MIN_CONTINUOUS_HOLD_MS;
            if (sawInitialDelay || infersInitialDelay) {
                confirmedHold = true;
                confirmedRepeatCount = 1;
                return batchForRepeat(confirmedRepeatCount);
            }
            return 1;
        }

        // Only the first gap of a candidate can be the initial repeat delay of 220 to 700 ms.
        if (!initialDelaySeen && consecutiveRapidGaps == 0 && isInitialRepeatDelay(gapMs)) {
            // Anchor the hold at the delete before the initial delay.
            initialDelaySeen = true;
            // lastDeleteAtMs already holds now, so subtracting the gap gives the earlier delete.
            holdStartedAtMs = lastDeleteAtMs - gapMs;
            consecutiveRapidGaps = 0;
            return 1;
        }

        // Any other pause breaks the candidate.
        startAt(nowMs);
        return 1;
    }

    /** Releases the measured hold and its observed span. */
    public void reset() {
        active = false;
        initialDelaySeen = false;
        confirmedHold = false;
        holdStartedAtMs = 0L;
        lastDeleteAtMs = 0L;
        consecutiveRapidGaps = 0;
        confirmedRepeatCount = 0;
    }

    private void startAt(long nowMs) {
        active = true;
        initialDelaySeen = false;
        confirmedHold = false;
        holdStartedAtMs = nowMs;
        lastDeleteAtMs = nowMs;
        consecutiveRapidGaps = 0;
        confirmedRepeatCount = 0;
    }

    private static int batchForRepeat(int repeatNumber) {
        if (repeatNumber >= 6) return MAX_BATCH_SIZE;
        if (repeatNumber >= 5) return 32;
        if (repeatNumber >= 4) return 16;
        if (repeatNumber >= 3) return 8;
        if (repeatNumber >= 2) return 4;
        return 2;
    }

    private static boolean isInitialRepeatDelay(long gapMs) {
        return gapMs >= MIN_INITIAL_REPEAT_DELAY_MS && gapMs <= MAX_INITIAL_REPEAT_DELAY_MS;
    }
}
