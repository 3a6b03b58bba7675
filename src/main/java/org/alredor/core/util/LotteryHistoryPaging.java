/*
 * Works out how many pages a history total spans, keeps a requested page in range, and checks
 * paging metadata against the same rules.
 */
package org.alredor.core.util;

/** Page geometry for the lottery history listing. */
public final class LotteryHistoryPaging {
	public static final int PAGE_SIZE = 8;
	public static final int MAX_TOTAL = 100000;

	private LotteryHistoryPaging() {
	}

	public static int pageCount(int total) {
		if (total <= 0) return 1;
		// Ceiling division: 17 entries give 16 / 8 + 1 = 3 pages, and an empty history still has
		// one page.
		return ((total - 1) / PAGE_SIZE) + 1;
	}

	public static int clampPage(int requestedPage, int total) {
		return Math.max(0, Math.min(pageCount(total) - 1, requestedPage));
	}

	public static int expectedRows(int requestedPage, int total) {
		if (total <= 0) return 0;
		int page = clampPage(requestedPage, total);
		// The last page holds the remainder: page 2 of 17 entries expects min(8, 17 - 16) = 1 row.
		return Math.min(PAGE_SIZE, total - page * PAGE_SIZE);
	}

	public static boolean validMetadata(int page, int pageCount, int total, int rowCount) {
		return total >= 0 && total <= MAX_TOTAL
			&& rowCount == PAGE_SIZE
			&& pageCount == pageCount(total)
			&& page >= 0 && page < pageCount;
	}
}
