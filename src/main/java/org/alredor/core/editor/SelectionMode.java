package org.alredor.core.editor;

/**
 * How FLOOR clicks select tiles. RECTANGLE takes two corner clicks for a floor stamp.
 */
public enum SelectionMode {
    SINGLE_TILE,
    BRUSH,
    RECTANGLE
}
