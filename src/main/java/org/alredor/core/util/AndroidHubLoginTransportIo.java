/*
 * Reads login bytes from a polled stream without blocking past the attempt's deadline or
 * continuing after cancellation. Every byte goes through waitUntilReadable, which polls
 * available() with sleeps of at most 50 ms, so the callers above it return -1, false or null
 * instead of hanging. readConfigurationFrame resynchronizes on a two-byte length followed by the
 * opcode. readLoginKeyFrame reads that frame's payload for RsaRefreshSteps to validate.
 * fetchLoginKey wraps the whole key connection and disposes the attempt's owned stream when it
 * finishes. A socket adapter and two decorators supply ByteStream instances; the decorators fire a
 * callback on the first poll or on a stall.
 */
package org.alredor.core.util;

import java.io.IOException;
import java.net.Socket;

/** Packet-IO helpers for Android hub login configuration/key frames. */
public final class AndroidHubLoginTransportIo {

    /**
     * In the socket adapter, readByte follows InputStream.read: 0 to 255, or -1 at end of stream.
     */
    public interface ByteStream {
        int available() throws IOException;
        int readByte() throws IOException;
        boolean hasTransportError();
        String transportErrorDetail();
    }

    private AndroidHubLoginTransportIo() {
    }

    public static int waitForLoginResponseByte(
            ByteStream inputStream,
            AndroidHubLoginAttempt attempt,
            AndroidHubLoginTransportCoordinator.Clock clock) throws IOException {
        return readDeadlineAwareByte(inputStream, attempt, clock);
    }

    /**
     * Returns true only once at least the requested number of bytes is available. Null arguments,
     * cancellation, expiry and interruption all return false.
     */
    public static boolean waitUntilReadable(
            ByteStream inputStream,
            AndroidHubLoginAttempt attempt,
            AndroidHubLoginTransportCoordinator.Clock clock,
            int minimumAvailable) throws IOException {
        if (inputStream == null || attempt == null || clock == null) {
            return false;
        }
        // Values below 1 are raised to 1, so a minimumAvailable of 0 still waits for one byte.
        final int need = Math.max(1, minimumAvailable);
        for (;;) {
            final long tick = clock.nowMs();
            // Checked before availability, so a cancelled attempt reports false even when data is
            // already buffered.
            if (attempt.isCancelledOrExpired(tick)) {
                return false;
            }
            if (inputStream.available() >= need) {
                return true;
            }
            // Checked only when too few bytes are available, so bytes already buffered are
            // delivered before a closed or disconnected stream raises IOException.
            if (inputStream.hasTransportError()) {
                final String detail = inputStream.transportErrorDetail();
                throw new IOException("transport-error:" + (detail == null ? "" : detail));
            }
            // With no deadline (deadlineMs of 0 or less) this is a fixed 1000, and the loop polls
            // until data, an error, cancellation or an interrupt. With a deadline of 10000 and
            // tick 9980, it sleeps 20 ms.
            final long waitableMs = attempt.deadlineMs() > 0L ? attempt.deadlineMs() - tick : 1000L;
            if (waitableMs <= 0L) {
                return false;
            }
            try {
                Thread.sleep(Math.min(50L, waitableMs));
            } catch (InterruptedException ie) {
                // Restores the interrupt flag for callers and reports the stream as not readable.
                Thread.currentThread().interrupt();
                return false;
            }
        }
    }

    public static int readDeadlineAwareByte(
            ByteStream inputStream,
            AndroidHubLoginAttempt attempt,
            AndroidHubLoginTransportCoordinator.Clock clock) throws IOException {
        // A -1 here means the wait gave up; a -1 from readByte below means end of stream, and
        // callers cannot tell the two apart.
        if (!waitUntilReadable(inputStream, attempt, clock, 1)) {
            return -1;
        }
        return inputStream.readByte();
    }

    public static final int CONFIG_MINIMUM_PACKET_LENGTH = 30;
    /**
     * Same value as the minimum packet length, and checked against the raw two-byte header length.
     */
    public static final int CONFIG_MINIMUM_FRAME_LENGTH = CONFIG_MINIMUM_PACKET_LENGTH;
    public static final int CONFIG_MAXIMUM_FRAME_LENGTH = 5000;
    public static final int CONFIG_OPCODE = 19;

    /**
     * Caps how many one-byte shifts the scan tries before giving up.
     */
    private static final int CONFIG_MAXIMUM_RESYNC_BYTES = 4096;

    /**
     * Scans for a two-byte length followed by the configuration opcode, sliding one byte at a time.
     * Byte reads only. Returns the frame length minus the two length bytes, or -1 when reading stops.
     */
    public static int readConfigurationFrame(
            ByteStream inputStream,
            AndroidHubLoginAttempt attempt,
            AndroidHubLoginTransportCoordinator.Clock clock) throws IOException {
        // The first two bytes form the big-endian length candidate for the first window.
        int first = readConfigurationByte(inputStream, attempt, clock);
        if (first < 0) {
            return -1;
        }
        int second = readConfigurationByte(inputStream, attempt, clock);
        if (second < 0) {
            return -1;
        }
        int skipped = 0;
        for (;;) {
            int third = readConfigurationByte(inputStream, attempt, clock);
            if (third < 0) {
                return -1;
            }
            // Bytes 0x00, 0x40, 19 give a length of 64, which is within 30 to 5000 with the
            // matching opcode, so the method returns 62. Any other window drops its oldest byte
            // and reads one more.
            final int length = (first << 8) | second;
            if (length >= CONFIG_MINIMUM_FRAME_LENGTH
                    && length <= CONFIG_MAXIMUM_FRAME_LENGTH
                    && third == CONFIG_OPCODE) {
                return length - 2;
            }
            // skipped is compared before it increments, so 4096 shifts are tried and the next
            // mismatch throws.
            if (skipped++ >= CONFIG_MAXIMUM_RESYNC_BYTES) {
                throw new IOException("No valid server configuration frame found");
            }
            first = second;
            second = third;
        }
    }

    /**
     * Returns false as soon as one byte cannot be read, leaving target partly filled. A zero or
     * negative length returns true without touching the stream or target.
     */
    public static boolean readFullyDeadlineAware(
            ByteStream inputStream,
            byte[] target,
            int offset,
            int length,
            AndroidHubLoginAttempt attempt,
            AndroidHubLoginTransportCoordinator.Clock clock) throws IOException {
        if (length <= 0) {
            return true;
        }
        if (target == null || offset < 0 || length < 0 || offset + length > target.length) {
            throw new IOException("Invalid configuration payload buffer");
        }
        for (int index = 0; index < length; index++) {
            final int value = readDeadlineAwareByte(inputStream, attempt, clock);
            if (value < 0) {
                return false;
            }
            // Stores the low eight bits, so values 128 to 255 become negative Java bytes.
            target[offset + index] = (byte) (value & 0xFF);
        }
        return true;
    }

    /**
     * Reads the RSA login-key frame and hands its payload to {@code steps} for validation.
     * Throws on an invalid frame length.
     */
    public static AndroidHubLoginTransportCoordinator.LoginKeySnapshot readLoginKeyFrame(
            ByteStream inputStream,
            AndroidHubLoginAttempt attempt,
            AndroidHubLoginTransportCoordinator.Clock clock,
            RsaRefreshSteps steps) throws Exception {
        // The returned length excludes the two length bytes but includes the already consumed
        // opcode. A header of 64 gives 62: the opcode plus 61 payload bytes.
        final int length = readConfigurationFrame(inputStream, attempt, clock);
        if (length < 0) {
            return null;
        }
        if (attempt.isCancelledOrExpired(clock.nowMs())) {
            return null;
        }
        // The scan never returns less than 28, so this check also rejects header lengths 30 and
        // 31, which yield 28 and 29.
        if (length < CONFIG_MINIMUM_PACKET_LENGTH || length > CONFIG_MAXIMUM_FRAME_LENGTH) {
            throw new IOException("Invalid server configuration packet length: " + length);
        }
        final byte[] response = new byte[length];
        // The scan consumed the opcode, so it is put back at index 0 and the buffer handed to
        // validation starts at the opcode.
        response[0] = (byte) CONFIG_OPCODE;
        if (!readFullyDeadlineAware(inputStream, response, 1, length - 1, attempt, clock)) {
            return null;
        }
        if (attempt.isCancelledOrExpired(clock.nowMs())) {
            return null;
        }
        // length equals response.length here.
        return steps.validateKeyBuffer(response, length);
    }

    /**
     * Opens the key connection, requests and reads the key frame, then disposes the attempt's owned stream.
     * Returns null when the attempt is cancelled or expired, the key frame is invalid, or the fetch fails.
     */
    public static AndroidHubLoginTransportCoordinator.LoginKeySnapshot fetchLoginKey(
            AndroidHubLoginAttempt attempt,
            AndroidHubLoginTransportCoordinator.Clock clock,
            AndroidHubLoginAttempt.StreamCloser closer,
            RsaRefreshSteps steps) {
        // These early returns happen before the try, so the finally block does not dispose
        // anything for them.
        if (attempt == null || clock == null || steps == null) {
            return null;
        }
        try {
            // Cancellation is re-checked between every network step, so a late cancel stops
            // further I/O and still reaches the disposal in finally.
            if (attempt.isCancelledOrExpired(clock.nowMs())) {
                return null;
            }
            final Object stream = steps.openAndRegister(attempt);
            if (stream == null) {
                return null;
            }
            if (attempt.isCancelledOrExpired(clock.nowMs())) {
                return null;
            }
            steps.sendKeyRequest(stream);
            if (attempt.isCancelledOrExpired(clock.nowMs())) {
                return null;
            }
            final AndroidHubLoginTransportCoordinator.LoginKeySnapshot key =
                    readLoginKeyFrame(steps.asByteStream(stream), attempt, clock, steps);
            // A frame that validates but fails hasUsableKey is treated like a failed fetch, and
            // null is returned.
            if (key == null || !LoginSecurityRefreshState.hasUsableKey(key.exponent, key.modulus)) {
                return null;
            }
            if (attempt.isCancelledOrExpired(clock.nowMs())) {
                return null;
            }
            return key;
        } catch (Exception e) {
            steps.onFailure(e);
            return null;
        } finally {
            // Runs on every path past the null checks, success included. The local stream from
            // openAndRegister is not closed directly here; only the attempt's owned stream is
            // disposed.
            attempt.disposeOwnedStream(closer);
        }
    }

    private static int readConfigurationByte(
            ByteStream inputStream,
            AndroidHubLoginAttempt attempt,
            AndroidHubLoginTransportCoordinator.Clock clock) throws IOException {
        final int value = readDeadlineAwareByte(inputStream, attempt, clock);
        // Maps any negative value to -1 and masks the rest to 0 to 255.
        return value < 0 ? -1 : value & 0xFF;
    }

    /**
     * Each call asks the socket for its input stream afresh. A transport error is reported when
     * the socket is closed or was never connected.
     */
    public static ByteStream fromSocketInput(final Socket socket) {
        return new ByteStream() {
            @Override
            public int available() throws IOException {
                return socket.getInputStream().available();
            }

            @Override
            public int readByte() throws IOException {
                return socket.getInputStream().read();
            }

            @Override
            public boolean hasTransportError() {
                return socket.isClosed() || !socket.isConnected();
            }

            @Override
            public String transportErrorDetail() {
                // A closed socket is reported as "closed" even if it is also disconnected.
                if (socket.isClosed()) {
                    return "closed";
                }
                return "disconnected";
            }
        };
    }

    /** Invokes {@code onFirstPoll} on the first {@link ByteStream#available()} call. */
    public static ByteStream signaling(final ByteStream delegate, final Runnable onFirstPoll) {
        // The flag is set before the callback runs, so it fires at most once per wrapper, even if
        // it throws. It runs on the polling thread, before the delegate's count is read.
        return new ByteStream() {
            private boolean signaled;

            @Override
            public int available() throws IOException {
                if (!signaled) {
                    signaled = true;
                    if (onFirstPoll != null) {
                        onFirstPoll.run();
                    }
                }
                return delegate.available();
            }

            @Override
            public int readByte() throws IOException {
                return delegate.readByte();
            }

            @Override
            public boolean hasTransportError() {
                return delegate.hasTransportError();
            }

            @Override
            public String transportErrorDetail() {
                return delegate.transportErrorDetail();
            }
        };
    }

    /** Invokes {@code onStalled} once when enough bytes were read but none remain available. */
    public static ByteStream stallSignaling(
            final ByteStream delegate,
            final int minReadsBeforeStall,
            final Runnable onStalled) {
        // reads counts every readByte call, including ones that returned -1. With
        // minReadsBeforeStall 3, the first poll after three reads that finds 0 bytes available
        // fires the callback once.
        return new ByteStream() {
            private int reads;
            private boolean stalled;

            @Override
            public int available() throws IOException {
                final int available = delegate.available();
                if (!stalled && available == 0 && reads >= minReadsBeforeStall) {
                    stalled = true;
                    if (onStalled != null) {
                        onStalled.run();
                    }
                }
                return available;
            }

            @Override
            public int readByte() throws IOException {
                final int value = delegate.readByte();
                reads++;
                return value;
            }

            @Override
            public boolean hasTransportError() {
                return delegate.hasTransportError();
            }

            @Override
            public String transportErrorDetail() {
                return delegate.transportErrorDetail();
            }
        };
    }

    /**
     * fetchLoginKey uses these in order: openAndRegister, sendKeyRequest, asByteStream, then
     * validateKeyBuffer through readLoginKeyFrame. onFailure receives any exception from them.
     */
    public interface RsaRefreshSteps {
        Object openAndRegister(AndroidHubLoginAttempt attempt) throws Exception;
        void sendKeyRequest(Object stream) throws Exception;
        ByteStream asByteStream(Object stream);
        AndroidHubLoginTransportCoordinator.LoginKeySnapshot validateKeyBuffer(byte[] response, int length) throws Exception;
        void onFailure(Exception e);
    }

}
