/*
 * Holds one scenery object type's id, name and two command labels, fixed at construction. Null
 * commands become empty strings, so getCommand1 and getCommand2 never return null; the name is
 * kept as given.
 */
package org.alredor.client.entityhandling.defs;

/** One scenery object type. */
public final class GameObjectDef {
	public final int id;
	private final String name;
	private final String command1;
	private final String command2;

	public GameObjectDef(int id, String name, String command1, String command2) {
		this.id = id;
		this.name = name;
		this.command1 = command1 == null ? "" : command1;
		this.command2 = command2 == null ? "" : command2;
	}

	public String getName() {
		return name;
	}

	public String getCommand1() {
		return command1;
	}

	public String getCommand2() {
		return command2;
	}
}
