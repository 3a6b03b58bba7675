package org.alredor.interfaces.misc;

/**
 * One row of a skill guide: what the skill unlocks and the requirement text for it.
 */
class SkillMenuEntry {
	private String name;
	private String requirements;

	public SkillMenuEntry(String name, String requirements) {
		this.name = name;
		this.requirements = requirements;
	}

	public String getName() {
		return name;
	}

	public String getRequirements() {
		return requirements;
	}
}
