/*
 * Holds one NPC type: its id, name, description, combat stats, attackability, two command labels
 * and picture layer ids. Null description and commands become empty strings, while the name is
 * stored as given and may be null.
 */
package org.alredor.client.entityhandling.defs;

import java.util.Arrays;

/** One NPC type. */
public final class NPCDef {
	public final int id;
	/** Picture layer ids; -1 = no layer (no NPC pictures ship, so all are -1 unless the data sets them). */
	public int[] sprites;

	private final String name;
	private final String description;
	private final int att;
	private final int str;
	private final int def;
	private final int hits;
	private final boolean attackable;
	private final String command1;
	private final String command2;

	public NPCDef(int id, String name, String description, int att, int str, int def, int hits,
			boolean attackable, String command1, String command2, int[] sprites) {
		this.id = id;
		this.name = name;
		this.description = description == null ? "" : description;
		this.att = att;
		this.str = str;
		this.def = def;
		this.hits = hits;
		this.attackable = attackable;
		this.command1 = command1 == null ? "" : command1;
		this.command2 = command2 == null ? "" : command2;
		// Only a null array is replaced, with twelve -1 entries. A non-null array is stored
		// without a copy, so its length is whatever the caller passed and the caller's later
		// writes show through.
		if (sprites == null) {
			sprites = new int[12];
			Arrays.fill(sprites, -1);
		}
		this.sprites = sprites;
	}

	public String getName() {
		return name;
	}

	public String getDescription() {
		return description;
	}

	public int getAtt() {
		return att;
	}

	public int getStr() {
		return str;
	}

	public int getDef() {
		return def;
	}

	public int getHits() {
		return hits;
	}

	public boolean isAttackable() {
		return attackable;
	}

	public String getCommand1() {
		return command1;
	}

	public String getCommand2() {
		return command2;
	}
}
