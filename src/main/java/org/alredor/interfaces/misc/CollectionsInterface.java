/*
 * Shows a modal collection-log panel that fetches its contents by sending "collections <category>"
 * text commands through mc.sendCommandString and rebuilds its row lists whenever
 * applyServerMessage receives a reply. draw() runs each frame: it recomputes the layout, retries
 * or times out a pending request, then draws and handles clicks for the header buttons, tabs,
 * search and filter row, overview or source list with item grid, and detail pane. Each widget that
 * consumes a click clears it with mc.setMouseClick(0), so widgets drawn later in the same frame
 * ignore it. The grid reads visibleItems, which rebuildVisibleItems derives from itemRows (or
 * recentRows) using the current filter, sort and one-letter search. keyDown and scrollBy share the
 * same scroll and search state as the mouse handlers.
 */
package org.alredor.interfaces.misc;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.alredor.client.entityhandling.EntityHandler;
import org.alredor.client.entityhandling.defs.ItemDef;
import org.alredor.core.Config;
import org.alredor.core.graphics.two.MudClientGraphics;
import org.alredor.core.mudclient;

public final class CollectionsInterface
{
	/**
	 * layout only raises the panel to the minimum size when the game area is large enough to hold
	 * it.
	 */
	private static final int MIN_WIDTH = 420;
	private static final int MIN_HEIGHT = 280;
	private static final int MAX_WIDTH = 680;
	private static final int MAX_HEIGHT = 460;
	/**
	 * The source list is also capped at a third of the panel width.
	 */
	private static final int SOURCE_WIDTH = 148;
	/**
	 * Each cell is drawn 2 pixels smaller than its pitch and holds a 48x32 icon box.
	 */
	private static final int GRID_CELL_W = 52;
	private static final int GRID_CELL_H = 40;
	private static final int DETAIL_HEIGHT = 68;
	private static final int SCROLLBAR_WIDTH = 12;
	private static final int SCROLLBAR_GUTTER = 16;
	// Pixels of drag per scroll step, shared by the source list and the item grid.
	private static final int DRAG_PIXELS = 18;

	/**
	 * The index is the tab number used across the class: 0 is the overview, and only 1, 3, 4 and 5
	 * show a source list. The value is the category word sent to the server.
	 */
	private static final String[] TABS = {"overview", "bosses", "drops", "skills", "activity", "events"};
	private static final String[] TAB_LABELS = {"OVERVIEW", "NPCS", "DROPS", "SKILLS", "ACTIVITY", "EVENTS"};
	/**
	 * Index 1 keeps only rows in state "collected" and index 2 keeps only rows in state "missing".
	 */
	private static final String[] FILTERS = {"all", "collected", "missing"};
	private static final String[] FILTER_LABELS = {"All", "Got", "Miss"};
	/**
	 * Index 1 orders rows by state rank and index 2 orders them by descending quantity. Index 0
	 * orders by title only, which is also the tie-break for the other two modes.
	 */
	private static final String[] SORTS = {"name", "missing", "qty"};
	private static final String[] SORT_LABELS = {"A-Z", "Miss", "Qty"};

	private final mudclient mc;
	/**
	 * Every parsed row is also stored here; the kind-specific lists below are filled from the same
	 * pass.
	 */
	private final List<Row> allRows = new ArrayList<>();
	private final List<Row> sourceRows = new ArrayList<>();
	private final List<Row> itemRows = new ArrayList<>();
	private final List<Row> metaRows = new ArrayList<>();
	private final List<Row> recentRows = new ArrayList<>();
	/**
	 * Rebuilt from itemRows or recentRows whenever the filter, sort or search changes, and on
	 * every grid frame. selectedItem indexes this list.
	 */
	private final List<Row> visibleItems = new ArrayList<>();
	private final PagedScrollBar sourceScrollBar = new PagedScrollBar();
	private final PagedScrollBar gridScrollBar = new PagedScrollBar();

	private boolean visible;
	private boolean loading;
	private boolean searchFocused;
	private boolean searchActive;
	private boolean draggingSources;
	private boolean draggingGrid;
	private int dragLastY;
	private int dragCarry;
	private int x;
	private int y;
	private int width;
	private int height;
	private int tab;
	private int filter;
	private int sort;
	/**
	 * selectedSource is an index into sourceRows. selectedSourceKey is what requests append after
	 * the tab word, and it outlives a reply that reorders the rows.
	 */
	private int selectedSource = -1;
	private int selectedItem = -1;
	/**
	 * sourceScroll is measured in pixels (22 per row), while gridScroll is the index of the first
	 * item drawn.
	 */
	private int sourceScroll;
	private int gridScroll;
	private String selectedSourceKey = "";
	private String searchQuery = "";
	private String status = "";
	private String progressLabel = "";
	private long requestStartedAt;
	private long requestLastSentAt;
	private int retryCount;
	/**
	 * A request is resent once after 2.5 s of silence and abandoned 8 s after it started.
	 */
	private static final long REQUEST_RETRY_MILLIS = 2500L;
	private static final long REQUEST_TIMEOUT_MILLIS = 8000L;

	public CollectionsInterface(mudclient mc)
	{
		this.mc = mc;
	}

	public boolean isVisible()
	{
		return visible;
	}

	public boolean hasTextFocus()
	{
		// Only the search box owns keyboard input — tabs and item cells are click-only.
		return visible && searchFocused;
	}

	/**
	 * Keeps the tab, filter, sort, query and selected source key, so reopening asks again for the
	 * last category.
	 */
	public void open()
	{
		visible = true;
		mc.releaseFightPrepOverlaysForModal();
		sourceScroll = 0;
		gridScroll = 0;
		selectedItem = -1;
		searchFocused = false;
		request(true);
	}

	public void close()
	{
		visible = false;
		loading = false;
		searchFocused = false;
		draggingGrid = false;
		draggingSources = false;
		dragCarry = 0;
		sourceScrollBar.reset();
		gridScrollBar.reset();
	}

	/**
	 * Returns true when the key was consumed. While the search box is focused every key is
	 * consumed, so the game never sees text meant for the query.
	 */
	public boolean keyDown(int code)
	{
		if (!visible)
		{
			return false;
		}
		// Escape
		if (code == 27)
		{
			if (searchFocused && !searchQuery.isEmpty())
			{
				// Only queries of two or more characters were sent to the server. Clearing such a
				// query asks the server again for the plain tab category, because requestCategory
				// needs at least two characters for the search form.
				boolean searched = searchQuery.length() >= 2;
				searchQuery = "";
				rebuildVisibleItems();
				if (searched)
				{
					request(true);
				}
			}
			else if (searchFocused)
			{
				searchFocused = false;
			}
			else
			{
				close();
			}
			return true;
		}

		if (searchFocused)
		{
			// Backspace / Delete
			if (code == 8 || code == 127)
			{
				if (!searchQuery.isEmpty())
				{
					searchQuery = searchQuery.substring(0, searchQuery.length() - 1);
					// Below two characters, filtering is local. Dropping to one character
					// re-requests the tab so the list no longer holds search results; dropping to
					// none only refilters.
					if (searchQuery.length() < 2)
					{
						rebuildVisibleItems();
						if (searchQuery.length() == 1)
						{
							request(true);
						}
					}
					else
					{
						requestSearch();
					}
				}
				return true;
			}
			// Enter (LF or CR)
			if (code == 10 || code == 13)
			{
				searchFocused = false;
				if (searchQuery.length() >= 2)
				{
					requestSearch();
				}
				return true;
			}
			// Accepts printable ASCII only, up to 28 characters. Each keystroke that leaves two or
			// more characters sends a new server search.
			if (code >= 32 && code <= 126 && searchQuery.length() < 28)
			{
				searchQuery += (char) code;
				if (searchQuery.length() >= 2)
				{
					requestSearch();
				}
				else
				{
					rebuildVisibleItems();
				}
			}
			return true;
		}

		// Left / Up arrows
		if (code == 37 || code == 38)
		{
			// scrollActive chooses the source list or the grid from the mouse position.
			scrollActive(-1);
			return true;
		}
		// Right / Down arrows
		if (code == 39 || code == 40)
		{
			scrollActive(1);
			return true;
		}
		// 'r' / 'R'
		if (code == 114 || code == 82)
		{
			request(true);
			return true;
		}
		// 'f' / 'F' / '/'
		if (code == 102 || code == 70 || code == 47)
		{
			searchFocused = true;
			return true;
		}
		return false;
	}

	public void scrollBy(int rows)
	{
		if (!visible || rows == 0)
		{
			return;
		}
		// Only the sign of the wheel amount is used, so each call moves one step.
		scrollActive(rows > 0 ? 1 : -1);
	}

	public void applyServerMessage(String raw)
	{
		if (raw == null)
		{
			return;
		}
		// '%' is treated as a line break, alongside CR and CRLF, before the body is split into
		// rows.
		raw = raw.replace('%', '\n').replace("\r\n", "\n").replace('\r', '\n');

		final String prefixV2 = "@@collections:v2:";
		final String prefixV1 = "@@collections:v1:";
		final boolean v2 = raw.startsWith(prefixV2);
		final boolean v1 = raw.startsWith(prefixV1);
		if (!v2 && !v1)
		{
			return;
		}
		String prefix = v2 ? prefixV2 : prefixV1;

		// The search starts after the prefix so the prefix's own leading "@@" is skipped. Example:
		// "@@collections:v2:drops@@item|12|Axe|missing|0" yields category "drops" and one v2 row.
		int split = raw.indexOf("@@", prefix.length());
		if (split < 0)
		{
			return;
		}

		String category = raw.substring(prefix.length(), split);
		// Any valid reply opens the panel, even if it was closed.
		visible = true;
		mc.releaseFightPrepOverlaysForModal();
		applyCategory(category);
		allRows.clear();
		sourceRows.clear();
		itemRows.clear();
		metaRows.clear();
		recentRows.clear();

		// Guards a reply that ends right after the category separator, which would otherwise leave
		// substring with nothing to take.
		String body = split + 2 >= raw.length() ? "" : raw.substring(split + 2);
		for (String line : body.split("\n"))
		{
			if (line == null || line.isEmpty())
			{
				continue;
			}
			Row row = v2 ? parseV2(line) : parseV1(line);
			if (row == null)
			{
				continue;
			}
			allRows.add(row);
			// Rows of kind item, drop, empty, error, npc, skill and action all go to the grid
			// list. Rows of any other unlisted kind are kept only in allRows.
			if ("source".equals(row.kind))
			{
				sourceRows.add(row);
			}
			else if ("item".equals(row.kind) || "drop".equals(row.kind))
			{
				itemRows.add(row);
			}
			else if ("recent".equals(row.kind))
			{
				recentRows.add(row);
			}
			else if ("meta".equals(row.kind) || "metric".equals(row.kind))
			{
				metaRows.add(row);
			}
			else if ("empty".equals(row.kind) || "error".equals(row.kind))
			{
				itemRows.add(row);
			}
			else if ("npc".equals(row.kind) || "skill".equals(row.kind) || "action".equals(row.kind))
			{
				itemRows.add(row);
			}
		}

		progressLabel = "";
		// The first meta row whose quantity contains '/' wins, for example title "Items" with qty
		// "12/40" gives "Items 12/40". Otherwise the label comes from the first meta row with any
		// quantity, in the form "title: qty".
		for (Row meta : metaRows)
		{
			if (meta.qty != null && meta.qty.indexOf('/') >= 0)
			{
				progressLabel = meta.title + " " + meta.qty;
				break;
			}
			if (!meta.qty.isEmpty() && progressLabel.isEmpty())
			{
				progressLabel = meta.title + ": " + meta.qty;
			}
		}

		loading = false;
		retryCount = 0;
		selectedItem = -1;
		rebuildVisibleItems();
		// The new rows may be fewer than before, so both offsets are clamped to the new content
		// size.
		sourceScroll = Math.min(sourceScroll, maxSourceScroll());
		gridScroll = Math.min(gridScroll, maxGridScroll());
		sourceScrollBar.reset();
		gridScrollBar.reset();
		status = category.startsWith("error") ? "Collections are temporarily unavailable." : "";
	}

	public void draw()
	{
		// layout must run first, because every coordinate below comes from x, y, width and height.
		layout();
		updateRequestState();
		MudClientGraphics g = mc.getSurface();
		g.drawBoxAlpha(x, y, width, height, 0x1C1F24, 175);
		g.drawBoxBorder(x, width, y, height, 0xC8A449);
		g.drawBoxAlpha(x + 2, y + 2, width - 4, 22, 0x3A3020, 235);
		g.drawBoxBorder(x + 2, width - 4, y + 2, 22, 0xE0BE60);
		String title = progressLabel.isEmpty() ? "COLLECTION LOG" : "COLLECTION LOG  " + progressLabel;
		g.drawColoredStringCentered(x + width / 2, shorten(title, width - 160, 1), 0xFFF2BC, 0, 1, y + 17);

		int closeX = x + width - 22;
		int refreshX = x + width - 78;
		button(g, refreshX, y + 4, 48, 16, loading ? "..." : "Refresh", inBox(refreshX, y + 4, 48, 16));
		button(g, closeX, y + 4, 16, 16, "X", inBox(closeX, y + 4, 16, 16));
		// Close and Refresh are checked before the tabs are drawn and return at once, so the same
		// click cannot also switch a tab.
		if (mc.getMouseClick() == 1)
		{
			if (inBox(closeX, y + 4, 16, 16))
			{
				close();
				mc.setMouseClick(0);
				return;
			}
			if (inBox(refreshX, y + 4, 48, 16))
			{
				request(true);
				mc.setMouseClick(0);
				return;
			}
		}

		drawTabs(g);
		drawSearchAndFilters(g);
		int contentY = y + 72;
		// Leaves 72 pixels above the content for the title, tabs and search row, and 76 below it
		// for the detail pane and footer.
		int contentH = height - 48 - 100;
		boolean overview = tab == 0;
		// The drops tab never splits, and the other list tabs split only when the reply contained
		// source rows.
		boolean splitList = !overview && !sourceRows.isEmpty() && (tab == 1 || tab == 3 || tab == 4 || tab == 5);
		if (overview)
		{
			drawOverview(g, x + 6, contentY, width - 12, contentH);
		}
		else if (splitList)
		{
			int sourceW = Math.min(SOURCE_WIDTH, width / 3);
			drawSourceList(g, x + 6, contentY, sourceW, contentH);
			drawItemGrid(g, x + 8 + sourceW, contentY, width - 14 - sourceW, contentH);
		}
		else
		{
			drawItemGrid(g, x + 6, contentY, width - 12, contentH);
		}
		drawDetail(g, x + 6, y + height - 72, width - 12, DETAIL_HEIGHT);

		String footer = loading ? "Loading collection log..."
			: (status.isEmpty() ? "Private to you | / or F search | Esc closes" : status);
		g.drawColoredStringCentered(x + width / 2, footer, loading ? 0xFFF0B0 : 0xB8B8B8, 0, 0, y + height - 2);
	}

	private void drawTabs(MudClientGraphics g)
	{
		int rowY = y + 26;
		// Example: width 680 gives tabs 111 pixels wide, each drawn 2 pixels narrower.
		int tabW = (width - 10) / TABS.length;
		for (int i = 0; i < TABS.length; i++)
		{
			int bx = x + 4 + (i * tabW);
			boolean selected = i == tab;
			boolean hover = inBox(bx, rowY, tabW - 2, 18);
			g.drawBoxAlpha(bx, rowY, tabW - 2, 18, selected ? 0x625027 : 0x2E3034, selected ? 235 : 185);
			g.drawBoxBorder(bx, tabW - 2, rowY, 18, selected ? 0xF2CA62 : 0x6A5A3A);
			g.drawColoredStringCentered(bx + (tabW - 2) / 2, TAB_LABELS[i], selected ? 0xFFF0B0 : (hover ? 0xFFFFFF : 0xC8C8C8), 0, 0, rowY + 13);
			if (mc.getMouseClick() == 1 && hover && i != tab)
			{
				// Switching tab drops the source selection and the server-search flag, so the
				// request below asks for the bare tab category. The query text itself is kept.
				tab = i;
				selectedSource = -1;
				selectedSourceKey = "";
				selectedItem = -1;
				sourceScroll = 0;
				gridScroll = 0;
				searchFocused = false;
				searchActive = false;
				request(true);
				mc.setMouseClick(0);
				return;
			}
		}
	}

	private void drawSearchAndFilters(MudClientGraphics g)
	{
		int rowY = y + 48;
		// The search box gets whatever is left after 220 pixels for the three 32-pixel filter
		// buttons and three 30-pixel sort buttons with their gaps, but never less than 100 pixels.
		int searchW = Math.max(100, width - 220);
		int searchX = x + 6;
		boolean hoverSearch = inBox(searchX, rowY, searchW, 18);
		g.drawBoxAlpha(searchX, rowY, searchW, 18, searchFocused ? 0x0A2233 : 0x151515, 220);
		g.drawBoxBorder(searchX, searchW, rowY, 18, searchFocused ? 0x00FFFF : (hoverSearch ? 0xE0BE60 : 0x666666));
		String shownSearch = searchQuery.isEmpty()
			? (searchFocused ? "_" : "Search items (/ or F)...")
			: searchQuery + (searchFocused && (System.currentTimeMillis() / 500L) % 2L == 0L ? "_" : "");
		shownSearch = shorten(shownSearch, searchW - 10, 0);
		g.drawString(shownSearch, x + 11, rowY + 13, searchQuery.isEmpty() && !searchFocused ? 0x888888 : 0xFFFFFF, 0);
		if (mc.getMouseClick() == 1 && hoverSearch)
		{
			searchFocused = true;
			mc.setMouseClick(0);
			// On Android, focusing the box also opens the on-screen keyboard.
			if (Config.isAndroid() && mudclient.clientPort != null)
			{
				mudclient.clientPort.drawKeyboard();
			}
		}

		int fx = searchX + searchW + 6;
		for (int i = 0; i < FILTERS.length; i++)
		{
			boolean selected = filter == i;
			boolean hover = inBox(fx, rowY, 32, 18);
			g.drawBoxAlpha(fx, rowY, 32, 18, selected ? 0x005533 : (hover ? 0x334455 : 0x1A1A1A), 230);
			g.drawBoxBorder(fx, 32, rowY, 18, selected ? 0x00FF88 : 0x666666);
			g.drawColoredStringCentered(fx + 16, FILTER_LABELS[i], selected ? 0xAAFFAA : 0xDDDDDD, 0, 0, rowY + 13);
			if (mc.getMouseClick() == 1 && hover)
			{
				filter = i;
				gridScroll = 0;
				selectedItem = -1;
				rebuildVisibleItems();
				mc.setMouseClick(0);
				return;
			}
			fx += 35;
		}
		for (int i = 0; i < SORTS.length; i++)
		{
			boolean selected = sort == i;
			boolean hover = inBox(fx, rowY, 30, 18);
			g.drawBoxAlpha(fx, rowY, 30, 18, selected ? 0x334466 : (hover ? 0x334455 : 0x1A1A1A), 230);
			g.drawBoxBorder(fx, 30, rowY, 18, selected ? 0x88AAFF : 0x555555);
			g.drawColoredStringCentered(fx + 15, SORT_LABELS[i], selected ? 0xCCDDFF : 0xBBBBBB, 0, 0, rowY + 13);
			if (mc.getMouseClick() == 1 && hover)
			{
				sort = i;
				gridScroll = 0;
				selectedItem = -1;
				rebuildVisibleItems();
				mc.setMouseClick(0);
				return;
			}
			fx += 33;
		}
	}

	private void drawOverview(MudClientGraphics g, int bx, int by, int bw, int bh)
	{
		g.drawBoxAlpha(bx, by, bw, bh, 0x12151A, 140);
		g.drawBoxBorder(bx, bw, by, bh, 0x8F783A);
		int yy = by + 14;
		// Each meta row takes two text lines, 28 pixels in total. Rows that would pass the bottom
		// margin are dropped rather than scrolled.
		for (Row row : metaRows)
		{
			if (yy > by + bh - 20)
			{
				break;
			}
			String line = row.title + ": " + row.qty;
			line = shorten(line, bw - 16, 1);
			g.drawString(line, bx + 8, yy, 0xFFF0B0, 1);
			g.drawString(shorten(row.detail, bw - 16, 0), bx + 8, yy + 12, 0xC0C0C0, 0);
			yy += 28;
		}
		if (!recentRows.isEmpty())
		{
			g.drawString("Recent unlocks", bx + 8, yy, 0xFFFF00, 1);
			yy += 14;
			for (Row row : recentRows)
			{
				if (yy > by + bh - 16)
				{
					break;
				}
				drawItemIcon(g, row.id, bx + 8, yy - 10);
				g.drawString(shorten(row.title, bw - 70, 0), bx + 60, yy + 4, 0x88FF88, 0);
				g.drawString(shorten(row.detail, bw - 70, 0), bx + 60, yy + 16, 0xAAAAAA, 0);
				yy += 34;
			}
		}
	}

	private void drawSourceList(MudClientGraphics g, int bx, int by, int bw, int bh)
	{
		g.drawBoxAlpha(bx, by, bw, bh, 0x12151A, 150);
		g.drawBoxBorder(bx, bw, by, bh, 0x8F783A);
		int listH = bh - 4;
		// perPage only decides whether the scrollbar is shown. Drawing works in pixels and skips
		// rows wholly outside the pane, though yy still advances past them.
		int perPage = Math.max(1, listH / 22);
		handleDrag(bx, by, bw - 16, bh, true);
		int yy = by + 4 - sourceScroll;
		for (int i = 0; i < sourceRows.size(); i++)
		{
			Row row = sourceRows.get(i);
			int ry = yy;
			yy += 22;
			if (ry + 22 < by || ry > by + bh)
			{
				continue;
			}
			// A row also counts as selected when its source label matches the stored key, which
			// keeps the highlight after a reply rebuilds the list.
			boolean selected = i == selectedSource || (!selectedSourceKey.isEmpty() && selectedSourceKey.equalsIgnoreCase(row.sourceLabel));
			// Partly visible rows may stick out of the pane, so hover also requires the mouse to
			// be inside the pane vertically.
			boolean hover = inBox(bx + 2, Math.max(by, ry), bw - 20, 21) && mc.mouseY >= by && mc.mouseY <= by + bh;
			g.drawBoxAlpha(bx + 2, ry, bw - 20, 21, selected ? 0x414190 : (hover ? 0x3A3A48 : 0x222222), 200);
			String label = shorten(row.title, bw - 56, 0);
			g.drawString(label, bx + 6, ry + 14, selected ? 0xFFFF00 : 0xEEEEEE, 0);
			g.drawString(shorten(row.qty, 40, 0), bx + bw - 60, ry + 14, "collected".equals(row.state) ? 0x88FF88 : 0xFFCC66, 0);
			if (mc.getMouseClick() == 1 && hover)
			{
				selectedSource = i;
				selectedSourceKey = row.sourceKeyForRequest(TABS[tab]);
				selectedItem = -1;
				gridScroll = 0;
				requestSource();
				mc.setMouseClick(0);
				return;
			}
		}
		// Content and viewport are passed in pixels. A negative result is treated as no change.
		int newScrollSrc = sourceScrollBar.drawVerticalRange(g, mc,
			bx + bw - 14, by + 2, SCROLLBAR_WIDTH,
			Math.max(28, listH), sourceScroll, sourceRows.size() * 22,
			listH, sourceRows.size() > perPage, 0xC8A449);
		if (newScrollSrc >= 0)
		{
			sourceScroll = Math.max(0, Math.min(maxSourceScroll(), newScrollSrc));
		}
	}

	private void drawItemGrid(MudClientGraphics g, int bx, int by, int bw, int bh)
	{
		g.drawBoxAlpha(bx, by, bw, bh, 0x0E1014, 150);
		g.drawBoxBorder(bx, bw, by, bh, 0x8F783A);
		rebuildVisibleItems();
		if (visibleItems.isEmpty())
		{
			g.drawColoredStringCentered(bx + bw / 2, loading ? "Loading..." : "No items in this view", 0x888888, 0, 0, by + bh / 2);
			return;
		}
		int scrollerW = SCROLLBAR_GUTTER;
		// Example: bw 656 and bh 312 give (656-8-16)/52 = 12 columns and (312-8)/40 = 7 rows, so
		// 84 cells per page.
		int cols = Math.max(1, (bw - 8 - scrollerW) / GRID_CELL_W);
		int rows = Math.max(1, (bh - 8) / GRID_CELL_H);
		int perPage = cols * rows;
		handleDrag(bx, by, bw - scrollerW, bh, false);
		// gridScroll is an item index, so the first cell need not start a row of the full list;
		// scrollActive moves by whole columns.
		int start = Math.min(gridScroll, Math.max(0, visibleItems.size() - 1));
		Row hovered = null;
		int tipX = 0;
		int tipY = 0;
		for (int i = 0; i < perPage && start + i < visibleItems.size(); i++)
		{
			int item = start + i;
			Row row = visibleItems.get(item);
			int col = i % cols;
			int gr = i / cols;
			int cx = bx + 4 + col * GRID_CELL_W;
			int cy = by + 4 + gr * GRID_CELL_H;
			boolean selected = item == selectedItem;
			boolean hover = inBox(cx, cy, GRID_CELL_W - 2, GRID_CELL_H - 2);
			g.drawBoxAlpha(cx, cy, GRID_CELL_W - 2, GRID_CELL_H - 2, cellColor(row.state, hover, selected), 210);
			g.drawBoxBorder(cx, GRID_CELL_W - 2, cy, GRID_CELL_H - 2, selected ? 0xF2CA62 : 0x404040);
			if ("item".equals(row.kind) || "drop".equals(row.kind) || "recent".equals(row.kind))
			{
				drawItemIcon(g, row.id, cx + 1, cy + 2, "missing".equals(row.state) || "unavailable".equals(row.state));
			}
			else
			{
				// Rows without an item icon show their kind word in the cell.
				g.drawColoredStringCentered(cx + 25, row.kind.toUpperCase(Locale.ENGLISH), 0xCCCCCC, 0, 0, cy + 22);
			}
			if (hover)
			{
				hovered = row;
				tipX = mc.mouseX;
				tipY = mc.mouseY;
			}
			if (mc.getMouseClick() == 1 && hover)
			{
				// Unlike the other click handlers, this one does not return. The loop finishes
				// drawing the page and the scrollbar in the same frame.
				selectedItem = item;
				searchFocused = false;
				mc.setMouseClick(0);
			}
		}
		int newScrollGrid = gridScrollBar.drawVerticalRange(g, mc,
			bx + bw - 14, by + 2, SCROLLBAR_WIDTH,
			Math.max(28, bh - 4), gridScroll, visibleItems.size(),
			perPage, visibleItems.size() > perPage, 0xC8A449);
		if (newScrollGrid >= 0)
		{
			gridScroll = Math.max(0, Math.min(maxGridScroll(), newScrollGrid));
		}
		// The tooltip is hidden while an item is selected, because the detail pane already shows
		// it.
		if (hovered != null && selectedItem < 0)
		{
			drawTooltip(g, hovered, tipX, tipY);
		}
	}

	private void drawDetail(MudClientGraphics g, int bx, int by, int bw, int bh)
	{
		g.drawBoxAlpha(bx, by, bw, bh, 0x1A1E24, 210);
		g.drawBoxBorder(bx, bw, by, bh, 0x8F783A);
		Row row = selectedItem >= 0 && selectedItem < visibleItems.size() ? visibleItems.get(selectedItem)
			: (!metaRows.isEmpty() && itemRows.isEmpty() && recentRows.isEmpty() ? metaRows.get(0) : null);
		if (row == null)
		{
			g.drawString("Select an item for details", bx + 8, by + 20, 0x888888, 0);
			g.drawString("Rates/sources use verified catalogue data only", bx + 8, by + 34, 0x666666, 0);
			return;
		}
		if ("item".equals(row.kind) || "drop".equals(row.kind) || "recent".equals(row.kind))
		{
			drawItemIcon(g, row.id, bx + 6, by + 8, "missing".equals(row.state) || "unavailable".equals(row.state));
		}
		int tx = bx + 58;
		g.drawString(shorten(row.title, bw - 70, 1), tx, by + 14, stateColor(row.state), 1);
		g.drawString(shorten("Status: " + prettyState(row.state) + " \u00B7 Qty " + row.qty, bw - 70, 0), tx, by + 28, 0xDDDDDD, 0);
		String rate = row.rateLabel.isEmpty() ? "unknown" : row.rateLabel;
		String source = row.sourceLabel.isEmpty() ? "not available" : row.sourceLabel;
		int rateColor = rateColor(rate, row.state);
		g.drawString(shorten("Source: " + source + " \u00B7 Rate: " + rate, bw - 70, 0), tx, by + 42, rateColor, 0);
		if (row.detail != null && !row.detail.isEmpty())
		{
			g.drawString(shorten(row.detail, bw - 70, 0), tx, by + 56, 0xA8B0B8, 0);
		}
	}

	private void drawTooltip(MudClientGraphics g, Row row, int mx, int my)
	{
		String line1 = row.title;
		String line2 = prettyState(row.state) + (row.qty.isEmpty() ? "" : " \u00B7 " + row.qty);
		int w = Math.max(g.stringWidth(2, line1), g.stringWidth(0, line2)) + 12;
		int h = 30;
		int tx = mx + 8;
		int ty = my + 8;
		// The tooltip flips to the left of the cursor when it would pass the panel's right edge,
		// and above it when the cursor is within 40 pixels of the bottom.
		if (tx + w > x + width)
		{
			tx = mx - w - 8;
		}
		if (my + 40 > y + height)
		{
			ty = my - h - 6;
		}
		g.drawBoxAlpha(tx, ty, w, h, 0x203040, 230);
		g.drawBoxBorder(tx, w, ty, h, 0x606060);
		g.drawString(line1, tx + 6, ty + 12, stateColor(row.state), 2);
		g.drawString(line2, tx + 6, ty + 24, 0xFFFFFF, 0);
	}

	private int cellColor(String state, boolean hover, boolean selected)
	{
		if (selected)
		{
			return 0x3A4A20;
		}
		if ("collected".equals(state))
		{
			return hover ? 0x1F5F1F : 0x0F3F0F;
		}
		if ("missing".equals(state))
		{
			return hover ? 0x5F1F1F : 0x2F0F0F;
		}
		if ("unavailable".equals(state))
		{
			return hover ? 0x4A4A20 : 0x2A2A18;
		}
		return hover ? 0x3A3A48 : 0x222222;
	}

	private int stateColor(String state)
	{
		if ("collected".equals(state))
		{
			return 0x88FF88;
		}
		if ("missing".equals(state))
		{
			return 0xFF8888;
		}
		if ("unavailable".equals(state))
		{
			return 0xC8C070;
		}
		return 0xFFFFFF;
	}

	private int rateColor(String rate, String state)
	{
		if ("unavailable".equals(state) || "not available".equalsIgnoreCase(rate))
		{
			return 0xC8C070;
		}
		if ("unknown".equalsIgnoreCase(rate))
		{
			return 0x888888;
		}
		return 0xB0D0FF;
	}

	private String prettyState(String state)
	{
		if ("collected".equals(state))
		{
			return "Collected";
		}
		if ("missing".equals(state))
		{
			return "Missing";
		}
		if ("unavailable".equals(state))
		{
			return "Unavailable";
		}
		// Unrecognised states are shown exactly as the server sent them.
		return state == null || state.isEmpty() ? "Unknown" : state;
	}

	private void rebuildVisibleItems()
	{
		visibleItems.clear();
		// On the overview, when the server sent no grid rows, recent unlocks fill the grid
		// instead.
		List<Row> source = itemRows.isEmpty() && !recentRows.isEmpty() && tab == 0 ? recentRows : itemRows;
		for (Row row : source)
		{
			// Placeholder rows bypass the filter and search, so "empty" and "error" messages stay
			// visible.
			if ("empty".equals(row.kind) || "error".equals(row.kind))
			{
				visibleItems.add(row);
				continue;
			}
			if (filter == 1 && !"collected".equals(row.state))
			{
				continue;
			}
			if (filter == 2 && !"missing".equals(row.state))
			{
				continue;
			}
			// Only a one-character query filters locally, by title substring: "a" keeps any title
			// containing "a". Longer queries are answered by the server's search rows, and the
			// overview is never filtered.
			if (!searchQuery.isEmpty() && searchQuery.length() < 2 && tab != 0)
			{
				if (row.title.toLowerCase(Locale.ENGLISH).indexOf(searchQuery.toLowerCase(Locale.ENGLISH)) < 0)
				{
					continue;
				}
			}
			visibleItems.add(row);
		}
		sortVisibleItems();
	}

	private void sortVisibleItems()
	{
		if (visibleItems.size() < 2)
		{
			return;
		}
		final int mode = sort;
		Collections.sort(visibleItems, (a, b) ->
		{
			// Empty and error rows compare as greater, which moves them to the end.
			if ("empty".equals(a.kind) || "error".equals(a.kind))
			{
				return 1;
			}
			if ("empty".equals(b.kind) || "error".equals(b.kind))
			{
				return -1;
			}
			if (mode == 1)
			{
				// Missing rows come first, then collected, unavailable and any other state.
				int diff = Integer.compare(stateRank(a.state), stateRank(b.state));
				if (diff != 0)
				{
					return diff;
				}
			}
			else if (mode == 2)
			{
				long qa = parseQty(a.qty);
				long qb = parseQty(b.qty);
				int diff = Long.compare(qb, qa);
				if (diff != 0)
				{
					return diff;
				}
			}
			String ta = a.title == null ? "" : a.title.toLowerCase(Locale.ENGLISH);
			String tb = b.title == null ? "" : b.title.toLowerCase(Locale.ENGLISH);
			return ta.compareTo(tb);
		});
	}

	private static int stateRank(String state)
	{
		if ("missing".equals(state))
		{
			return 0;
		}
		if ("collected".equals(state))
		{
			return 1;
		}
		if ("unavailable".equals(state))
		{
			return 2;
		}
		return 3;
	}

	private static long parseQty(String qty)
	{
		if (qty == null || qty.isEmpty())
		{
			return 0L;
		}
		int slash = qty.indexOf('/');
		// Only the part before a slash is read, and '%' is removed: "12/40" gives 12, "75%" gives
		// 75, and text that is not a number gives 0.
		String head = slash >= 0 ? qty.substring(0, slash) : qty;
		try
		{
			return Long.parseLong(head.trim().replace("%", ""));
		}
		catch (NumberFormatException ex)
		{
			return 0L;
		}
	}

	private void request(boolean force)
	{
		if (!visible)
		{
			return;
		}
		long now = System.currentTimeMillis();
		// Without force, a request already in flight blocks a new one. With force, the older reply
		// may still arrive and be applied.
		if (!force && loading)
		{
			return;
		}
		loading = true;
		status = "";
		requestStartedAt = now;
		requestLastSentAt = now;
		retryCount = 0;
		// Resets the retry clock, so updateRequestState can resend this category once.
		mc.sendCommandString("collections " + requestCategory());
	}

	private void requestSource()
	{
		searchActive = false;
		loading = true;
		status = "";
		requestStartedAt = requestLastSentAt = System.currentTimeMillis();
		retryCount = 0;
		String root = TABS[tab];
		// Example: on the bosses tab with source key "12" this sends "collections bosses:12".
		String payload = selectedSourceKey == null || selectedSourceKey.isEmpty() ? root : root + ":" + selectedSourceKey;
		mc.sendCommandString("collections " + payload);
	}

	private void requestSearch()
	{
		searchActive = true;
		loading = true;
		status = "";
		requestStartedAt = requestLastSentAt = System.currentTimeMillis();
		retryCount = 0;
		// Server search is not tied to a tab; applyCategory keeps the current tab when the reply's
		// category is "search".
		mc.sendCommandString("collections search:" + searchQuery.trim());
	}

	/**
	 * The search form is only used after a search was sent and while the query holds at least two
	 * characters; source keys are only appended on tabs that show a source list.
	 */
	private String requestCategory()
	{
		if (searchQuery.length() >= 2 && searchActive)
		{
			return "search:" + searchQuery.trim();
		}
		String base = TABS[tab];
		if (selectedSourceKey != null && !selectedSourceKey.isEmpty() && (tab == 1 || tab == 3 || tab == 4 || tab == 5))
		{
			return base + ":" + selectedSourceKey;
		}
		return base;
	}

	private void applyCategory(String category)
	{
		if (category == null)
		{
			category = "overview";
		}
		// A colon at index 0 is not treated as a separator. Example: "activity:seen" selects tab 4
		// and stores "seen" as the source key.
		int colon = category.indexOf(':');
		String source = "";
		if (colon > 0)
		{
			source = category.substring(colon + 1);
			category = category.substring(0, colon);
		}
		if ("search".equals(category))
		{
			return;
		}
		for (int i = 0; i < TABS.length; i++)
		{
			if (TABS[i].equals(category))
			{
				tab = i;
				break;
			}
		}
		// Reply categories that differ from the tab words are mapped to their tabs here. Unknown
		// categories, such as an error category, leave the tab unchanged.
		if ("npcs".equals(category))
		{
			tab = 1;
		}
		if ("seen".equals(category) || "pickups".equals(category) || "actions".equals(category))
		{
			tab = 4;
		}
		if (!source.isEmpty())
		{
			selectedSourceKey = source;
		}
	}

	private void updateRequestState()
	{
		if (!loading)
		{
			return;
		}
		long now = System.currentTimeMillis();
		if (now - requestStartedAt >= REQUEST_TIMEOUT_MILLIS)
		{
			loading = false;
			status = "No response. Press Refresh to retry.";
			return;
		}
		// Resends only once. After that the request simply waits for the 8-second timeout above.
		if (retryCount == 0 && now - requestLastSentAt >= REQUEST_RETRY_MILLIS)
		{
			retryCount = 1;
			requestLastSentAt = now;
			mc.sendCommandString("collections " + requestCategory());
		}
	}

	private void layout()
	{
		int maxW = Math.max(8, mc.getGameWidth() - 8);
		int maxH = Math.max(8, mc.getGameHeight() - 8);
		width = Math.min(MAX_WIDTH, maxW);
		height = Math.min(MAX_HEIGHT, maxH);
		// Example: a 512x346 game area gives a 504x338 panel. A 400-pixel-wide area keeps the
		// panel at 392 pixels wide, because 420 would not fit.
		if (width < MIN_WIDTH && maxW >= MIN_WIDTH)
		{
			width = MIN_WIDTH;
		}
		if (height < MIN_HEIGHT && maxH >= MIN_HEIGHT)
		{
			height = MIN_HEIGHT;
		}
		x = Math.max(0, (mc.getGameWidth() - width) / 2);
		y = Math.max(0, (mc.getGameHeight() - height) / 2);
	}

	private void scrollActive(int rows)
	{
		int step = Math.max(1, Math.abs(rows));
		// A mouse within 168 pixels of the panel's left edge scrolls the source list by 22-pixel
		// rows; anywhere else scrolls the grid.
		if (!sourceRows.isEmpty() && (tab == 1 || tab == 3 || tab == 4 || tab == 5) && mc.mouseX < x + 168)
		{
			sourceScroll = Math.max(0, Math.min(maxSourceScroll(), sourceScroll + (rows > 0 ? step * 22 : -step * 22)));
			return;
		}
		// The column count is estimated from the panel width rather than taken from drawItemGrid.
		// Example: width 680 gives (680-188)/52 = 9.
		int cols = Math.max(1, (width - 188) / GRID_CELL_W);
		gridScroll = Math.max(0, Math.min(maxGridScroll(), gridScroll + (rows > 0 ? step * cols : -step * cols)));
	}

	private int maxSourceScroll()
	{
		int contentH = height - 148;
		// Example: 20 sources in a 460-pixel panel allow 20*22 - 312 = 128 pixels of scroll.
		return Math.max(0, sourceRows.size() * 22 - Math.max(1, contentH));
	}

	private int maxGridScroll()
	{
		// Rebuilding here re-sorts visibleItems as a side effect, which is why selectedItem is
		// reset around calls that clamp the grid.
		rebuildVisibleItems();
		int gridH = height - 148;
		boolean splitList = !sourceRows.isEmpty() && (tab == 1 || tab == 3 || tab == 4 || tab == 5);
		int contentW = splitList ? width - 22 - Math.min(SOURCE_WIDTH, width / 3) : width - 24;
		int scrollerW = SCROLLBAR_GUTTER;
		int cols = Math.max(1, (contentW - scrollerW) / GRID_CELL_W);
		int rows = Math.max(1, (gridH - 8) / GRID_CELL_H);
		// Example: 100 items in a 680-wide split panel give (510-16)/52 = 9 columns by 7 rows, so
		// the first item can be at most 37.
		return Math.max(0, visibleItems.size() - (cols * rows));
	}

	/**
	 * Pressing inside the pane starts a drag and leaves the click for the row and cell checks;
	 * while held, each 18 pixels of movement scrolls one step, and the remainder carries to the
	 * next frame.
	 */
	private void handleDrag(int bx, int by, int bw, int bh, boolean sourceList)
	{
		if (mc.currentMouseButtonDown != 1)
		{
			draggingGrid = false;
			draggingSources = false;
			dragCarry = 0;
			return;
		}
		if (mc.mouseButtonClick == 1 && inBox(bx, by, bw, bh))
		{
			if (sourceList)
			{
				draggingSources = true;
			}
			else
			{
				draggingGrid = true;
			}
			dragLastY = mc.mouseY;
			dragCarry = 0;
			searchFocused = false;
			return;
		}
		if (!(sourceList ? draggingSources : draggingGrid))
		{
			return;
		}

		int dy = mc.mouseY - dragLastY;
		dragLastY = mc.mouseY;
		dragCarry += dy;
		// Moving the pointer down scrolls toward the top, so the content follows the drag.
		while (dragCarry >= DRAG_PIXELS)
		{
			scrollActive(-1);
			dragCarry -= DRAG_PIXELS;
		}
		while (dragCarry <= -DRAG_PIXELS)
		{
			scrollActive(1);
			dragCarry += DRAG_PIXELS;
		}
		// Clicks are swallowed while a drag continues, so releasing over a cell does not select
		// it.
		mc.setMouseClick(0);
	}

	private void drawItemIcon(MudClientGraphics g, int id, int x, int y)
	{
		drawItemIcon(g, id, x, y, false);
	}

	private void drawItemIcon(MudClientGraphics g, int id, int x, int y, boolean dimmed)
	{
		g.drawBoxAlpha(x, y, 48, 32, 0xFFFFFF, dimmed ? 90 : 128);
		g.drawBoxBorder(x, 48, y, 32, 0x8F783A);
		// A negative id draws "-". An id with no item definition, or a sprite draw that throws,
		// draws "?".
		if (id < 0)
		{
			g.drawColoredStringCentered(x + 24, "-", 0xAAAAAA, 0, 0, y + 21);
			return;
		}
		ItemDef def = EntityHandler.getItemDef(id);
		if (def == null)
		{
			g.drawColoredStringCentered(x + 24, "?", 0xAAAAAA, 0, 0, y + 21);
			return;
		}
		try
		{
			g.drawSpriteClipping(mc.spriteSelect(def), x, y - 1, 48, 32, def.getPictureMask(), 0, def.getBlueMask(), false, 0, 1);
			if (dimmed)
			{
				g.drawBoxAlpha(x, y, 48, 32, 0, 90);
			}
		}
		catch (Exception ignored)
		{
			g.drawColoredStringCentered(x + 24, "?", 0xAAAAAA, 0, 0, y + 21);
		}
	}

	private void button(MudClientGraphics g, int bx, int by, int bw, int bh, String label, boolean hover)
	{
		g.drawBoxAlpha(bx, by, bw, bh, hover ? 0x715C2B : 0x423A2A, 230);
		g.drawBoxBorder(bx, bw, by, bh, 0xE0BE60);
		g.drawColoredStringCentered(bx + bw / 2, label, 0xFFF0B0, 0, 0, by + 12);
	}

	private boolean inBox(int bx, int by, int bw, int bh)
	{
		// Edges are half-open: the right and bottom edges are outside the box.
		return mc.mouseX >= bx && mc.mouseX < bx + bw && mc.mouseY >= by && mc.mouseY < by + bh;
	}

	private String shorten(String text, int maxWidth, int font)
	{
		if (text == null)
		{
			return "";
		}
		if (mc.getSurface().stringWidth(font, text) <= maxWidth)
		{
			return text;
		}
		// Drops one character at a time until the text plus "..." fits. At least one character is
		// always kept, so a very narrow width can still overflow.
		while (text.length() > 1 && mc.getSurface().stringWidth(font, text + "...") > maxWidth)
		{
			text = text.substring(0, text.length() - 1);
		}
		return text + "...";
	}

	private static Row parseV2(String line)
	{
		// The -1 limit keeps trailing empty fields. The fields are kind|id|title|state|qty, then
		// optional detail, source and rate, with rate defaulting to "unknown".
		String[] parts = line.split("\\|", -1);
		if (parts.length < 5)
		{
			return null;
		}
		String kind = clean(parts[0], 12);
		int id = parseInt(parts[1], -1);
		String title = clean(parts[2], 72);
		String state = clean(parts[3], 16);
		String qty = clean(parts[4], 32);
		String detail = parts.length > 5 ? clean(parts[5], 180) : "";
		String source = parts.length > 6 ? clean(parts[6], 72) : "";
		String rate = parts.length > 7 ? clean(parts[7], 48) : "unknown";
		return new Row(kind, id, title, state, qty, detail, source, rate);
	}

	private static Row parseV1(String line)
	{
		String[] parts = line.split("\\|", -1);
		if (parts.length < 4)
		{
			return null;
		}
		String kind = clean(parts[0], 12);
		String title = clean(parts[1], 72);
		String qty = clean(parts[2], 32);
		String detail = clean(parts[3], 180);
		int id = parts.length >= 5 ? parseInt(parts[4], -1) : -1;
		// v1 lines have no state field, so a quantity of exactly "0" means missing and anything
		// else means collected.
		String state = "0".equals(qty) ? "missing" : "collected";
		return new Row(kind, id, title, state, qty, detail, "", "unknown");
	}

	private static int parseInt(String text, int fallback)
	{
		// Blank text or a lone "-" returns the fallback without trying to parse.
		if (text == null || text.trim().isEmpty() || "-".equals(text.trim()))
		{
			return fallback;
		}
		try
		{
			return Integer.parseInt(text.trim());
		}
		catch (NumberFormatException ex)
		{
			return fallback;
		}
	}

	private static String clean(String text, int max)
	{
		if (text == null)
		{
			return "";
		}
		text = text.replace('\r', ' ').replace('\n', ' ').trim();
		// The result never exceeds max for max of 3 or more: with max 12, a long value keeps 9
		// characters plus "...".
		return text.length() <= max ? text : text.substring(0, Math.max(0, max - 3)) + "...";
	}

	private static final class Row
	{
		private final String kind;
		private final int id;
		private final String title;
		private final String state;
		private final String qty;
		private final String detail;
		private final String sourceLabel;
		private final String rateLabel;

		private Row(String kind, int id, String title, String state, String qty, String detail, String sourceLabel, String rateLabel)
		{
			this.kind = kind;
			this.id = id;
			this.title = title;
			// An empty state defaults to "collected", and an empty rate defaults to "unknown".
			this.state = state == null || state.isEmpty() ? "collected" : state;
			this.qty = qty == null ? "" : qty;
			this.detail = detail == null ? "" : detail;
			this.sourceLabel = sourceLabel == null ? "" : sourceLabel;
			this.rateLabel = rateLabel == null || rateLabel.isEmpty() ? "unknown" : rateLabel;
		}

		/**
		 * Builds the key that requests append after the tab word. Bosses use the row id, skills
		 * the lowercased title, and activity maps title prefixes to fixed keys, so "Pickups (34)"
		 * gives "pickups". Events map to "claims" or "wild", and other tabs fall back to the
		 * source label.
		 */
		private String sourceKeyForRequest(String rootTab)
		{
			if ("bosses".equals(rootTab) && id >= 0)
			{
				return Integer.toString(id);
			}
			if ("skills".equals(rootTab))
			{
				return title == null ? "" : title.toLowerCase(Locale.ENGLISH);
			}
			if ("activity".equals(rootTab))
			{
				String low = title == null ? "" : title.toLowerCase(Locale.ENGLISH);
				if (low.startsWith("seen"))
				{
					return "seen";
				}
				if (low.startsWith("pickup"))
				{
					return "pickups";
				}
				if (low.startsWith("action"))
				{
					return "actions";
				}
				if (low.startsWith("shop"))
				{
					return "shop";
				}
				return low;
			}
			if ("events".equals(rootTab))
			{
				String low = title == null ? "" : title.toLowerCase(Locale.ENGLISH);
				if (low.contains("claim"))
				{
					return "claims";
				}
				return "wild";
			}
			return sourceLabel;
		}
	}
}
