/*
 * Tracks a burst of taps on one ground item so repeated taps can be paid out as a batch of takes.
 * A tap with action 1 that comes while unarmed, after expiry or too far from the target is counted
 * toward a pre-arm burst at that spot. arm fixes the target's screen position, world position and
 * item, and carries over that burst minus one tap. capture counts further nearby taps and slides
 * the expiry forward within a hard lifetime, and drain hands the count out as a Batch and zeroes
 * it.
 */
package org.alredor.core;

final class RapidGroundTakeTapState {

    /**
     * The tolerance is checked on each axis separately, so the accepted area is a square 37 pixels
     * wide.
     */
    static final int SCREEN_TOLERANCE_PIXELS = 18;
    /**
     * The TTL slides forward on each capture, while the max lifetime is counted once from arm and
     * caps it.
     */
    static final long TARGET_TTL_MILLIS = 900L;
    static final long TARGET_MAX_LIFETIME_MILLIS = 1500L;
    static final int MAX_TAPS = 64;

    private boolean armed;
    private int screenX;
    private int screenY;
    private int worldX;
    private int worldZ;
    private int itemID;
    private int pendingTaps;
    private long expiresAtMillis;
    private long hardExpiresAtMillis;
    private boolean preArmed;
    private int preArmScreenX;
    private int preArmScreenY;
    private int preArmTapCount;
    private long preArmExpiresAtMillis;

    synchronized void arm(int screenX, int screenY, int worldX, int worldZ, int itemID, long nowMillis) {
        armed = true;
        this.screenX = screenX;
        this.screenY = screenY;
        this.worldX = worldX;
        this.worldZ = worldZ;
        this.itemID = itemID;
        // Taps made at the same spot before arming count toward the batch, minus the one that armed it.
        pendingTaps = matchingPreArmBurst(screenX, screenY, nowMillis)
                ? Math.min(MAX_TAPS, Math.max(0, preArmTapCount - 1))
                : 0;
        hardExpiresAtMillis = nowMillis + TARGET_MAX_LIFETIME_MILLIS;
        // Arming at 0 gives an expiry of 900 and a hard expiry of 1500.
        expiresAtMillis = Math.min(hardExpiresAtMillis, nowMillis + TARGET_TTL_MILLIS);
        clearPreArm();
    }

    synchronized boolean capture(int action, int screenX, int screenY, long nowMillis) {
        if (action != 1) {
            return false;
        }

        // A negative clock drops both the target and any pre-arm burst.
        if (nowMillis < 0L) {
            cancel();
            return false;
        }

        // A tap that misses an armed target is not thrown away: it is counted toward a pre-arm
        // burst so that a later arm can pick it up.
        if (!armed || nowMillis > expiresAtMillis || nowMillis > hardExpiresAtMillis) {
            clearArmed();
            recordPreArmTap(screenX, screenY, nowMillis);
            return false;
        }

        if (Math.abs(screenX - this.screenX) > SCREEN_TOLERANCE_PIXELS
                || Math.abs(screenY - this.screenY) > SCREEN_TOLERANCE_PIXELS) {
            clearArmed();
            recordPreArmTap(screenX, screenY, nowMillis);
            return false;
        }

        if (pendingTaps < MAX_TAPS) {
            pendingTaps++;
        }
        // A capture at 800 after arming at 0 moves the expiry to min(1500, 1700) = 1500, so no
        // capture after 1500 counts.
        expiresAtMillis = Math.min(hardExpiresAtMillis, nowMillis + TARGET_TTL_MILLIS);
        return true;
    }

    synchronized Batch drain(long nowMillis) {
        // An expired or unarmed drain also clears the pre-arm burst, unlike a failed capture.
        if (!armed || nowMillis < 0L || nowMillis > expiresAtMillis || nowMillis > hardExpiresAtMillis) {
            cancel();
            return null;
        }

        if (pendingTaps <= 0) {
            return null;
        }

        // taps and attempts both carry the same pending count.
        Batch batch = new Batch(worldX, worldZ, itemID, pendingTaps, pendingTaps);
        pendingTaps = 0;
        return batch;
    }

    synchronized void cancel() {
        clearArmed();
        clearPreArm();
    }

    /**
     * Clamps to the range 0..64, so a negative option count gives 0.
     */
    static int acceleratedTakeCount(int optionCount) {
        return Math.max(0, Math.min(optionCount, MAX_TAPS));
    }

    private boolean matchingPreArmBurst(int screenX, int screenY, long nowMillis) {
        return preArmed
                && nowMillis <= preArmExpiresAtMillis
                && Math.abs(screenX - preArmScreenX) <= SCREEN_TOLERANCE_PIXELS
                && Math.abs(screenY - preArmScreenY) <= SCREEN_TOLERANCE_PIXELS;
    }

    private void recordPreArmTap(int screenX, int screenY, long nowMillis) {
        // A tap away from the burst's spot, or after its expiry, starts a new burst counting from
        // zero. Every tap pushes the burst's expiry 900 ms ahead.
        if (!matchingPreArmBurst(screenX, screenY, nowMillis)) {
            preArmed = true;
            preArmScreenX = screenX;
            preArmScreenY = screenY;
            preArmTapCount = 0;
        }
        if (preArmTapCount < MAX_TAPS) {
            preArmTapCount++;
        }
        preArmExpiresAtMillis = nowMillis + TARGET_TTL_MILLIS;
    }

    private void clearArmed() {
        armed = false;
        pendingTaps = 0;
        expiresAtMillis = 0L;
        hardExpiresAtMillis = 0L;
    }

    private void clearPreArm() {
        preArmed = false;
        preArmTapCount = 0;
        preArmExpiresAtMillis = 0L;
    }

    static final class Batch {
        final int worldX;
        final int worldZ;
        final int itemID;
        final int taps;
        final int attempts;

        private Batch(int worldX, int worldZ, int itemID, int taps, int attempts) {
            this.worldX = worldX;
            this.worldZ = worldZ;
            this.itemID = itemID;
            this.taps = taps;
            this.attempts = attempts;
        }
    }
}
