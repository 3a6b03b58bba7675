/*
 * Lays out NPC dialogue options as an immutable snapshot. create picks phone or desktop row
 * metrics and can first try a one-page layout. Otherwise it splits the options into one or two
 * columns and as many pages as the height requires. The fields fix the box, the visible option
 * range and the row geometry. rowX, rowY and containsRow map absolute option indices onto that
 * grid, filling each column top to bottom before moving to the next.
 */
package org.alredor.core.util;

/** Geometry for the NPC dialogue option list, its columns and pages. */
public final class NpcDialogueLayout {
	public static final int MARGIN = 8;
	public static final int HEADER_HEIGHT = 31;
	public static final int ROW_HEIGHT = 20;
	public static final int ROW_SPACING = 22;
	public static final int COLUMN_GAP = 6;
	public static final int FOOTER_HEIGHT = 27;
	public static final int ROW_INSET = MARGIN;
	public static final int ANDROID_ROW_HEIGHT = 28;
	public static final int ANDROID_ROW_SPACING = ANDROID_ROW_HEIGHT + 4;
	public static final int ANDROID_FOOTER_HEIGHT = 32;
	public static final int MIN_ANDROID_ROW_HEIGHT = 20;
	public static final int MIN_ANDROID_ROW_SPACING = MIN_ANDROID_ROW_HEIGHT + 4;
	public static final int MIN_DESKTOP_ROW_HEIGHT = 16;
	public static final int MIN_DESKTOP_ROW_SPACING = MIN_DESKTOP_ROW_HEIGHT + 1;

	public final int columns;
	public final int rowsPerColumn;
	public final int pageCapacity;
	public final int pageCount;
	public final int page;
	public final int firstOption;
	public final int lastOptionExclusive;
	public final int dialogX;
	public final int dialogY;
	public final int dialogWidth;
	public final int dialogHeight;
	public final int rowWidth;
	public final int rowStartY;
	public final int footerTop;
	public final int rowHeight;
	public final int rowSpacing;
	public final int footerHeight;

	private NpcDialogueLayout(int columns, int rowsPerColumn, int pageCapacity, int pageCount,
		int page, int firstOption, int lastOptionExclusive, int dialogX, int dialogY,
		int dialogWidth, int dialogHeight, int rowWidth, int rowStartY, int footerTop,
		int rowHeight, int rowSpacing, int footerHeight) {
		this.columns = columns;
		this.rowsPerColumn = rowsPerColumn;
		this.pageCapacity = pageCapacity;
		this.pageCount = pageCount;
		this.page = page;
		this.firstOption = firstOption;
		this.lastOptionExclusive = lastOptionExclusive;
		this.dialogX = dialogX;
		this.dialogY = dialogY;
		this.dialogWidth = dialogWidth;
		this.dialogHeight = dialogHeight;
		this.rowWidth = rowWidth;
		this.rowStartY = rowStartY;
		this.footerTop = footerTop;
		this.rowHeight = rowHeight;
		this.rowSpacing = rowSpacing;
		this.footerHeight = footerHeight;
	}

	public static NpcDialogueLayout create(int viewportWidth, int viewportHeight,
		int optionCount, int requestedPage) {
		return create(viewportWidth, viewportHeight, optionCount, requestedPage, false);
	}

	public static NpcDialogueLayout create(int viewportWidth, int viewportHeight,
		int optionCount, int requestedPage, boolean phoneRowMetrics) {
		return create(viewportWidth, viewportHeight, optionCount, requestedPage,
			phoneRowMetrics, false);
	}

	/**
	 * @param collapseSinglePage when true, tries to fit all options on a single
	 *        page by shrinking rows down to the minimum sizes and using more
	 *        columns; falls back to the paged layout when they do not fit.
	 */
	public static NpcDialogueLayout create(int viewportWidth, int viewportHeight,
		int optionCount, int requestedPage, boolean phoneRowMetrics,
		boolean collapseSinglePage) {
		final int rowHeight = phoneRowMetrics ? ANDROID_ROW_HEIGHT : ROW_HEIGHT;
		final int rowSpacing = phoneRowMetrics ? ANDROID_ROW_SPACING : ROW_SPACING;
		final int footerHeight = phoneRowMetrics ? ANDROID_FOOTER_HEIGHT : FOOTER_HEIGHT;
		final int minRowHeight = phoneRowMetrics ? MIN_ANDROID_ROW_HEIGHT : MIN_DESKTOP_ROW_HEIGHT;
		final int minRowSpacing = phoneRowMetrics ? MIN_ANDROID_ROW_SPACING : MIN_DESKTOP_ROW_SPACING;
		// Clamped so zero or negative viewport sizes and option counts still give positive sizes
		// rather than negative ones.
		final int width = Math.max(1, viewportWidth);
		final int height = Math.max(1, viewportHeight);
		final int options = Math.max(0, optionCount);
		final int maximumHeight = Math.max(1, height - (MARGIN * 2));
		// Vertical space outside the rows is the footer plus 38 pixels. The rows themselves start
		// 34 pixels below the top of the box.
		final int reservedHeight = footerHeight + 38;
		final int maximumWidth = Math.max(1, width - MARGIN * 2);
		if (collapseSinglePage && options > 0) {
			// Fit every option on one page when possible before falling back to paging.
			NpcDialogueLayout singlePage = trySinglePageLayout(width, height, options,
				maximumHeight, reservedHeight, maximumWidth, footerHeight,
				rowHeight, rowSpacing, minRowHeight, minRowSpacing);
			if (singlePage != null) return singlePage;
		}
		// More than ten options switch to two columns, with a 488-pixel width cap instead of 340.
		final int requestedColumns = options > 10 ? 2 : 1;
		final int maximumByViewport = requestedColumns == 2 ? 488 : 340;
		final int dialogWidth = Math.min(maximumByViewport, maximumWidth);
		final int rowWidth = Math.max(1, (dialogWidth - MARGIN * 2
			- (requestedColumns - 1) * COLUMN_GAP) / requestedColumns);
		// Desktop example, 512x346 viewport with 15 options: maximum height 330 and reserved 65,
		// so 265 / 22 = 12 rows fit. Two columns need only 8 rows, giving one page of 16, width
		// 488, row width 233 and height 241.
		final int availableRowsPerColumn = Math.max(1,
			(maximumHeight - reservedHeight) / rowSpacing);
		final int rowsPerColumn = Math.min(
			Math.max(1, (options + requestedColumns - 1) / requestedColumns),
			availableRowsPerColumn);
		final int pageCapacity = Math.max(1, rowsPerColumn * requestedColumns);
		// Ceiling division. With a 200-pixel-high viewport only 119 / 22 = 5 rows fit, so 15
		// options use pages of 10, and page 1 shows options 10 to 14.
		final int pageCount = Math.max(1, (options + pageCapacity - 1) / pageCapacity);
		// Out-of-range page requests are clamped to the first or last page rather than rejected.
		final int page = Math.max(0, Math.min(requestedPage, pageCount - 1));
		final int firstOption = page * pageCapacity;
		final int lastOptionExclusive = Math.min(options, firstOption + pageCapacity);
		final int dialogHeight = Math.min(maximumHeight,
			reservedHeight + rowsPerColumn * rowSpacing);
		final int dialogX = Math.max(0, (width - dialogWidth) / 2);
		// Centres the box, and the max with 0 keeps it from starting off-screen.
		final int dialogY = Math.max(0, (height - dialogHeight) / 2);
		return new NpcDialogueLayout(requestedColumns, rowsPerColumn, pageCapacity, pageCount,
			page, firstOption, lastOptionExclusive, dialogX, dialogY, dialogWidth, dialogHeight,
			rowWidth, dialogY + 34, dialogY + dialogHeight - footerHeight,
			rowHeight, rowSpacing, footerHeight);
	}

	private static NpcDialogueLayout trySinglePageLayout(int viewportWidth, int viewportHeight,
		int options, int maximumHeight, int reservedHeight, int maximumWidth,
		int footerHeight, int preferredRowHeight, int preferredRowSpacing,
		int minimumRowHeight, int minimumRowSpacing) {
		// Column counts to try, in order; the first one whose rows fit wins.
		final int[] candidateColumns;
		// Up to ten options try one column first; more than ten try two columns, then three.
		if (options <= 10) {
			candidateColumns = new int[] {1, 2};
		} else if (options <= 20) {
			candidateColumns = new int[] {2, 3};
		} else {
			candidateColumns = new int[] {2, 3};
		}
		for (int columns : candidateColumns) {
			final int rowsPerColumn = Math.max(1, (options + columns - 1) / columns);
			// Spacing left for each row when every option must fit. A column count that pushes
			// spacing below the minimum is skipped.
			final int availableRowSpacing = (maximumHeight - reservedHeight) / rowsPerColumn;
			if (availableRowSpacing < minimumRowSpacing) continue;
			// Spacing is capped at the preferred value, and row height stays two pixels under
			// spacing within its bounds. Desktop example, 200 pixels high with 15 options: two
			// columns need 8 rows at 119 / 8 = 14 < 17, so they are skipped. Three columns of 5
			// rows then win, at spacing 22 and height 20.
			final int rowSpacing = Math.min(preferredRowSpacing,
				Math.max(minimumRowSpacing, availableRowSpacing));
			final int rowHeight = Math.min(preferredRowHeight,
				Math.max(minimumRowHeight, rowSpacing - 2));
			final int maximumByColumns = columns == 1 ? 340
				: columns == 2 ? 488 : Math.min(560, maximumWidth);
			int dialogWidth = Math.min(maximumByColumns, maximumWidth);
			// Widen narrow three-column dialogues up to 560px when the viewport allows it.
			if (columns >= 3 && dialogWidth < 420 && maximumWidth >= 420) {
				dialogWidth = Math.min(560, maximumWidth);
			}
			final int rowWidth = Math.max(1, (dialogWidth - 2 * MARGIN
				- (columns - 1) * COLUMN_GAP) / columns);
			final int dialogHeight = Math.min(maximumHeight,
				reservedHeight + rowsPerColumn * rowSpacing);
			final int dialogX = Math.max(0, (viewportWidth - dialogWidth) / 2);
			final int dialogY = Math.max(0, (viewportHeight - dialogHeight) / 2);
			// One page holds every option, so the capacity and the exclusive end both equal the
			// option count, and the first option is 0.
			return new NpcDialogueLayout(columns, rowsPerColumn, options, 1, 0, 0,
				options, dialogX, dialogY, dialogWidth, dialogHeight, rowWidth,
				dialogY + 34, dialogY + dialogHeight - footerHeight,
				rowHeight, rowSpacing, footerHeight);
		}
		// Null tells create to fall back to the paged layout.
		return null;
	}

	public int rowX(int visibleIndex) {
		// Integer division by rowsPerColumn picks the column, and the remainder in rowY picks the
		// row. With 5 rows per column and firstOption 10, option 17 falls in column 1, row 2.
		final int column = Math.max(0, visibleIndex - firstOption) / rowsPerColumn;
		return dialogX + MARGIN + column * (rowWidth + COLUMN_GAP);
	}

	public int rowY(int visibleIndex) {
		final int row = Math.max(0, visibleIndex - firstOption) % rowsPerColumn;
		return rowStartY + row * rowSpacing;
	}

	public boolean containsRow(int visibleIndex, int x, int y) {
		// Only options on the current page can be hit. The test is half-open and covers rowHeight,
		// not rowSpacing, so the gap between rows matches no option.
		if (visibleIndex < firstOption || visibleIndex >= lastOptionExclusive) return false;
		final int startX = rowX(visibleIndex);
		final int startY = rowY(visibleIndex);
		return x >= startX && x < startX + rowWidth
			&& y >= startY && y < startY + rowHeight;
	}

	public boolean fitsViewport(int viewportWidth, int viewportHeight) {
		// Tests this layout against any viewport size, which need not be the one it was built for.
		return dialogX >= 0 && dialogY >= 0
			&& dialogX + dialogWidth <= viewportWidth
			&& dialogY + dialogHeight <= viewportHeight;
	}
}
