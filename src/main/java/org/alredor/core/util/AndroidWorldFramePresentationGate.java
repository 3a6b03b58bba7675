package org.alredor.core.util;

/**
 * Pairs a presented frame with the world frame that produced it. The game thread stamps a tag
 * when it hands pixels to the view; the view reports the tag back once those pixels are on
 * screen. Frames that show no world carry the shared non-world tag; the world itself is not
 * drawn by this client, so every frame is a non-world frame.
 */
public final class AndroidWorldFramePresentationGate {
    private AndroidWorldFramePresentationGate() {
    }

    public static final class Tag {
        private static final Tag NON_WORLD = new Tag();

        private Tag() {
        }

        public static Tag nonWorld() {
            return NON_WORLD;
        }
    }
}
