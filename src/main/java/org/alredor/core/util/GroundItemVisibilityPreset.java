package org.alredor.core.util;

import java.util.Locale;

import org.alredor.client.entityhandling.EntityHandler;
import org.alredor.client.entityhandling.defs.ItemDef;

/**
 * Which ground items the world shows: every item, the custom ground-item filter, or a broad
 * preset. Coins and protected loot stay visible under every preset and filter.
 */
public final class GroundItemVisibilityPreset {

	/** No preset: every item shows. */
	public static final int SHOW_ALL = 0;
	/** The custom ground-item filter decides. */
	public static final int EXACT_FILTER = 1;
	/** Broad preset: only bones show. */
	public static final int BONES_ONLY = 2;

	public static final int COINS_ID = 10;
	private static final String PROTECTED_TRIBUTE = "gobbler king's tribute";
	private static final String[] PROTECTED_RARES = {
		"party hat", "santa hat", "halloween mask", "cracker", "scythe"
	};

	private GroundItemVisibilityPreset() {
	}

	public static boolean isCoins(int itemId) {
		return itemId == COINS_ID;
	}

	/** Coins and protected loot. */
	public static boolean isAlwaysForceVisibleItem(int itemId) {
		if (isCoins(itemId)) {
			return true;
		}
		ItemDef def = EntityHandler.getItemDef(itemId);
		return def != null && def.getName() != null
			&& def.getName().toLowerCase(Locale.ENGLISH).equals(PROTECTED_TRIBUTE);
	}

	/** Party hats, santa hats, halloween masks, crackers and scythes. */
	public static boolean isProtectedRareName(String name) {
		if (name == null) {
			return false;
		}
		String lower = name.toLowerCase(Locale.ENGLISH);
		for (String rare : PROTECTED_RARES) {
			if (lower.contains(rare)) {
				return true;
			}
		}
		return false;
	}

	public static boolean isBroad(int preset) {
		return preset >= BONES_ONLY;
	}

	public static String broadPresetLabel(int preset) {
		switch (preset) {
			case BONES_ONLY:
				return "Bones only";
			case EXACT_FILTER:
				return "Custom filter";
			default:
				return "Show all";
		}
	}
}
