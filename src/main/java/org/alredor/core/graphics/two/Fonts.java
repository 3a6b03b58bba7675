package org.alredor.core.graphics.two;

/** Characters of the game fonts. */
public final class Fonts {
	/** Characters accepted by the shared text prompt: printable ASCII and the pound sign. */
	public static final String inputFilterChars =
		"ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789"
			+ " !\"\u00a3$%^&*()-_=+[{]};:'@#~,<.>/?\\|`";

	private Fonts() {
	}
}
