package org.alredor.core;

/** The player's clan; its window's state is all the client keeps so far. */
public class Clan {
	private final ClientWindow clanInterface = new ClientWindow();

	public ClientWindow getClanInterface() {
		return clanInterface;
	}
}
