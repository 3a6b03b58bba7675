package org.alredor.core.util;

/** Small state rules shared by every Android fast-cast entry point. */
public final class AndroidFastCastRules {
    /** Spell id of Superheat Item. */
    public static final int SUPERHEAT_ITEM_SPELL_ID = 21;

    private AndroidFastCastRules() {}

    public static boolean isInventorySpellTargeting(int activeSpellId, int[] inventoryItemTargetSpells) {
        // A negative id means no active spell.
        if (activeSpellId < 0 || inventoryItemTargetSpells == null) return false;
        for (int inventorySpell : inventoryItemTargetSpells) {
            if (inventorySpell == activeSpellId) return true;
        }
        return false;
    }

    /**
     * After an inventory cast the view returns to Magic, unless a spell is still
     * targeting or the cast was Superheat Item.
     */
    public static boolean shouldReturnToMagicAfterInventoryCast(int castSpellId, boolean targetingSpell) {
        // Superheat Item keeps the current view even when no spell is still targeting.
        return !targetingSpell && castSpellId != SUPERHEAT_ITEM_SPELL_ID;
    }
}
