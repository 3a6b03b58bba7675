/*
 * Client-wide flags read all over the client. Only DEBUG is fixed at build time; the core sets the
 * cache root at start-up and the S_* flags from the server's configuration frame.
 */
package org.alredor.core;

public final class Config {
	/** Debug build; shows extra ids in some windows. */
	public static final boolean DEBUG = false;

	/**
	 * Cache root: the landscape archives live in F_CACHE_DIR/video. Set at start-up; "." until
	 * then, because an empty root would resolve to /video.
	 */
	public static String F_CACHE_DIR = ".";

	/** True when this client runs as the landscape preview client. */
	public static boolean LANDSCAPE_PREVIEW = false;

	// Server-sent feature flags; all stay off until the server's configuration frame arrives.
	public static boolean S_WANT_CUSTOM_LANDSCAPE = false;
	public static boolean S_ITEMS_ON_DEATH_MENU = false;
	public static boolean S_SPAWN_AUCTION_NPCS = false;
	public static boolean S_WANT_QUEST_MENUS = false;
	public static boolean S_WANT_SKILL_MENUS = false;
	public static boolean S_ZOOM_VIEW_TOGGLE = false;

	private Config() {
	}

	/** This build is the Android client: touch layout, soft keyboard and "Tap" wording. */
	public static boolean isAndroid() {
		return true;
	}
}
