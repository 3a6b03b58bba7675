package org.alredor.client.entityhandling.defs;

/** One floor overlay type. */
public final class TileDef {
	public final int id;
	private final String name;
	private final int colour;
	private final int objectType;

	/** @param objectType 0 = walkable, otherwise blocking */
	public TileDef(int id, String name, int colour, int objectType) {
		this.id = id;
		this.name = name;
		this.colour = colour;
		this.objectType = objectType;
	}

	public String getName() {
		return name;
	}

	/** Map colour, 0xRRGGBB. */
	public int getColour() {
		return colour;
	}

	public int getObjectType() {
		return objectType;
	}
}
