/*
 * Sends HTTPS GET and JSON POST requests for client features, either blocking on the caller's
 * thread or on a new daemon thread that hands the result to a callback. The async entry points
 * only check their input and start a worker that calls the matching blocking method, so both paths
 * share one request routine. Each blocking call first runs ensureHttpsDefaults, then turns every
 * outcome into a string: the server body when one arrives, or a JSON envelope with ok false built
 * from the status code or the caught exception. The only shared state is the once-only HTTPS setup
 * flag.
 */
package org.alredor.core.support;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import javax.net.ssl.SSLException;

import org.alredor.core.multiclient.ClientPort;

/**
 * Shared URL transport for client-side APIs.
 *
 * <p>The async methods hand every request off to a background daemon thread before any TCP
 * connect or TLS handshake and report the body through the callback. The blocking methods run
 * on the calling thread and must not be called from the game loop.
 *
 * <p>TLS uses the JVM default {@link javax.net.ssl.SSLContext}.
 */
public final class ClientHttpTransport {

    private ClientHttpTransport() {
    }

    /**
     * Read without the lock on the fast path; volatile makes a true value written inside the lock
     * visible to every later caller.
     */
    private static volatile boolean httpsDefaultsConfigured;
    private static final Object HTTPS_DEFAULTS_LOCK = new Object();

    /**
     * Idempotent, thread-safe HTTPS default configuration. Sets TLSv1.2 as the protocol
     * system properties when they are not already configured.
     */
    public static void ensureHttpsDefaults() {
        if (httpsDefaultsConfigured) {
            return;
        }
        // The second check under the lock stops two first callers from both running the setup,
        // while the outer check keeps every later call lock-free.
        synchronized (HTTPS_DEFAULTS_LOCK) {
            if (httpsDefaultsConfigured) return;
            try {
                // A property that already holds a non-blank value is left as it is, so only unset
                // or whitespace-only values become TLSv1.2.
                if (System.getProperty("https.protocols") == null
                        || System.getProperty("https.protocols").trim().length() == 0) {
                    System.setProperty("https.protocols", "TLSv1.2");
                }
                if (System.getProperty("jdk.tls.client.protocols") == null
                        || System.getProperty("jdk.tls.client.protocols").trim().length() == 0) {
                    System.setProperty("jdk.tls.client.protocols", "TLSv1.2");
                }
            } catch (Throwable ignore) {
            }
            // Set even when the property writes threw, so the setup is attempted once per JVM and
            // never retried.
            httpsDefaultsConfigured = true;
        }
    }

    // --- Async callable API -----------------------------------------------------------------

    /** Fire-and-callback GET — returns immediately, posts the body to {@code callback.done}. */
    public static void getAuth(final String url, final String bearer,
                               final ClientPort.HttpTextCallback callback) {
        // With no callback there is nowhere to report, so no request is sent and no thread starts.
        if (callback == null) return;
        // An empty URL is reported by calling the callback at once on the calling thread, not on a
        // worker.
        if (url == null || url.length() == 0) {
            callback.done(null);
            return;
        }
        // A null token becomes empty, which the blocking method treats as no Authorization header.
        final String tok = bearer == null ? "" : bearer;
        Thread worker = new Thread(new Runnable() {
            public void run() {
                callback.done(getAuthBlocking(url, tok));
            }
        }, "ClientHttp-GET");
        // As a daemon, a pending request never keeps the JVM alive at exit; the callback then runs
        // on this worker thread, not the caller's.
        worker.setDaemon(true);
        worker.start();
    }

    /** Fire-and-callback POST — returns immediately, posts the body to {@code callback.done}. */
    public static void postJsonAuth(final String url, final String bearer, final String jsonBody,
                                    final ClientPort.HttpTextCallback callback) {
        if (callback == null) return;
        if (url == null || url.length() == 0) {
            callback.done(null);
            return;
        }
        final String tok = bearer == null ? "" : bearer;
        // A null body becomes an empty JSON object, so the blocking POST always has bytes to
        // encode.
        final String body = jsonBody == null ? "{}" : jsonBody;
        Thread worker = new Thread(new Runnable() {
            public void run() {
                callback.done(postJsonAuthBlocking(url, tok, body));
            }
        }, "ClientHttp-POST");
        worker.setDaemon(true);
        worker.start();
    }

    // --- Blocking primitives ----------------------------------------------------------------

    /**
     * Sync HTTPS GET. Timeouts, {@link SSLException} and other failures are returned as a
     * JSON error envelope instead of being propagated.
     */
    public static String getAuthBlocking(String apiUrl, String bearer) {
        // Declared outside the try so the finally block can disconnect whatever was opened, even
        // after a failure.
        HttpURLConnection hc = null;
        try {
            ensureHttpsDefaults();
            URL url = new URL(apiUrl);
            hc = (HttpURLConnection) url.openConnection();
            // Redirects are not followed: a 3xx reply takes the non-2xx branch, and if it has no
            // readable body it becomes an envelope such as http_302.
            hc.setInstanceFollowRedirects(false);
            hc.setConnectTimeout(8000);
            hc.setReadTimeout(12000);
            hc.setRequestMethod("GET");
            hc.setUseCaches(false);
            hc.setRequestProperty("Accept", "application/json");
            if (bearer != null && bearer.length() > 0) {
                hc.setRequestProperty("Authorization", "Bearer " + bearer);
            }
            hc.setRequestProperty("User-Agent", "AlreDor-ClientHttp/2.15");
            int code = hc.getResponseCode();
            // Non-2xx replies are read from the error stream, so the server's own JSON error body
            // reaches the caller instead of an exception.
            InputStream in = (code >= 200 && code < 300)
                    ? hc.getInputStream()
                    : hc.getErrorStream();
            if (in == null) return httpStatusEnvelope(code);
            try {
                // Bodies are capped at 262144 bytes; readUtf8 shows where the limit cuts.
                String body = readUtf8(in, 262144);
                // An empty body still yields a JSON envelope, so callers always get a non-empty
                // string and never null.
                if (body == null || body.length() == 0) return httpStatusEnvelope(code);
                return body;
            } finally {
                in.close();
            }
        } catch (SocketTimeoutException ste) {
            return "{\"ok\":false,\"error\":\"timeout\",\"message\":\"Request timed out.\"}";
        } catch (SSLException sslEx) {
            return "{\"ok\":false,\"error\":\"transport\",\"message\":\"Secure connection failed.\"}";
        } catch (Throwable t) {
            return "{\"ok\":false,\"error\":\"network\",\"message\":\"Network unavailable.\"}";
        } finally {
            if (hc != null) {
                try {
                    hc.disconnect();
                } catch (Throwable ignoredDisconnect) {
                }
            }
        }
    }

    /**
     * Sync HTTPS POST JSON. Failures are returned as a JSON error envelope like
     * {@link #getAuthBlocking}.
     */
    public static String postJsonAuthBlocking(String apiUrl, String bearer, String jsonBody) {
        HttpURLConnection hc = null;
        try {
            ensureHttpsDefaults();
            // Encoded before any connection opens; a null jsonBody throws here and is reported
            // through the catch-all as the network envelope.
            byte[] payload = jsonBody.getBytes(StandardCharsets.UTF_8);
            URL url = new URL(apiUrl);
            hc = (HttpURLConnection) url.openConnection();
            hc.setInstanceFollowRedirects(false);
            hc.setConnectTimeout(8000);
            // Reads wait up to 15 s here, against 12 s for GET.
            hc.setReadTimeout(15000);
            hc.setRequestMethod("POST");
            hc.setDoOutput(true);
            hc.setUseCaches(false);
            hc.setRequestProperty("Accept", "application/json");
            hc.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            if (bearer != null && bearer.length() > 0) {
                hc.setRequestProperty("Authorization", "Bearer " + bearer);
            }
            hc.setRequestProperty("User-Agent", "AlreDor-ClientHttp/2.15");
            // The length is the UTF-8 byte count, not the character count; a body with one
            // two-byte character is one longer than its string length.
            hc.setRequestProperty("Content-Length", String.valueOf(payload.length));
            // The body must be fully written and closed before getResponseCode, which sends the
            // request and waits for the reply.
            OutputStream os = hc.getOutputStream();
            try {
                os.write(payload);
            } finally {
                os.close();
            }
            int code = hc.getResponseCode();
            InputStream in = (code >= 200 && code < 300)
                    ? hc.getInputStream()
                    : hc.getErrorStream();
            if (in == null) return httpStatusEnvelope(code);
            try {
                String body = readUtf8(in, 262144);
                if (body == null || body.length() == 0) return httpStatusEnvelope(code);
                return body;
            } finally {
                in.close();
            }
        } catch (SocketTimeoutException ste) {
            return "{\"ok\":false,\"error\":\"timeout\",\"message\":\"Request timed out.\"}";
        } catch (SSLException sslEx) {
            return "{\"ok\":false,\"error\":\"transport\",\"message\":\"Secure connection failed.\"}";
        } catch (Throwable t) {
            return "{\"ok\":false,\"error\":\"network\",\"message\":\"Network unavailable.\"}";
        } finally {
            if (hc != null) {
                try {
                    hc.disconnect();
                } catch (Throwable ignoredDisconnect) {
                }
            }
        }
    }

    /**
     * Turns a status that has no usable body into an envelope. The checks run in order, so 401,
     * 403 and 404 are matched before the ranges: 503 gives server_error, 418 gives http_418, and 0
     * or -1 (no valid status line) gives network.
     */
    private static String httpStatusEnvelope(int code) {
        if (code == 401 || code == 403) {
            return "{\"ok\":false,\"error\":\"unauthorized\",\"message\":\"Owner authentication required.\"}";
        }
        if (code == 404) {
            return "{\"ok\":false,\"error\":\"not_found\",\"message\":\"No staff / account matched that exact name.\"}";
        }
        if (code >= 500) {
            return "{\"ok\":false,\"error\":\"server_error\",\"message\":\"Staff access API error (" + code + ").\"}";
        }
        if (code <= 0) {
            return "{\"ok\":false,\"error\":\"network\",\"message\":\"Network unavailable.\"}";
        }
        return "{\"ok\":false,\"error\":\"http_" + code + "\",\"message\":\"Staff access request failed (" + code + ").\"}";
    }

    /** Reads the stream as UTF-8, stopping before the total would exceed {@code cap} bytes. */
    private static String readUtf8(InputStream in, int cap) throws Exception {
        // Bytes are collected first and decoded once, so multi-byte characters split across reads
        // come out whole.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int total = 0;
        int n;
        // A read that pushes the total past cap is dropped whole, so at most cap bytes are kept.
        // With 4096-byte reads and cap 262144, the 64th read reaches exactly the cap and the 65th
        // ends the loop.
        while ((n = in.read(buf)) >= 0) {
            total += n;
            if (total > cap) {
                break;
            }
            out.write(buf, 0, n);
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }
}
