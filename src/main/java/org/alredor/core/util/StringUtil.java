/*
 * Small text formatting shared by the item grids and player name labels.
 */
package org.alredor.core.util;

public final class StringUtil {
	private StringUtil() {
	}

	/**
	 * Short stack label with one truncated decimal: 999 gives "999", 1,250,000 gives "1.2M" and
	 * 1,000,000 gives "1M"; suffixes K, M and B.
	 */
	public static String formatCompactAmount(long amount) {
		if (amount >= 1000000000L) {
			return compact(amount, 1000000000L, "B");
		}
		if (amount >= 1000000L) {
			return compact(amount, 1000000L, "M");
		}
		if (amount >= 1000L) {
			return compact(amount, 1000L, "K");
		}
		return Long.toString(amount);
	}

	/** Display capitalisation of a player name: "john_SMITH" gives "John Smith". */
	public static String formatDisplayNameCaps(String name) {
		return PlayerDisplayName.format(name);
	}

	private static String compact(long amount, long base, String suffix) {
		long whole = amount / base;
		long tenth = (amount % base) * 10L / base;
		return tenth == 0L ? whole + suffix : whole + "." + tenth + suffix;
	}
}
