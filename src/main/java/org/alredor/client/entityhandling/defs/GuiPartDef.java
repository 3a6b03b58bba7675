package org.alredor.client.entityhandling.defs;

/** The definition behind one EntityHandler.GUIPARTS constant: a name and a picture. */
public final class GuiPartDef extends EntityDef {
	private final String name;

	public GuiPartDef(String name, String spritePath) {
		super(spritePath);
		this.name = name;
	}

	public String getName() {
		return name;
	}
}
