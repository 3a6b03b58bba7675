package org.alredor.core.editor;

/**
 * Brush footprint shapes. A circle keeps the tiles within radius + 0.5 of the centre.
 */
public enum BrushShape {
    SQUARE,
    CIRCLE
}
