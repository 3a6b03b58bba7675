package org.alredor.client.entityhandling.defs;

/** One boundary type (wall, door, gate ...). */
public final class DoorDef {
	public final int id;
	private final String name;
	private final String command1;
	private final String command2;
	private final int doorType;

	/** @param doorType 0 = plain wall, 1 = door or gate that opens */
	public DoorDef(int id, String name, String command1, String command2, int doorType) {
		this.id = id;
		this.name = name;
		this.command1 = command1 == null ? "" : command1;
		this.command2 = command2 == null ? "" : command2;
		this.doorType = doorType;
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

	public int getDoorType() {
		return doorType;
	}
}
