/*
 * NPC groupings, each paired with the heading text that getTitle returns.
 */
package org.alredor.core.editor;

public enum NpcCategory {
    ALL("All NPCs"),
    CHARACTERS("Characters (Non-Combat)"),
    MONSTERS("Monsters (Combat Bestiary)");

    private final String title;

    NpcCategory(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }
}
