/*
 * Message tabs carry numeric ids, and a static array indexed by id lets lookup map an id back to
 * its tab.
 */
package org.alredor.core.enumerations;

public enum MessageTab {
	ALL(0), CHAT(1), GLOBAL(2), QUEST(3), PRIVATE(4), CLAN(5), ACCOUNT(6), SUPPORT(7);
	public static final int COUNT = 8;

	private static final MessageTab[] map;
	static {
		int max = 0;
		// The array length is the largest id plus one, so ids 0 to 7 give length 8.
		for (MessageTab t : values()) max = Math.max(t.rsID + 1, max);
		map = new MessageTab[max];
		for (MessageTab t : values()) if (t.rsID >= 0) map[t.rsID] = t;
	}
	private final int rsID;

	MessageTab(int rsID) {
		this.rsID = rsID;
	}

	public int getRsID() {
		return rsID;
	}

	public boolean isHistoryTab() {
		return this != ACCOUNT && this != SUPPORT;
	}

	public static MessageTab lookup(int rsID) {
		// Negative or too-large ids return null instead of throwing.
		if (rsID < 0 || rsID >= map.length) return null;
		return map[rsID];
	}
}
