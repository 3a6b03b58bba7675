package org.alredor.client.entityhandling.defs;

import org.alredor.client.entityhandling.EntityHandler;
import org.alredor.client.model.Sprite;

/**
 * A definition that has a picture: items and GUI parts. The picture is a PNG on the class path,
 * decoded the first time it is asked for; null when it cannot be decoded.
 */
public abstract class EntityDef {
	private final String spritePath;
	private Sprite sprite;
	private boolean spriteResolved;

	protected EntityDef(String spritePath) {
		this.spritePath = spritePath;
	}

	/** Class-path location of the picture, e.g. "res/items/coins.png"; may be null. */
	public String getSpritePath() {
		return spritePath;
	}

	public synchronized Sprite getSprite() {
		if (!spriteResolved) {
			sprite = createSprite();
			spriteResolved = true;
		}
		return sprite;
	}

	/** Builds the picture once; the default decodes {@link #getSpritePath()}. */
	protected Sprite createSprite() {
		return spritePath == null ? null : EntityHandler.loadSprite(spritePath);
	}
}
