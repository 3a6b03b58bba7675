/*
 * An NPC-based skill menu entry that adds an NPC id to the inherited name and requirements.
 */
package org.alredor.interfaces.misc;

class SkillMenuNPC extends SkillMenuEntry {

	private int npcID;

	public SkillMenuNPC(int npcID, String name, String requirements) {
		super(name, requirements);
		this.npcID = npcID;
	}

	public int getNpcID() {
		return npcID;
	}
}
