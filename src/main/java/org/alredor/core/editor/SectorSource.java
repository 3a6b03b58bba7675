package org.alredor.core.editor;

/**
 * Identifies the origin archive of a terrain sector.
 */
public enum SectorSource {
    /**
     * Each label is the bracketed tag shown next to a sector's origin.
     */
    AUTHENTIC("[Authentic]"),
    CUSTOM("[Custom]"),
    DEFAULT("[Default]");

    private final String label;

    SectorSource(String label) {
        this.label = label;
    }

    public String getLabel() {
        return label;
    }
}
