/*
 * Gives static cache-maintenance entry points that only write a message to standard error; neither
 * method reads its Context or touches any cache.
 */
package org.alredor.android.updater;

import android.content.Context;

public final class CacheUpdater {

	/**
	 * Public key string; no method in this class reads it.
	 */
	public static final String EXTRA_FORCE_CACHE_RECOVERY = "rsc.cache.force_recovery";

	private CacheUpdater() {
	}

	/**
	 * Module stub: the host cache API is not available, so this only logs.
	 */
	public static void markCacheStartupHealthy(Context context) {
		System.err.println("The permanent host cache API was not loaded; skipping cache health clear");
	}

	/**
	 * Module stub: refuses to wipe the cache and always returns false.
	 */
	public static boolean clearAllCacheData(Context context) {
		System.err.println("The permanent host cache API was not loaded; refusing cache wipe from module stub");
		// False tells the caller no wipe took place, so a caller must not assume the cache is now
		// empty.
		return false;
	}
}
