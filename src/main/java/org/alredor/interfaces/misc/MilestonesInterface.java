/*
 * Shows a modal table of world milestone records. It asks the server for them by sending
 * "milestones <tab>", parses the tagged text reply into rows, and draws those rows as a scrollable
 * list with tabs, a scrollbar and item icons. open, a tab click, the Refresh button and the R key
 * all call request, which sets loading. Each draw call then runs layout, updateRequestState (one
 * resend, then a timeout), click and drag handling, and rendering, in that order.
 * applyServerMessage replaces the row list, clears loading, and can make the panel visible by
 * itself. Row capacity and scroll limits depend on the height stored by the most recent layout
 * call.
 */
package org.alredor.interfaces.misc;

import java.util.ArrayList;
import java.util.List;

import org.alredor.client.entityhandling.EntityHandler;
import org.alredor.client.entityhandling.defs.ItemDef;
import org.alredor.core.graphics.two.MudClientGraphics;
import org.alredor.core.mudclient;

public final class MilestonesInterface {
	private static final int MIN_WIDTH = 420;
	private static final int MIN_HEIGHT = 280;
	private static final int MAX_WIDTH = 680;
	private static final int MAX_HEIGHT = 440;
	private static final int ROW_HEIGHT = 46;
	private static final int ICON_WIDTH = 48;
	private static final int ICON_HEIGHT = 32;
	private static final int META_WIDTH = 108;
	private static final int SCROLLBAR_WIDTH = 12;
	private static final int SCROLLBAR_GUTTER = 18;
	private static final long REQUEST_TIMEOUT_MILLIS = 8000L;
	private static final long REQUEST_RETRY_MILLIS = 2500L;
	/**
	 * Entries are both the command argument sent to the server and the tab token expected in
	 * replies; TAB_LABELS must stay index-aligned with them.
	 */
	private static final String[] TABS = {"overview", "levels", "items", "history"};
	private static final String[] TAB_LABELS = {"FIRST 99s", "LEVELS", "ITEMS", "HISTORY"};
	/**
	 * Pixels of vertical drag per one-row scroll step: 46 / 2 = 23. The max keeps it at least 1,
	 * so the loops in handleRowDrag always end.
	 */
	private static final int DRAG_ROW_PIXELS = Math.max(1,
			ROW_HEIGHT / 2);

	private final mudclient mc;
	private final List<Row> rows = new ArrayList<Row>();
	private final PagedScrollBar scrollBar = new PagedScrollBar();

	private boolean visible;
	private int tab;
	/**
	 * Index of the first visible row, kept within 0..maxScroll() by scrollTo.
	 */
	private int scroll;
	private int width;
	private int height;
	private int x;
	private int y;
	private boolean loading;
	private boolean draggingRows;
	private int dragLastY;
	/**
	 * Drag distance not yet turned into a row step, carried across frames so slow drags still
	 * scroll.
	 */
	private int dragCarryPixels;
	/**
	 * requestStartedAt anchors the 8 s timeout, requestLastSentAt the 2.5 s resend, and retryCount
	 * allows one resend per request.
	 */
	private long requestStartedAt;
	private long requestLastSentAt;
	private int retryCount;
	private String status = "";

	public MilestonesInterface(mudclient mc) {
		this.mc = mc;
	}

	public boolean isVisible() {
		return visible;
	}

	public void open() {
		visible = true;
		mc.releaseFightPrepOverlaysForModal();
		scroll = 0;
		// visible must be set first, because request returns early while the panel is hidden.
		request(true);
	}

	public void close() {
		visible = false;
		loading = false;
		draggingRows = false;
		dragCarryPixels = 0;
		scrollBar.reset();
	}

	/**
	 * Returns true when the key was consumed. Escape closes, the arrow keys scroll one row, and
	 * 'r' or 'R' refreshes.
	 */
	public boolean keyDown(int keyCode) {
		if (!visible) {
			return false;
		}
		if (keyCode == 27) {
			close();
			return true;
		}
		if (keyCode == 38 || keyCode == 37) {
			scrollBy(-1);
			return true;
		}
		if (keyCode == 40 || keyCode == 39) {
			scrollBy(1);
			return true;
		}
		if (keyCode == 114 || keyCode == 82) {
			request(true);
			return true;
		}
		return false;
	}

	public boolean hasTextFocus() {
		return false;
	}

	public void scrollBy(int delta) {
		if (!visible || delta == 0) {
			return;
		}
		// The step is the size of delta, at least 1 and at most one page. With 7 visible rows,
		// scrollBy(20) moves 7 rows, and scrollTo clamps the result.
		int step = Math.max(1, Math.min(visibleRowCapacity(), Math.abs(delta)));
		scrollTo(scroll + (delta > 0 ? step : -step));
	}

	public void applyServerMessage(String message) {
		if (message == null) {
			return;
		}
		// '%', CRLF and CR all become LF, so any of them separates rows.
		String data = message.replace('%', '\n').replace("\r\n", "\n").replace('\r', '\n');
		String prefix = "@@milestones:v1:";
		if (!data.startsWith(prefix)) {
			return;
		}

		// The search starts after the prefix, so the "@@" the prefix begins with is not matched as
		// the terminator.
		int suffix = data.indexOf("@@", prefix.length());
		if (suffix < 0) {
			return;
		}

		String payloadTab = data.substring(prefix.length(), suffix);
		visible = true;
		mc.releaseFightPrepOverlaysForModal();
		// An unknown tab token, including "error", keeps the current tab, but the rows are still
		// replaced.
		int parsedTab = tabFor(payloadTab);
		if (parsedTab >= 0) {
			tab = parsedTab;
		}
		rows.clear();

		int payloadStart = suffix + 2;
		String payload = payloadStart >= data.length() ? "" : data.substring(payloadStart);
		String[] parsedRows = payload.split("\n");
		for (String parsedRow : parsedRows) {
			// Limit -1 keeps trailing empty fields, so "a|b|c|" gives four parts and still counts
			// as a row. Lines with fewer than four fields are skipped.
			String[] parts = parsedRow.split("\\|", -1);
			if (parts.length >= 4) {
				int itemId = -1;
				if (parts.length >= 5) {
					itemId = parseItemId(parts[4]);
				}
				// Fields are capped at 72, 180, 24 and 20 characters.
				rows.add(new Row(clean(parts[0], 72), clean(parts[1], 180), clean(parts[2], 24),
						clean(parts[3], 20), itemId));
			}
		}
		if (rows.isEmpty()) {
			// Keeps the table non-empty. Its player "Pending" is not "Not Reached", so it is drawn
			// in the reached style.
			rows.add(new Row("No milestone records yet", "Be the first player to make history.", "Pending", "-", -1));
		}
		loading = false;
		retryCount = 0;
		// Clamps scroll to the new row count, using the capacity from the last layout.
		scroll = Math.min(scroll, maxScroll());
		scrollBar.reset();
		// Status text is set only for the "error" token and is otherwise cleared.
		status = "error".equals(payloadTab) ? "Milestones are temporarily unavailable." : "";
	}

	/**
	 * Each click handler consumes the click with setMouseClick(0) and returns, so one click acts
	 * on one control per frame.
	 */
	public void draw() {
		layout();
		updateRequestState();
		MudClientGraphics g = mc.getSurface();
		g.drawBoxAlpha(x, y, width, height, 0x202326, 160);
		g.drawBoxBorder(x, width, y, height, 0xC8A449);
		g.drawBoxAlpha(x + 2, y + 2, width - 4, 23, 0x3A3020, 230);
		g.drawBoxBorder(x + 2, width - 4, y + 2, 23, 0xE0BE60);
		g.drawColoredStringCentered(x + width / 2, "WORLD MILESTONES", 0xFFF2BC, 0, 1, y + 18);

		int closeX = x + width - 23;
		int topY = y + 5;
		int refreshX = x + width - 82;
		button(g, refreshX, topY, 52, 16, loading ? "..." : "Refresh", inBox(refreshX, y + 5, 52, 16));
		button(g, closeX, topY, 16, 16, "X", inBox(closeX, y + 5, 16, 16));

		if (mc.getMouseClick() == 1) {
			if (inBox(closeX, y + 5, 16, 16)) {
				close();
				mc.setMouseClick(0);
				return;
			}
			if (inBox(refreshX, y + 5, 52, 16)) {
				request(true);
				mc.setMouseClick(0);
				return;
			}
		}

		int tabY = y + 29;
		int tabW = (width - 12) / TABS.length;
		for (int i = 0; i < TABS.length; i++) {
			int tabX = x + 5 + i * tabW;
			boolean selected = i == tab;
			boolean hover = inBox(tabX, tabY, tabW - 2, 20);
			g.drawBoxAlpha(tabX, tabY, tabW - 2, 20, selected ? 0x625027 : 0x343536,
					selected ? 230 : 180);
			g.drawBoxBorder(tabX, tabW - 2, tabY, 20, selected ? 0xF2CA62 : 0x7D6B3A);
			g.drawColoredStringCentered(tabX + (tabW - 2) / 2, TAB_LABELS[i],
					selected ? 0xFFF0B0 : (hover ? 0xFFFFFF : 0xD9D9D9), 0, 0, tabY + 14);
			// Clicking the selected tab does nothing. Switching tabs resets scroll and requests
			// data, and the old rows remain until the reply arrives.
			if (mc.getMouseClick() == 1 && hover && i != tab) {
				tab = i;
				scroll = 0;
				request(true);
				mc.setMouseClick(0);
				return;
			}
		}

		int tableX = x + 6;
		int tableY = y + 54;
		int tableW = width - 12;
		int tableH = height - 82;
		int rowsY = y + 74;
		int rowsW = width - 30;
		// Same height basis as visibleRowCapacity: a height of 440 gives (440 - 104) / 46 = 7
		// rows.
		int rowsH = height - 104;
		// Runs before the rows are drawn, so scrolling from a drag shows in the same frame.
		handleRowDrag(tableX, rowsY, rowsW, rowsH);
		g.drawBoxAlpha(tableX, tableY, tableW, tableH, 0x151515, 120);
		g.drawBoxBorder(tableX, tableW, tableY, tableH, 0x8F783A);
		int iconX = x + 14;
		int metaX = tableX + rowsW - META_WIDTH;
		int titleX = x + 70;
		int headerY = y + 68;
		g.drawString("Milestone", titleX, headerY, 0xFFF0B0, 1);
		g.drawString("Player", metaX, headerY, 0xFFF0B0, 1);
		g.drawLineHoriz(x + 8, y + 72, width - 16, 0x8F783A);

		int maxRows = visibleRowCapacity();
		for (int i = 0; i < maxRows; i++) {
			int rowIndex = scroll + i;
			if (rowIndex >= rows.size()) {
				break;
			}
			Row row = rows.get(rowIndex);
			int rowY = rowsY + i * ROW_HEIGHT;
			int rowW = width - 34;
			boolean hover = inBox(x + 8, rowY, rowW, ROW_HEIGHT - 1);
			// Rows whose player is exactly "Not Reached" are dimmed and show the player in orange.
			boolean open = "Not Reached".equals(row.player);
			g.drawBoxAlpha(x + 8, rowY, rowW, ROW_HEIGHT - 1,
					hover ? 0x565047 : (open ? 0x1E1E1E : ((i & 1) == 0 ? 0x2B2B2B : 0x242424)),
					hover ? 205 : 155);
			drawItemIcon(g, row.itemId, iconX, rowY + 6, open);
			// Title text gets the gap between the title and player columns minus 8, never less
			// than 40 pixels.
			int effectiveMetaW = Math.max(40, metaX - titleX - 8);
			g.drawString(shorten(row.title, effectiveMetaW, 1), titleX, rowY + 15,
					hover ? 0xFFF0B0 : (open ? 0xC8C8C8 : 0xFFFFFF), 1);
			g.drawString(shorten(row.detail, effectiveMetaW, 0), titleX, rowY + 31,
					open ? 0x8F8F8F : 0xD3D3D3, 0);
			g.drawString(shorten(row.player, META_WIDTH - 4, 0), metaX, rowY + 15,
					open ? 0xE0A85A : 0xAEE27D, 0);
			g.drawString(shorten(row.when, META_WIDTH - 4, 0), metaX, rowY + 31, 0xD8C98F, 0);
		}

		int sbX = tableX + tableW - (SCROLLBAR_WIDTH + 3);
		int sbY = y + 75;
		int sbH = height - 106;
		int sbTrack = scrollBar.drawVerticalRange(g, mc, sbX, sbY, SCROLLBAR_WIDTH,
				Math.max(36, sbH), scroll, rows.size(), maxRows, rows.size() > maxRows, 0xC8A449);
		// A negative return is treated as no scrollbar change.
		if (sbTrack >= 0) {
			scrollTo(sbTrack);
		}
		if (maxScroll() > 0) {
			// For example, scroll 3 with 7 visible rows out of 20 shows "4-10/20".
			g.drawString((scroll + 1) + "-" + Math.min(rows.size(), scroll + maxRows) + "/" + rows.size(),
					tableX + tableW - 82, y + height - 10, 0xD8C98F, 0);
		}
		String hint = loading ? "Loading public server record..."
				: (status.isEmpty() ? "Use ::milestones anytime  |  Scroll for more" : status);
		g.drawColoredStringCentered(x + width / 2, hint, loading ? 0xFFF0B0 : 0xDADADA, 0, 0, y + height - 10);
	}

	/**
	 * itemId below 0 draws "-". An unknown definition, or any exception while drawing the sprite,
	 * draws "?".
	 */
	private void drawItemIcon(MudClientGraphics g, int itemId, int iconX, int iconY, boolean open) {
		g.drawBoxAlpha(iconX, iconY, ICON_WIDTH, ICON_HEIGHT, open ? 0x2A2A2A : 0xFFFFFF,
				open ? 90 : 128);
		g.drawBoxBorder(iconX, ICON_WIDTH, iconY, ICON_HEIGHT, open ? 0x555555 : 0x8F783A);
		if (itemId < 0) {
			g.drawColoredStringCentered(iconX + ICON_WIDTH / 2, "-", open ? 0x777777 : 0xAAAAAA,
					0, 0, iconY + 21);
			return;
		}

		ItemDef def = EntityHandler.getItemDef(itemId);
		if (def == null) {
			g.drawColoredStringCentered(iconX + ICON_WIDTH / 2, "?", 0xAAAAAA, 0, 0, iconY + 21);
			return;
		}

		try {
			g.drawSpriteClipping(mc.spriteSelect(def), iconX, iconY - 1, ICON_WIDTH, ICON_HEIGHT,
					def.getPictureMask(), 0, def.getBlueMask(), false, 0, 1);
		} catch (Exception ignored) {
			g.drawColoredStringCentered(iconX + ICON_WIDTH / 2, "?", 0xAAAAAA, 0, 0, iconY + 21);
		}
	}

	/**
	 * force sends even while a request is pending; otherwise it sends only when idle. Either way
	 * the timers and retry count restart.
	 */
	private void request(boolean force) {
		if (!visible) {
			return;
		}
		long now = System.currentTimeMillis();
		if (force || !loading) {
			loading = true;
			status = "";
			requestStartedAt = now;
			requestLastSentAt = now;
			retryCount = 0;
			mc.sendCommandString("milestones " + TABS[tab]);
		}
	}

	/**
	 * Called every frame. After 2.5 s without a reply it resends once; at 8 s it stops loading and
	 * shows a retry hint.
	 */
	private void updateRequestState() {
		if (!loading) {
			return;
		}
		long now = System.currentTimeMillis();
		if (now - requestStartedAt >= REQUEST_TIMEOUT_MILLIS) {
			loading = false;
			status = "No response. Press Refresh to retry.";
			return;
		}
		if (retryCount == 0 && now - requestLastSentAt >= REQUEST_RETRY_MILLIS) {
			retryCount = 1;
			requestLastSentAt = now;
			mc.sendCommandString("milestones " + TABS[tab]);
		}
	}

	/**
	 * Width is min(680, gameWidth - 8), raised to 420 only when that fits, and the same applies to
	 * height; the panel is centred. A game width of 500 gives a width of 492 and x = 4.
	 */
	private void layout() {
		int availableW = Math.max(8, mc.getGameWidth() - 8);
		int availableH = Math.max(8, mc.getGameHeight() - 8);
		width = Math.min(MAX_WIDTH, availableW);
		height = Math.min(MAX_HEIGHT, availableH);
		if (width < MIN_WIDTH && availableW >= MIN_WIDTH) {
			width = MIN_WIDTH;
		}
		if (height < MIN_HEIGHT && availableH >= MIN_HEIGHT) {
			height = MIN_HEIGHT;
		}
		x = Math.max(0, (mc.getGameWidth() - width) / 2);
		y = Math.max(0, (mc.getGameHeight() - height) / 2);
	}

	private int visibleRowCapacity() {
		// At least 1 even when the panel is too short for a full row.
		return Math.max(1, (height - 104) / ROW_HEIGHT);
	}

	private int maxScroll() {
		return Math.max(0, rows.size() - visibleRowCapacity());
	}

	private void scrollTo(int value) {
		scroll = Math.max(0, Math.min(maxScroll(), value));
	}

	/**
	 * A press inside the rows area starts a drag and records the mouse Y. While the button is
	 * held, movement accumulates and scrolls one row per 23 px. Releasing resets the drag. The
	 * click is cleared every frame while dragging.
	 */
	private void handleRowDrag(int tableX, int rowsY, int rowsW, int rowsH) {
		if (mc.currentMouseButtonDown != 1) {
			draggingRows = false;
			dragCarryPixels = 0;
			return;
		}

		if (mc.mouseButtonClick == 1 && inBox(tableX, rowsY, rowsW, rowsH)) {
			draggingRows = true;
			dragLastY = mc.mouseY;
			dragCarryPixels = 0;
			mc.setMouseClick(0);
			return;
		}

		if (!draggingRows) {
			return;
		}

		int deltaY = mc.mouseY - dragLastY;
		dragLastY = mc.mouseY;
		dragCarryPixels += deltaY;
		// Dragging down moves the list back, dragging up moves it forward.
		while (dragCarryPixels >= DRAG_ROW_PIXELS) {
			scrollBy(-1);
			dragCarryPixels -= DRAG_ROW_PIXELS;
		}
		while (dragCarryPixels <= -DRAG_ROW_PIXELS) {
			scrollBy(1);
			dragCarryPixels += DRAG_ROW_PIXELS;
		}
		mc.setMouseClick(0);
	}

	private int tabFor(String name) {
		for (int i = 0; i < TABS.length; i++) {
			if (TABS[i].equals(name)) {
				return i;
			}
		}
		return -1;
	}

	private void button(MudClientGraphics g, int bx, int by, int bw, int bh, String label, boolean hover) {
		g.drawBoxAlpha(bx, by, bw, bh, hover ? 0x715C2B : 0x423A2A, 230);
		g.drawBoxBorder(bx, bw, by, bh, 0xE0BE60);
		g.drawColoredStringCentered(bx + bw / 2, label, 0xFFF0B0, 0, 0, by + 12);
	}

	private boolean inBox(int bx, int by, int bw, int bh) {
		return mc.mouseX >= bx && mc.mouseX < bx + bw && mc.mouseY >= by && mc.mouseY < by + bh;
	}

	/**
	 * Removes one trailing character at a time until the text plus "..." fits. It stops at one
	 * character, so a very small width can still overflow.
	 */
	private String shorten(String text, int maxWidth, int fontIndex) {
		if (text == null) {
			return "";
		}
		if (mc.getSurface().stringWidth(fontIndex, text) <= maxWidth) {
			return text;
		}
		String out = text;
		while (out.length() > 1 && mc.getSurface().stringWidth(fontIndex, out + "...") > maxWidth) {
			out = out.substring(0, out.length() - 1);
		}
		return out + "...";
	}

	private static int parseItemId(String raw) {
		// Blank, "-" or non-numeric text yields -1, meaning no icon.
		if (raw == null || raw.trim().isEmpty() || "-".equals(raw.trim())) {
			return -1;
		}
		try {
			return Integer.parseInt(raw.trim());
		} catch (NumberFormatException ignored) {
			return -1;
		}
	}

	/**
	 * Turns newlines into spaces and trims. Longer text is cut so the result including "..." is
	 * maxLen long: 25 characters with maxLen 20 keep 17 characters plus "...".
	 */
	private static String clean(String value, int maxLen) {
		if (value == null) {
			return "";
		}
		String out = value.replace('\r', ' ').replace('\n', ' ').trim();
		if (out.length() <= maxLen) {
			return out;
		}
		return out.substring(0, Math.max(0, maxLen - 3)) + "...";
	}

	/**
	 * One parsed record; an itemId of -1 draws a "-" in place of an icon.
	 */
	private static final class Row {
		private final String title;
		private final String detail;
		private final String player;
		private final String when;
		private final int itemId;

		private Row(String title, String detail, String player, String when, int itemId) {
			this.title = title;
			this.detail = detail;
			this.player = player;
			this.when = when;
			this.itemId = itemId;
		}
	}
}
