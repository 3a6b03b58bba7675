/*
 * An item-based skill menu entry that adds an item id to the inherited name and requirements.
 */
package org.alredor.interfaces.misc;

class SkillMenuItem extends SkillMenuEntry {
	private int itemID;

	public SkillMenuItem(int itemId, String name, String requirements) {
		super(name, requirements);
		itemID = itemId;
	}

	public int getItemID() {
		return itemID;
	}
}
