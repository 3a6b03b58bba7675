/*
 * Describes one checklist row: a display name, a quantity of at least one, the item ids that
 * satisfy it, whether equipped and banked copies count, and a role with hint texts. Instances are
 * immutable; the static factories fix the counting flags for each role, and the with- methods
 * build modified copies.
 */
package org.alredor.interfaces.misc;

/**
 * One quest item checklist row.
 *
 * <p>Each requirement has a <b>role</b>: carry in inventory, equip, use on a
 * target, hand in, or a recommended supply.</p>
 */
public final class QuestItemRequirement {

	public static final int ROLE_CARRY = 0;
	public static final int ROLE_EQUIP = 1;
	public static final int ROLE_USE = 2;
	public static final int ROLE_HAND_IN = 3;
	public static final int ROLE_SUPPLY = 4;

	private final String displayName;
	private final int requiredQuantity;
	/**
	 * Never empty; the first entry serves as the primary id.
	 */
	private final int[] acceptedItemIds;
	private final boolean countEquipped;
	private final boolean countBank;
	private final String note;
	private final int role;
	private final String obtainHint;
	/**
	 * Holds the usage hint for use rows and the NPC hint for hand-in rows.
	 */
	private final String usageTarget;

	public QuestItemRequirement(String displayName, int requiredQuantity, int[] acceptedItemIds,
			boolean countEquipped, boolean countBank, String note, int role,
			String obtainHint, String usageTarget) {
		// Every construction path, including withNote and withQuantity, runs these checks, so a
		// row always has a name, a quantity of at least 1 and at least one item id.
		if (displayName == null || displayName.trim().length() == 0) {
			throw new IllegalArgumentException("displayName");
		}
		if (requiredQuantity < 1) {
			throw new IllegalArgumentException("requiredQuantity");
		}
		if (acceptedItemIds == null || acceptedItemIds.length == 0) {
			throw new IllegalArgumentException("acceptedItemIds");
		}
		this.displayName = displayName.trim();
		this.requiredQuantity = requiredQuantity;
		// Copied so later changes to the caller's array cannot alter the row.
		this.acceptedItemIds = acceptedItemIds.clone();
		this.countEquipped = countEquipped;
		this.countBank = countBank;
		// Null texts become empty strings, so the getters never return null.
		this.note = note == null ? "" : note.trim();
		this.role = role;
		this.obtainHint = obtainHint == null ? "" : obtainHint.trim();
		this.usageTarget = usageTarget == null ? "" : usageTarget.trim();
	}

	/**
	 * Carry role with counting flags chosen by the caller and no hints.
	 */
	public static QuestItemRequirement of(String displayName, int requiredQuantity,
			boolean countEquipped, boolean countBank, int... acceptedItemIds) {
		return new QuestItemRequirement(displayName, requiredQuantity,
				acceptedItemIds, countEquipped, countBank, "", ROLE_CARRY, "", "");
	}

	/** Carry an item in inventory. */
	public static QuestItemRequirement carry(String displayName, int quantity,
			String obtainHint, int... acceptedItemIds) {
		// Carry rows count banked copies but not equipped ones; of the factories, only equip
		// counts both.
		return new QuestItemRequirement(displayName, quantity, acceptedItemIds,
				false, true, "", ROLE_CARRY, obtainHint, "");
	}

	/** Equip the item; equipped copies count towards the requirement. */
	public static QuestItemRequirement equip(String displayName, int quantity,
			String obtainHint, int... acceptedItemIds) {
		return new QuestItemRequirement(displayName, quantity, acceptedItemIds,
				true, true, "", ROLE_EQUIP, obtainHint, "");
	}

	/** Use on an object, mob, or another inventory item. */
	public static QuestItemRequirement use(String displayName, int quantity,
			String obtainHint, String usageHint, int... acceptedItemIds) {
		return new QuestItemRequirement(displayName, quantity, acceptedItemIds,
				false, true, "", ROLE_USE, obtainHint, usageHint);
	}

	/** Hand in to a named NPC. */
	public static QuestItemRequirement handIn(String displayName, int quantity,
			String obtainHint, String npcHint, int... acceptedItemIds) {
		return new QuestItemRequirement(displayName, quantity, acceptedItemIds,
				false, true, "", ROLE_HAND_IN, obtainHint, npcHint);
	}

	/** Recommended supply. */
	public static QuestItemRequirement supply(String displayName, int quantity,
			String obtainHint, int... acceptedItemIds) {
		return new QuestItemRequirement(displayName, quantity, acceptedItemIds,
				false, true, "", ROLE_SUPPLY, obtainHint, "");
	}

	public QuestItemRequirement withNote(String note) {
		return new QuestItemRequirement(displayName, requiredQuantity, acceptedItemIds,
				countEquipped, countBank, note, role, obtainHint, usageTarget);
	}

	/**
	 * Rebuilds through the constructor, so a quantity below 1 throws IllegalArgumentException.
	 */
	public QuestItemRequirement withQuantity(int quantity) {
		return new QuestItemRequirement(displayName, quantity, acceptedItemIds,
				countEquipped, countBank, note, role, obtainHint, usageTarget);
	}

	public String getDisplayName() { return displayName; }
	public int getRequiredQuantity() { return requiredQuantity; }
	/**
	 * Returns a copy, so callers cannot change the stored ids.
	 */
	public int[] getAcceptedItemIds() { return acceptedItemIds.clone(); }
	public int getPrimaryItemId() { return acceptedItemIds[0]; }
	public boolean countsEquipped() { return countEquipped; }
	public boolean countsBank() { return countBank; }
	public String getNote() { return note; }
	public int getRole() { return role; }
	public String getObtainHint() { return obtainHint; }
	public String getUsageTarget() { return usageTarget; }
	public boolean isRecommendedSupply() { return role == ROLE_SUPPLY; }

	/**
	 * Unknown role values fall through to Carry.
	 */
	public String roleLabel() {
		switch (role) {
		case ROLE_EQUIP: return "Equip";
		case ROLE_USE: return "Use";
		case ROLE_HAND_IN: return "Hand-in";
		case ROLE_SUPPLY: return "Supply";
		case ROLE_CARRY:
		default: return "Carry";
		}
	}

	/**
	 * Linear scan over the accepted ids; any one match is enough.
	 */
	public boolean acceptsItemId(int itemId) {
		for (int i = 0; i < acceptedItemIds.length; i++) {
			if (acceptedItemIds[i] == itemId) return true;
		}
		return false;
	}
}
