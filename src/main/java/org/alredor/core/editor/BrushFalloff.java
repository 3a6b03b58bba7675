package org.alredor.core.editor;

/**
 * How a brush's strength falls off from its centre; the palette verb "falloff.x" names one.
 */
public enum BrushFalloff {
    FLAT,
    LINEAR,
    SMOOTH
}
