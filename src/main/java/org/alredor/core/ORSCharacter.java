/*
 * A player as the client knows it: names and the staff group the server sent. Group ids: 0 owner,
 * 1 admin, 2 super mod, 3 moderator, 5 developer, 7 event mod, 8 player mod, 9 tester, 10 user.
 */
package org.alredor.core;

public class ORSCharacter {
	private static final int GROUP_OWNER = 0;
	private static final int GROUP_ADMIN = 1;
	private static final int GROUP_SUPER_MOD = 2;
	private static final int GROUP_MOD = 3;
	private static final int GROUP_DEV = 5;
	private static final int GROUP_EVENT = 7;
	private static final int GROUP_USER = 10;

	public String accountName;
	/** May be null; callers then fall back to accountName. */
	public String displayName;
	public int groupID = GROUP_USER;

	// Each flag is its own group, so callers can combine them: isDev() without isMod(), isAdmin()
	// or isOwner() means a developer only.
	public boolean isOwner() {
		return groupID == GROUP_OWNER;
	}

	public boolean isAdmin() {
		return groupID == GROUP_ADMIN;
	}

	public boolean isSuperMod() {
		return groupID == GROUP_SUPER_MOD;
	}

	public boolean isMod() {
		return groupID == GROUP_MOD;
	}

	public boolean isDev() {
		return groupID == GROUP_DEV;
	}

	/**
	 * Every staff group, event mod included; player mods and testers are not staff. isStaff()
	 * with none of the other flags reads as "Event Mod".
	 */
	public boolean isStaff() {
		return groupID == GROUP_OWNER || groupID == GROUP_ADMIN || groupID == GROUP_SUPER_MOD
			|| groupID == GROUP_MOD || groupID == GROUP_DEV || groupID == GROUP_EVENT;
	}
}
