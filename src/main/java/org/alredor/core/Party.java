package org.alredor.core;

/** The player's party; its window's state is all the client keeps so far. */
public class Party {
	private final ClientWindow partyInterface = new ClientWindow();

	public ClientWindow getPartyInterface() {
		return partyInterface;
	}
}
