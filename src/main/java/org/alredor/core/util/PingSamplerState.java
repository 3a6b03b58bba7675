/*
 * Tracks one ping request at a time against a monotonic millisecond clock and turns accepted round
 * trips into a displayed ping and a quality rating. Callers poll shouldSendRequest or
 * beginV2Request, send the ping, then report the reply through acknowledge or acknowledgeV2. Most
 * getters run update first, so timeouts and staleness are applied whenever state is read. Accepted
 * round trips fill a seven-slot ring buffer, and the median of samples younger than 45 s is shown
 * once at least three exist. Timeouts and over-long replies delay the next request by 10 s and,
 * after three in a row, mark the connection unstable until a good reply arrives.
 */
package org.alredor.core.util;

import java.util.Arrays;

/**
 * Time-based ping sampler with a fixed response timeout and a rolling median over recent samples.
 *
 * The sampler requests a ping every interval. Accepted round trips go into a small rolling window,
 * and the displayed ping is the median of the samples that are still fresh.
 */
public final class PingSamplerState {
    public static final long REQUEST_INTERVAL_MS = 5_000L;
    public static final long RESPONSE_TIMEOUT_MS = 10_000L;
    public static final long NETWORK_WARN_THRESHOLD_MS = 300L;

    public static final int ROLLING_WINDOW_SIZE = 7;
    public static final int MIN_DISPLAY_SAMPLE_COUNT = 3;
    public static final int UNSTABLE_BAD_SAMPLE_COUNT = 3;
    public static final long MAX_ACCEPTED_RTT_MS = 3_000L;
    public static final long SAMPLE_STALE_MS = 45_000L;
    public static final long ANDROID_RESUME_SETTLE_DELAY_MS = 5_000L;

    /**
     * After a timeout or rejected reply the next request waits this long, so a late reply to the
     * abandoned request lands while none is outstanding and acknowledge ignores it.
     */
    private static final long LATE_ACK_GUARD_MS = RESPONSE_TIMEOUT_MS;

    public enum ConnectionQuality {
        MEASURING,
        GOOD,
        FAIR,
        POOR,
        HIGH,
        UNSTABLE
    }

    /**
     * Ring buffer of accepted round trips; slot i's receive time is in sampleReceivedAtMs[i], with
     * -1 marking an empty slot.
     */
    private final long[] samplesMs = new long[ROLLING_WINDOW_SIZE];
    private final long[] sampleReceivedAtMs = new long[ROLLING_WINDOW_SIZE];

    private int sampleCount;
    private int nextSampleIndex;
    private long latestSampleMs;
    private long latestSampleReceivedAtMs;

    /**
     * -1 when no request is in flight, otherwise the send time the round trip is measured from.
     */
    private long requestSentAtMs;
    /**
     * Long.MAX_VALUE means nothing is scheduled, as after reset or pause, until beginSession or
     * resumeAfterAndroid sets it.
     */
    private long nextRequestAtMs;
    private long lateAckGuardUntilMs;
    private int timeoutStreak;
    private boolean unstable;
    private long stabilitySuppressedUntilMs;
    private boolean samplingPaused;
    /**
     * Sequences from beginV2Request start at 1 and never go zero or negative; outstandingSequence
     * is -1 when none is awaited.
     */
    private int nextSequence;
    private int outstandingSequence;

    public PingSamplerState() {
        reset();
    }

    /**
     * All nowMs arguments belong on this scale, since elapsed treats any backward step as
     * infinitely old.
     */
    public static long monotonicNowMs() {
        return System.nanoTime() / 1_000_000L;
    }

    public void beginSession(long nowMs) {
        reset();
        // Makes the first request due at once; after reset alone nothing is ever sent.
        nextRequestAtMs = nowMs;
    }

    public void reset() {
        Arrays.fill(samplesMs, 0L);
        Arrays.fill(sampleReceivedAtMs, -1L);
        sampleCount = 0;
        nextSampleIndex = 0;
        latestSampleMs = -1L;
        latestSampleReceivedAtMs = -1L;
        requestSentAtMs = -1L;
        nextRequestAtMs = Long.MAX_VALUE;
        timeoutStreak = 0;
        unstable = false;
        samplingPaused = false;
        stabilitySuppressedUntilMs = 0L;
        lateAckGuardUntilMs = 0L;
        nextSequence = 1;
        outstandingSequence = -1;
    }

    public void clear() {
        reset();
    }

    /**
     * Drops the in-flight request and pushes every timer to Long.MAX_VALUE; samples are kept, but
     * nothing is sent or accepted until a reset-based call clears samplingPaused.
     */
    public void pause() {
        samplingPaused = true;
        requestSentAtMs = -1L;
        nextRequestAtMs = Long.MAX_VALUE;
        lateAckGuardUntilMs = Long.MAX_VALUE;
        outstandingSequence = -1;
    }

    public void resumeAfterAndroid(long nowMs) {
        reset();
        nextRequestAtMs = nowMs;
        // During the settle delay isMeasuring stays true and isConnectionUnstable stays false,
        // whatever replies or timeouts arrive.
        stabilitySuppressedUntilMs = safeAdd(nowMs, ANDROID_RESUME_SETTLE_DELAY_MS);
    }

    public void update(long nowMs) {
        if (samplingPaused) {
            return;
        }

        if (requestSentAtMs >= 0L) {
            long age = elapsed(nowMs, requestSentAtMs);
            // A request 10 s old counts as a timeout: sent at 1000 and checked at 11000, the next
            // request is held until 21000.
            if (age >= RESPONSE_TIMEOUT_MS) {
                requestSentAtMs = -1L;
                outstandingSequence = -1;
                nextRequestAtMs = safeAdd(nowMs, LATE_ACK_GUARD_MS);
                lateAckGuardUntilMs = nextRequestAtMs;
                recordTimeout();
            }
        }

        // Everything is dropped once the newest sample is 45 s old, since every older one is then
        // stale too.
        if (latestSampleReceivedAtMs >= 0L && elapsed(nowMs, latestSampleReceivedAtMs) >= SAMPLE_STALE_MS) {
            clearSamples();
        }
    }

    public boolean shouldSendRequest(long nowMs) {
        if (samplingPaused) {
            return false;
        }

        // update runs first so an expired request stops blocking and its guard delay applies
        // before the check.
        update(nowMs);
        return requestSentAtMs < 0L
            && nowMs >= nextRequestAtMs
            && nowMs >= lateAckGuardUntilMs;
    }

    public void requestSent(long nowMs) {
        // Calls that a due check would refuse are ignored, so a stray call cannot restart the
        // timer of an in-flight request.
        if (samplingPaused || requestSentAtMs >= 0L || nowMs < nextRequestAtMs || nowMs < lateAckGuardUntilMs) {
            return;
        }
        requestSentAtMs = nowMs;
        nextRequestAtMs = safeAdd(nowMs, REQUEST_INTERVAL_MS);
    }

    public int beginV2Request(long nowMs) {
        if (!shouldSendRequest(nowMs)) {
            return -1;
        }
        int seq = nextSequence;
        nextSequence++;
        // Wraps back to 1 after int overflow, keeping -1 free as the no-request marker.
        if (nextSequence <= 0) {
            nextSequence = 1;
        }
        requestSent(nowMs);
        outstandingSequence = seq;
        return seq;
    }

    /**
     * Abandons the in-flight request without counting a timeout and holds off the next one for the
     * normal 5 s interval.
     */
    public void invalidateOutstandingForClientStall(long nowMs) {
        if (requestSentAtMs < 0L) {
            return;
        }
        requestSentAtMs = -1L;
        outstandingSequence = -1;
        nextRequestAtMs = safeAdd(nowMs, REQUEST_INTERVAL_MS);
        lateAckGuardUntilMs = nextRequestAtMs;
    }

    public boolean acknowledgeV2(int sequence, long nowMs) {
        // A reply with a stale or unknown sequence is ignored and the in-flight request keeps
        // waiting.
        if (sequence != outstandingSequence) {
            return false;
        }
        outstandingSequence = -1;
        return acknowledge(nowMs);
    }

    public boolean acknowledge(long nowMs) {
        if (samplingPaused || requestSentAtMs < 0L) {
            return false;
        }

        long rttMs = elapsed(nowMs, requestSentAtMs);
        requestSentAtMs = -1L;
        // Replies over 3 s are not sampled but count toward instability: a 3500 ms reply at 20000
        // holds the next request until 30000.
        if (rttMs >= RESPONSE_TIMEOUT_MS || rttMs > MAX_ACCEPTED_RTT_MS) {
            lateAckGuardUntilMs = safeAdd(nowMs, LATE_ACK_GUARD_MS);
            nextRequestAtMs = lateAckGuardUntilMs;
            recordTimeout();
            return false;
        }

        latestSampleMs = rttMs;
        latestSampleReceivedAtMs = nowMs;
        // sampleCount caps at 7 while nextSampleIndex wraps, so the eighth sample overwrites the
        // first.
        if (sampleCount < ROLLING_WINDOW_SIZE) {
            sampleCount++;
        }
        samplesMs[nextSampleIndex] = rttMs;
        sampleReceivedAtMs[nextSampleIndex] = nowMs;
        nextSampleIndex = (nextSampleIndex + 1) % ROLLING_WINDOW_SIZE;

        // One accepted reply ends the timeout streak and clears the unstable flag.
        timeoutStreak = 0;
        unstable = false;
        lateAckGuardUntilMs = 0L;
        return true;
    }

    public long getNetworkMedianMs(long nowMs) {
        update(nowMs);
        return calculateMedian(nowMs);
    }

    /**
     * Displayed ping: the median of the fresh samples, or -1 while too few are available.
     */
    public long getFilteredPingMs(long nowMs) {
        update(nowMs);
        return calculateMedian(nowMs);
    }

    public long getLatestSampleMs(long nowMs) {
        update(nowMs);
        return latestSampleMs;
    }

    public boolean isLatestSampleHigh(long nowMs) {
        return getLatestSampleMs(nowMs) >= NETWORK_WARN_THRESHOLD_MS;
    }

    /**
     * Instability is checked before measuring, so UNSTABLE shows even with too few samples; a
     * median of 149 ms is GOOD, 150 FAIR, 300 POOR and 600 HIGH.
     */
    public ConnectionQuality getConnectionQuality(long nowMs) {
        if (isConnectionUnstable(nowMs)) return ConnectionQuality.UNSTABLE;
        if (isMeasuring(nowMs)) return ConnectionQuality.MEASURING;

        long ping = getFilteredPingMs(nowMs);
        if (ping < 150L) return ConnectionQuality.GOOD;
        if (ping < 300L) return ConnectionQuality.FAIR;
        if (ping < 600L) return ConnectionQuality.POOR;
        return ConnectionQuality.HIGH;
    }

    public boolean isMeasuring(long nowMs) {
        update(nowMs);
        // A negative median means fewer than three fresh samples.
        return samplingPaused
            || calculateMedian(nowMs) < 0L
            || nowMs < stabilitySuppressedUntilMs;
    }

    public boolean isConnectionUnstable(long nowMs) {
        update(nowMs);
        return unstable && nowMs >= stabilitySuppressedUntilMs;
    }

    /**
     * recordTimeout caps this at UNSTABLE_BAD_SAMPLE_COUNT, so it never exceeds 3.
     */
    public int getBadSampleStreak() {
        return timeoutStreak;
    }

    public boolean isRequestOutstanding() {
        return requestSentAtMs >= 0L;
    }

    public boolean isV2RequestOutstanding() {
        return outstandingSequence >= 0;
    }

    /**
     * Does not call update, so an expired request still reports its full age here.
     */
    public long getOutstandingAgeMs(long nowMs) {
        if (requestSentAtMs < 0L) {
            return -1L;
        }
        return elapsed(nowMs, requestSentAtMs);
    }

    private long calculateMedian(long nowMs) {
        int freshCount = countFreshSamples(nowMs);
        if (freshCount < MIN_DISPLAY_SAMPLE_COUNT) {
            return -1L;
        }

        // Only fresh slots are copied, because a stale sample can stay in the buffer until the
        // newest one also expires.
        long[] copy = new long[freshCount];
        int copyIndex = 0;
        for (int i = 0; i < ROLLING_WINDOW_SIZE; i++) {
            if (isFreshSample(i, nowMs)) {
                copy[copyIndex++] = samplesMs[i];
            }
        }
        Arrays.sort(copy);
        // For an even count this takes the lower middle value: fresh samples 40, 50, 60 and 90
        // give 50.
        return copy[(copy.length - 1) / 2];
    }

    private void recordTimeout() {
        if (timeoutStreak < UNSTABLE_BAD_SAMPLE_COUNT) {
            timeoutStreak++;
        }

        // Further timeouts keep it set; only an accepted reply or a reset clears it.
        if (timeoutStreak >= UNSTABLE_BAD_SAMPLE_COUNT) {
            unstable = true;
        }
    }

    private void clearSamples() {
        Arrays.fill(samplesMs, 0L);
        Arrays.fill(sampleReceivedAtMs, -1L);
        sampleCount = 0;
        nextSampleIndex = 0;
        latestSampleMs = -1L;
        latestSampleReceivedAtMs = -1L;
    }

    private int countFreshSamples(long nowMs) {
        int freshCount = 0;
        for (int i = 0; i < ROLLING_WINDOW_SIZE; i++) {
            if (isFreshSample(i, nowMs)) {
                freshCount++;
            }
        }
        return freshCount;
    }

    private boolean isFreshSample(int index, long nowMs) {
        long receivedAtMs = sampleReceivedAtMs[index];
        return receivedAtMs >= 0L && elapsed(nowMs, receivedAtMs) < SAMPLE_STALE_MS;
    }

    /**
     * A negative difference, from a clock stepping back, reads as Long.MAX_VALUE, so a future
     * timestamp counts as timed out or stale.
     */
    private static long elapsed(long nowMs, long thenMs) {
        long delta = nowMs - thenMs;
        return delta >= 0L ? delta : Long.MAX_VALUE;
    }

    /**
     * Saturates at Long.MAX_VALUE instead of wrapping negative, which would make a deadline look
     * already passed.
     */
    private static long safeAdd(long nowMs, long deltaMs) {
        if (nowMs > Long.MAX_VALUE - deltaMs) {
            return Long.MAX_VALUE;
        }
        return nowMs + deltaMs;
    }
}
