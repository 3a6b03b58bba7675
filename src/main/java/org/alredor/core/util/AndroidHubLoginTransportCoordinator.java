/*
 * Runs one hub login attempt through its transport stages and ends by publishing one result to a
 * shared slot, unless cleanup after an error itself throws. run re-checks cancellation and the
 * deadline at four points: before settling, after settling, after the optional RSA key refresh,
 * and after reading the response. At each point it publishes an early result and stops. All I/O,
 * timing and logging go through the injected Dependencies, and that reference is the coordinator's
 * only state. On success the attempt's stream is detached and handed to the result's consumer.
 * publish closes the stream of any result the slot displaces.
 */
package org.alredor.core.util;

import java.io.IOException;
import java.math.BigInteger;
import java.net.ConnectException;
import java.net.NoRouteToHostException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

/** Shared Android hub login transport policy. */
public final class AndroidHubLoginTransportCoordinator {

    /**
     * Millisecond time source; every cancellation and deadline check in run reads it afresh.
     */
    public interface Clock {
        long nowMs();
    }

    /**
     * Key pair produced by a refresh, carried into the result as its next exponent and modulus.
     */
    public static final class LoginKeySnapshot {
        public final BigInteger exponent;
        public final BigInteger modulus;

        public LoginKeySnapshot(BigInteger exponent, BigInteger modulus) {
            this.exponent = exponent;
            this.modulus = modulus;
        }
    }

    /**
     * run calls these in a fixed order: settleNetwork, the default key and optional refresh,
     * openLoginStream, writeLoginPacket, markLoginSent, then readLoginResponse.
     */
    public interface Dependencies {
        Clock clock();
        AndroidHubLoginAttempt.PublishSlot slot();
        AndroidHubLoginAttempt.StreamCloser closer();
        BigInteger defaultRsaExponent();
        BigInteger defaultRsaModulus();
        boolean requiresRsaRefresh(BigInteger exponent, BigInteger modulus);
        LoginKeySnapshot fetchLoginKey(AndroidHubLoginAttempt attempt);
        Object openLoginStream(AndroidHubLoginAttempt attempt) throws Exception;
        void writeLoginPacket(Object stream, AndroidHubLoginAttempt attempt, BigInteger exponent, BigInteger modulus) throws Exception;
        void markLoginSent(AndroidHubLoginAttempt attempt);
        int readLoginResponse(Object stream, AndroidHubLoginAttempt attempt) throws Exception;
        void settleNetwork(AndroidHubLoginAttempt attempt);
        void logTransportFailure(Throwable error);
        void logTransportFatal(Throwable error);
        String describeFailure(Throwable error);
    }

    private final Dependencies deps;

    public AndroidHubLoginTransportCoordinator(Dependencies deps) {
        // Rejected here so run can use deps without null checks.
        if (deps == null) {
            throw new IllegalArgumentException("deps");
        }
        this.deps = deps;
    }

    public void run(AndroidHubLoginAttempt attempt) {
        // A null attempt returns without publishing anything.
        if (attempt == null) {
            return;
        }
        // Declared outside the try so the catch handlers can still close it if disposing the
        // attempt's owned stream fails.
        Object stream = null;
        // Kept outside the try so failure results published after a successful refresh still carry
        // the refreshed key.
        LoginKeySnapshot refreshed = null;
        try {
            long now = deps.clock().nowMs();
            if (attempt.isCancelledOrExpired(now)) {
                // Expiry wins over cancellation: an expired attempt gets 5 and "deadline", a
                // cancelled one 4 and "cancelled".
                int status = attempt.isExpired(now) ? 5 : 4;
                publish(result(attempt, status, -1,
                        attempt.isExpired(now) ? "deadline" : "cancelled",
                        null, null));
                return;
            }
            // Settling may take time, so the clock is read again before the next check.
            deps.settleNetwork(attempt);
            now = deps.clock().nowMs();
            if (attempt.isCancelledOrExpired(now)) {
                publish(result(attempt,
                        attempt.isExpired(now) ? 5 : 4,
                        -1, "after-settle", null, null));
                return;
            }
            BigInteger exponent = deps.defaultRsaExponent();
            BigInteger modulus = deps.defaultRsaModulus();
            // Without a refresh the defaults are used and refreshed stays null, so the result
            // carries no next key.
            if (deps.requiresRsaRefresh(exponent, modulus)) {
                refreshed = deps.fetchLoginKey(attempt);
                // A failed fetch falls back to the default pair only if hasUsableKey accepts it;
                // otherwise status 2 is published and nothing is opened.
                if (refreshed == null) {
                    if (!LoginSecurityRefreshState.hasUsableKey(exponent, modulus)) {
                        publish(result(attempt, 2,
                                -1, "rsa-refresh-failed", null, null));
                        return;
                    }
                    AlreDorClientLogger.warn("Android hub RSA refresh failed; reusing in-process login key op="
                            + attempt.operationId());
                    // Wrapping the fallback pair makes the result report the defaults as its next
                    // key instead of null.
                    refreshed = new LoginKeySnapshot(exponent, modulus);
                }
                exponent = refreshed.exponent;
                modulus = refreshed.modulus;
            }
            now = deps.clock().nowMs();
            if (attempt.isCancelledOrExpired(now)) {
                publish(result(attempt,
                        attempt.isExpired(now) ? 5 : 4,
                        -1, "after-rsa", null, refreshed));
                return;
            }

            // A null stream publishes 4 if the attempt was cancelled meanwhile, else 3. Only
            // cancellation is checked here, not expiry.
            stream = deps.openLoginStream(attempt);
            if (stream == null) {
                publish(result(attempt,
                        attempt.isCancelled() ? 4 : 3,
                        -1, "connect-failed-or-cancelled", null, refreshed));
                return;
            }

            // Any exception from writing, marking or reading lands in the catch below and
            // publishes status 3.
            deps.writeLoginPacket(stream, attempt, exponent, modulus);
            deps.markLoginSent(attempt);
            int response = deps.readLoginResponse(stream, attempt);
            now = deps.clock().nowMs();
            // A response that arrives after cancellation or expiry is discarded rather than
            // published with status 1.
            if (attempt.isCancelledOrExpired(now)) {
                attempt.disposeOwnedStream(deps.closer());
                // The attempt has already disposed the stream it owned.
                stream = null;
                publish(result(attempt,
                        attempt.isExpired(now) ? 5 : 4,
                        -1, "after-read", null, refreshed));
                return;
            }

            // The published stream is whatever detachOwnedStream returns, not the local opened
            // above, so the consumer of the result takes it over from the attempt.
            stream = attempt.detachOwnedStream();
            publish(result(attempt, 1,
                    response, "", stream, refreshed));
        } catch (Exception e) {
            try {
                deps.logTransportFailure(e);
                attempt.disposeOwnedStream(deps.closer());
            } catch (Throwable cleanupError) {
                if (stream != null) {
                    try {
                        deps.closer().close(stream);
                    } catch (Throwable ignored) {
                    }
                }
                throw cleanupError;
            }
            publish(result(attempt, 3,
                    -1, deps.describeFailure(e), null, refreshed));
        } catch (Throwable t) {
            try {
                deps.logTransportFatal(t);
                attempt.disposeOwnedStream(deps.closer());
            } catch (Throwable cleanupError) {
                if (stream != null) {
                    try {
                        deps.closer().close(stream);
                    } catch (Throwable ignored) {
                    }
                }
                throw cleanupError;
            }
            publish(result(attempt, 3,
                    -1, "Unable to log in. Please try again.", null, refreshed));
        }
    }

    public void publish(AndroidHubLoginAttempt.Result result) {
        // The slot returns the result it replaced, if any. No consumer will read that result, so
        // its stream is closed here, and close errors are ignored so publishing itself does not
        // fail.
        AndroidHubLoginAttempt.Result dropped = deps.slot().publish(result);
        if (dropped != null && dropped.loginStream != null) {
            try {
                deps.closer().close(dropped.loginStream);
            } catch (Throwable ignored) {
            }
        }
    }

    /**
     * Flattens the snapshot into separate exponent and modulus fields; a null snapshot gives null
     * for both.
     */
    public static AndroidHubLoginAttempt.Result result(
            AndroidHubLoginAttempt attempt,
            int status,
            int response,
            String detail,
            Object stream,
            LoginKeySnapshot nextKey) {
        return new AndroidHubLoginAttempt.Result(
                attempt,
                status,
                response,
                detail,
                stream,
                nextKey == null ? null : nextKey.exponent,
                nextKey == null ? null : nextKey.modulus);
    }

    /**
     * Walks the cause chain from the outermost error inward, and the first match wins. A
     * RuntimeException wrapping a ConnectException yields the offline message. A plain IOException
     * wrapping a SocketTimeoutException matches the generic IOException branch first. The specific
     * socket types are tested before IOException because they are its subclasses.
     */
    public static String describeTransportFailureMessage(Throwable error) {
        Throwable cursor = error;
        while (cursor != null) {
            if (cursor instanceof SocketTimeoutException) {
                return "Server did not respond \u2014 press Retry, then Login";
            }
            if (cursor instanceof ConnectException) {
                return "Server appears offline \u2014 press Retry when World is Online";
            }
            if (cursor instanceof UnknownHostException || cursor instanceof NoRouteToHostException) {
                return "Check internet settings \u2014 press Retry, then Login";
            }
            if (cursor instanceof IOException) {
                return "Check connection \u2014 press Retry, then Login";
            }
            cursor = cursor.getCause();
        }
        // Reached when no I/O exception is found in the chain, including a null error.
        return "Connection interrupted. Try again.";
    }
}
