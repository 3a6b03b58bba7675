/*
 * Uploads one screenshot of the game surface with metadata about a world-editor action, at most
 * once every 2500 ms across the process. tryCapture checks the client, rate limit and session
 * token, then builds a JSON line followed by a one-frame GIF in a single byte array. It sends this
 * through the client port when one exists, or otherwise through postDirect on a background thread.
 * Upload results are ignored in both paths.
 */
package org.alredor.core.util;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.alredor.core.mudclient;

/**
 * Best-effort client-side screenshot capture uploaded with WorldEditor edits.
 */
public final class WorldEditCapture {
    /**
     * Shared by all callers; it is set before the upload starts, so a failed upload still blocks
     * captures for the next 2500 ms.
     */
    private static volatile long lastUploadMs = 0L;

    private WorldEditCapture() {
    }

    public static void tryCapture(mudclient client, String action, String type,
                                  int id, int x, int z, int plane) {
        if (client == null || client.getSurface() == null) {
            return;
        }
        long now = System.currentTimeMillis();
        // Calls inside the window return with nothing captured and nothing queued.
        if (now - lastUploadMs < 2500L) {
            return;
        }
        final String token = client.getEvidenceSessionToken();
        if (token == null || token.isEmpty()) {
            return;
        }
        // Width comes from the surface's width2 and height from the game height, so only the game
        // area is framed.
        int[] pixels = client.getSurface().pixelData;
        int width = client.getSurface().width2;
        int height = client.getGameHeight();
        if (pixels == null || width <= 0 || height <= 0) {
            return;
        }
        lastUploadMs = now;

        // The metadata is one JSON line ended by '\n'; captureId is a random UUID with its dashes
        // removed, and only backslashes and quotes in strings are escaped.
        String metadata = "{\"version\":1,\"captureId\":\""
                + UUID.randomUUID().toString().replace("-", "")
                + "\",\"action\":\"" + escape(action)
                + "\",\"type\":\"" + escape(type)
                + "\",\"id\":" + id
                + ",\"x\":" + x
                + ",\"z\":" + z
                + ",\"plane\":" + plane
                + ",\"clientTime\":" + now
                + ",\"client\":\"" + escape("2.15") + "\"}\n";
        // One frame is assembled, with the one-element int array passed as its delay entry.
        byte[] gif = EvidenceGif.assemble(
                new byte[][]{EvidenceGif.frame(pixels, width, height)},
                new int[]{100});
        byte[] metadataBytes = metadata.getBytes(StandardCharsets.UTF_8);
        ByteArrayOutputStream body = new ByteArrayOutputStream(
                metadataBytes.length + gif.length);
        // The body is the metadata bytes followed directly by the GIF bytes, with the newline as
        // the only separator.
        body.write(metadataBytes, 0, metadataBytes.length);
        body.write(gif, 0, gif.length);
        byte[] data = body.toByteArray();
        if (mudclient.clientPort != null) {
            mudclient.clientPort.postWorldEditCapture(token, data,
                    new EvidenceRecorder.Reply() {
                        @Override
                        public void done(int statusCode) {
                            // Upload result is not needed.
                        }
                    });
        } else {
            postDirect(token, data);
        }
    }

    /**
     * Posts the bytes on a daemon thread, so the call returns at once and the thread never keeps
     * the JVM alive; reply, if given, gets the HTTP status, or 0 on failure.
     */
    public static void postDirect(final String token, final byte[] data,
                                  final EvidenceRecorder.Reply reply) {
        Thread worker = new Thread(new Runnable() {
            public void run() {
                HttpURLConnection connection = null;
                int status = 0;
                try {
                    connection = (HttpURLConnection) new URL(
                            System.getProperty("alredor.web.base", "https://game.example") + "/world_editor_capture.php")
                            .openConnection();
                    // Redirects are not followed, so a 3xx status is passed to reply as it is.
                    connection.setInstanceFollowRedirects(false);
                    connection.setConnectTimeout(10000);
                    connection.setReadTimeout(30000);
                    connection.setRequestMethod("POST");
                    connection.setDoOutput(true);
                    connection.setRequestProperty("User-Agent", "AlreDor-WorldEdit/2.15");
                    connection.setRequestProperty("Authorization", "Bearer " + token);
                    connection.setRequestProperty("Content-Type",
                            "application/octet-stream");
                    // Fixed-length streaming sends the body with a known Content-Length instead of
                    // buffering it in the connection.
                    connection.setFixedLengthStreamingMode(data.length);
                    OutputStream output = connection.getOutputStream();
                    try {
                        output.write(data);
                    } finally {
                        output.close();
                    }
                    status = connection.getResponseCode();
                } catch (Exception e) {
                    status = 0;
                } catch (Error e) {
                    if (connection != null) {
                        connection.disconnect();
                    }
                    if (reply != null) {
                        reply.done(0);
                    }
                    throw e;
                }
                if (connection != null) {
                    connection.disconnect();
                }
                if (reply != null) {
                    reply.done(status);
                }
            }
        }, "WorldEdit-capture");
        worker.setDaemon(true);
        worker.start();
    }

    public static void postDirect(final String token, final byte[] data) {
        postDirect(token, data, null);
    }

    /**
     * Escapes only backslash and double quote; null becomes an empty string.
     */
    private static String escape(String s) {
        if (s == null) {
            return "";
        }
        return s.replace("\\", "\\\\").replace("\"", "\\\"");
    }
}
