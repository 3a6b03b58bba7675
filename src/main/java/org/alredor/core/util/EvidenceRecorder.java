package org.alredor.core.util;

/**
 * Upload results for captured evidence images.
 */
public final class EvidenceRecorder {
    private EvidenceRecorder() {
    }

    /** Receives the HTTP status of an upload, or a value below 0 when it could not be sent. */
    public interface Reply {
        void done(int status);
    }
}
