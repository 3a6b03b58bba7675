/*
 * Drives a movable-free, screen-centred NPC lookup window that lists spawned NPCs, filters them by
 * a typed query and shows one NPC's stats and drop table. Data arrives only as text commands: the
 * window sends "npcdb ..." commands through the client and reads the replies in
 * applyServerMessage, which fills the spawn set, the search results or the selected NPC's details.
 * draw runs each frame to lay out, paint and handle clicks, while keyDown and scrollBy feed input.
 * Detail requests move through a small IDLE/LOADING/LOADED/TIMED_OUT state machine, with one
 * automatic resend, a timeout and request ids that drop stale replies. Fetched drop pages are kept
 * in a size- and age-limited cache.
 */
package com.zenvivel.interfaces.misc;

import com.zenvivel.client.entityhandling.EntityHandler;
import com.zenvivel.client.entityhandling.defs.ItemDef;
import com.zenvivel.client.entityhandling.defs.NPCDef;

import orsc.Config;
import orsc.graphics.gui.Panel;
import orsc.graphics.two.MudClientGraphics;
import orsc.mudclient;
import orsc.osConfig;

public final class NpcDatabaseInterface {
	/**
	 * Window size, plus the NPC list's row height and row count. DROP_ROWS is both the drop rows
	 * drawn and the local page size when the server sends every drop at once.
	 */
	private static final int WINDOW_WIDTH = 500, WINDOW_HEIGHT = 310,
		LIST_ROW_HEIGHT = 34, LIST_ROWS = 6, DROP_ROWS = 4;
	private static final int LIST_WIDTH = 210, SEARCH_X_OFFSET = 279, SEARCH_Y_OFFSET = 31,
		SEARCH_WIDTH = 205, SEARCH_HEIGHT = 18;
	/**
	 * A detail request that gets no reply within DETAIL_TIMEOUT_MILLIS ends; one resend happens
	 * after DETAIL_RETRY_MILLIS of silence.
	 */
	private static final long DETAIL_TIMEOUT_MILLIS = 7500L,
		DETAIL_RETRY_MILLIS = 2500L;

	/**
	 * Cached drop pages older than five minutes are dropped on lookup, and the cache never keeps
	 * more than DROP_CACHE_MAX_PAGES entries.
	 */
	private static final long DROP_CACHE_MILLIS = 300000L;
	private static final int DROP_CACHE_MAX_PAGES = 128;
	/**
	 * Scroll signals closer together than this count as one gesture, which moves the drop table by
	 * at most one page.
	 */
	private static final long DROP_GESTURE_RESET_MILLIS = 220L;
	/**
	 * open() skips re-requesting the spawn list if it loaded less than 30 seconds ago.
	 */
	private static final long SPAWN_CATALOGUE_REFRESH_MILLIS = 30000L;
	private static final int TEXT_YELLOW = 0xFF5548, TEXT_RED = 0xFFFF00;
	private static final String THEME_SETTING_KEY = "interface_theme_npc_database_v1";

	private final mudclient mc;
	private int themeIndex;
	/**
	 * IDLE is only the initial state; requestNpcDetail sets LOADING, and a reply or cache hit sets
	 * LOADED. The timeout sets TIMED_OUT, or LOADED again when a page change was in flight over
	 * visible drops.
	 */
	private enum DetailState { IDLE, LOADING, LOADED, TIMED_OUT }
	/**
	 * One parsed drop row; chance is a fraction where 1.0 is certain, as formatChance reads it.
	 */
	private static final class NpcDrop {
		private final int itemId;
		private final long amount;
		private final boolean noted;
		private final double chance;
		private final String condition;
		private final String source;
		private NpcDrop(final int itemId, final long amount, final boolean noted, final double chance, final String condition, final String source) {
			this.itemId = itemId;
			this.amount = amount;
			this.noted = noted;
			this.chance = chance;
			// Missing condition and source fall back to the same defaults used when a row has only
			// four fields.
			this.condition = condition != null ? condition : "standard";
			this.source = source != null ? source : "normal";
		}
	}

	/**
	 * A cached copy of everything a detail reply sets, keyed by "npcId:page", so revisiting a page
	 * restores it without a server round trip.
	 */
	private static final class DropPageSnapshot {
		/**
		 * pages and totalDrops are the page count and configured-drop total as shown at cache
		 * time, after the wilderness filtering.
		 */
		private final int npcId, page, pages, totalDrops, aggressive, respawn;
		private final boolean serverPaged;
		private final java.util.List<NpcDrop> drops;
		private final long createdAt;
		private DropPageSnapshot(
			final int npcId,
			final int page,
			final int pages,
			final int totalDrops,
			final int aggressive,
			final int respawn,
			final boolean serverPaged,
			final java.util.List<NpcDrop> drops,
			final long createdAt
		) {
			this.npcId = npcId;
			this.page = page;
			this.pages = pages;
			this.totalDrops = totalDrops;
			this.aggressive = aggressive;
			this.respawn = respawn;
			this.serverPaged = serverPaged;
			this.drops = drops;
			this.createdAt = createdAt;
		}
	}

	private boolean visible;
	/**
	 * selectedAggressive and selectedRespawn use -1 for "not yet known", which the detail panel
	 * shows as "Loading". activeDetailRequestId is the id the next detail reply must carry.
	 * requestedDropPage is the page last asked for, which can differ from dropPage while a page
	 * change is loading.
	 */
	private int x, y, searchControl = -1, lastWidth = -1, lastHeight = -1,
		selectedNpcId = -1, listPage, dropPage, selectedAggressive = -1,
		selectedRespawn = -1, detailRequestSequence, activeDetailRequestId,
		requestedDropPage, totalDropPages = 1, totalConfiguredDrops;
	/**
	 * serverPagedDrops means drops holds just one server page, not the full table.
	 * pagingWithVisibleDrops keeps the old page on screen while the next one loads.
	 * dropScrollGestureLatched blocks further page moves until a scroll pause.
	 */
	private boolean spawnCatalogueLoaded, serverPagedDrops, pagingWithVisibleDrops,
		dropScrollGestureLatched;
	private long spawnCatalogueLoadedAt, detailRequestStartedAt,
		detailLastSendAt, lastDropScrollSignalAt;
	private int detailRetryCount;
	private DetailState detailState = DetailState.IDLE;
	private Panel searchPanel;
	private String previousQuery = "", serverSearchQuery = "";

	/**
	 * Defaults only; applyTheme overwrites these colour and alpha fields from the saved palette
	 * during construction.
	 */
	private int CLASSIC_GRAY = 0xE4E4E4, PANEL_GRAY = 0xD8D8D8,
		ROW_GRAY = 0xEEEEEE, ROW_GRAY_ALT = 0xC8C8C8, COOL_SELECTED = 0xF4F4F4, COOL_HOVER = 0xDEDEDE, COOL_BORDER = 0x5A8FE3, HEADER_GRAY = 0xEAEAEA;
	private int MAIN_ALPHA = 44, HEADER_ALPHA = 72, PANEL_ALPHA = 62, ROW_ALPHA = 52;
	/**
	 * Ids the server matched for serverSearchQuery. They are kept only while the typed query still
	 * equals that string.
	 */
	private final java.util.List<Integer> serverSearchResults = new java.util.ArrayList<Integer>();
	/**
	 * Insertion-ordered set of NPC ids the server reports as spawned; only these ids ever appear
	 * in the list.
	 */
	private final java.util.Set<Integer> spawnedNpcIds = new java.util.LinkedHashSet<Integer>();
	private final java.util.List<NpcDrop> drops = new java.util.ArrayList<NpcDrop>();
	/**
	 * LinkedHashMap keeps insertion order, so the first key is the oldest insert and is evicted
	 * first. Re-putting an existing key does not move it.
	 */
	private final java.util.Map<String, DropPageSnapshot> dropPageCache =
		new java.util.LinkedHashMap<String, DropPageSnapshot>();
	private final PagedScrollBar npcPageScrollBar =
		new PagedScrollBar(),
		dropPageScrollBar = new PagedScrollBar();

	public NpcDatabaseInterface(final mudclient mc) {
		this.mc = mc;
		// The saved theme name is turned back into a palette index before colours and layout are
		// built, so the first draw already uses it.
		themeIndex = InterfaceThemePalette.loadIndex(mudclient.loadClientSettingValue(
			THEME_SETTING_KEY, "arctic"), 4);
		applyTheme();
		rebuildLayout();
	}

	/**
	 * Copies the selected palette into the colour fields read by every draw call, so a theme
	 * change takes effect on the next frame without rebuilding the panel.
	 */
	private void applyTheme() {
		final InterfaceThemePalette.Palette palette = InterfaceThemePalette.palette(themeIndex);
		CLASSIC_GRAY = palette.surfaceColor;
		PANEL_GRAY = palette.panelColor;
		ROW_GRAY = palette.rowColorA;
		ROW_GRAY_ALT = palette.rowColorB;
		COOL_SELECTED = palette.selectedColor;
		COOL_HOVER = palette.hoverColor;
		COOL_BORDER = InterfaceThemePalette.accent(themeIndex, 2);
		HEADER_GRAY = palette.headerColor;
		MAIN_ALPHA = palette.mainAlpha;
		HEADER_ALPHA = palette.headerAlpha;
		PANEL_ALPHA = palette.panelAlpha;
		ROW_ALPHA = palette.rowAlphaA;
	}

	public boolean isVisible() { return visible; }

	/**
	 * True only while the window shows and its search box has focus, so callers can send keys here
	 * instead of elsewhere.
	 */
	public boolean hasTextFocus() {
		return visible && searchPanel != null && searchPanel.focusOn(searchControl);
	}

	/**
	 * Also called by every server reply except the spawn list, so a reply can pop the window open.
	 * Each call resets both scroll bars and refocuses the search box without raising the Android
	 * keyboard.
	 */
	public void open() {
		visible = true;
		npcPageScrollBar.reset();
		dropPageScrollBar.reset();
		ensureLayout();
		focusSearch(false);

		// Example: if the list loaded 12 s ago, 12000 < 30000 and no request is sent; at 31 s a
		// fresh "npcdb spawns" goes out.
		if(spawnCatalogueLoaded
			&& System.currentTimeMillis() - spawnCatalogueLoadedAt
				< SPAWN_CATALOGUE_REFRESH_MILLIS) {
			return;
		}

		mc.sendCommandString("npcdb spawns");
	}

	public void close() {
		visible = false;
		npcPageScrollBar.reset();
		dropPageScrollBar.reset();
		// On Android, hides the on-screen keyboard if the client reports it is showing.
		if(Config.isAndroid() && osConfig.F_SHOWING_KEYBOARD && mudclient.clientPort != null) mudclient.clientPort.closeKeyboard();
	}

	/**
	 * Keys are used only while the search box has focus; then it returns true so the caller does
	 * not act on them too. Enter (10 or 13) with a non-empty trimmed query also asks the server to
	 * search, which can match NPCs by their item drops.
	 */
	public boolean keyDown(final int keyCode) {
		if(!visible || searchPanel == null || !searchPanel.focusOn(searchControl)) return false;
		searchPanel.keyPress(keyCode);
		if(keyCode == 10 || keyCode == 13) {
			final String query = normalizedQuery();
			if(query.length() > 0) mc.sendCommandString("npcdb search " + query);
		}
		return true;
	}

	public void applyServerMessage(final String rawMessage) {
		if(rawMessage == null) return;
		// '%' and both carriage-return forms become '\n', so every later split uses one line
		// separator.
		final String message = rawMessage.replace('%', '\n').replace("\r\n", "\n").replace('\r', '\n');

		if(message.startsWith("@@npcdb:open@@")) { open(); return; }
		// Spawn list reply: a header line, then comma-separated ids. Ids that don't parse or fall
		// outside the NPC table are skipped.
		if(message.startsWith("@@npcdb:spawns@@")) {
			spawnedNpcIds.clear();
			final String payload = afterFirstLine(message);
			if(payload.length() > 0) {
				for(String token : payload.split(",")) {
					try {
						final int id = Integer.parseInt(token.trim());
						if(id >= 0 && id < EntityHandler.npcCount()) spawnedNpcIds.add(id);
					} catch(final NumberFormatException ignored) {}
				}
			}
			spawnCatalogueLoaded = true;
			spawnCatalogueLoadedAt = System.currentTimeMillis();
			// Keeps earlier search hits and the selection consistent with the new spawn set; a
			// selected NPC that is no longer spawned is cleared.
			serverSearchResults.retainAll(spawnedNpcIds);
			if(!spawnedNpcIds.contains(selectedNpcId)) selectedNpcId = -1;
			listPage = 0;
			return;
		}

		// Search hits are stored without duplicates. They are tied to whatever query is in the box
		// when the reply arrives, so typing something else before it lands makes draw discard
		// them.
		if(message.startsWith("@@npcdb:search@@")) {
			open();
			serverSearchResults.clear();
			final String payload = afterFirstLine(message);
			if(payload.length() > 0) {
				for(String token : payload.split(",")) {
					try {
						final int id = Integer.parseInt(token.trim());
						if(id >= 0 && id < EntityHandler.npcCount() && !serverSearchResults.contains(id)) serverSearchResults.add(id);
					} catch(final NumberFormatException ignored) {}
				}
			}
			serverSearchQuery = normalizedQuery();
			listPage = 0;
			return;
		}

		if(!message.startsWith("@@npcdb:detail:")) return;
		open();

		// "@@npcdb:detail:" is 15 characters, so the header runs from index 15 to the next "@@".
		// Example: "@@npcdb:detail:42:1:60:7:0:3:9@@" gives npc 42, aggressive 1, respawn 60,
		// request 7, page 0 of 3, 9 drops.
		final int headerEnd = message.indexOf("@@", 15);
		if(headerEnd < 0) return;

		final String[] header = message.substring(15, headerEnd).split(":");
		if(header.length < 3) return;

		final int parsedNpcId, parsedAggressive, parsedRespawn, requestId;
		final int parsedDropPage, parsedTotalPages, totalDrops;
		try {
			parsedNpcId = Integer.parseInt(header[0]);
			parsedAggressive = Integer.parseInt(header[1]);
			parsedRespawn = Integer.parseInt(header[2]);
			// A three-field header is the unpaged form: request id 0 skips the stale-reply check,
			// and the whole table comes in one reply that is paged locally.
			if(header.length >= 7) {
				requestId = Integer.parseInt(header[3]);
				parsedDropPage = Integer.parseInt(header[4]);
				parsedTotalPages = Integer.parseInt(header[5]);
				totalDrops = Integer.parseInt(header[6]);
			} else {
				requestId = 0;
				parsedDropPage = 0;
				parsedTotalPages = 1;
				totalDrops = -1;
			}
		} catch(final NumberFormatException ignored) {
			return;
		}

		// Drops replies for a different NPC than the one selected, or with an id other than the
		// latest request. This keeps a slow reply from overwriting a newer selection or page.
		if((selectedNpcId >= 0 && parsedNpcId != selectedNpcId)
			|| (requestId > 0 && requestId != activeDetailRequestId)) return;

		selectedNpcId = parsedNpcId;
		selectedAggressive = parsedAggressive;
		selectedRespawn = parsedRespawn;
		drops.clear();

		// Each body line is "itemId|amount|noted|chance[|condition[|source]]"; lines with fewer
		// than four fields or bad numbers are skipped.
		String body = message.substring(headerEnd + 2).replace("\r", "").trim();
		int filteredWilderness = 0;
		if(body.length() > 0) {
			for(final String row : body.split("\n")) {
				final String[] parts = row.trim().split("\\|");
				try {
					if(parts.length >= 4) {
						final String condition = parts.length > 4 ? parts[4] : "standard";
						final String source = parts.length > 5 ? parts[5] : "normal";
						// Wilderness event drops show only while their condition says the event is
						// active; the others are counted so the total can be reduced.
						if("wilderness_event".equals(source) && !"event_active".equals(condition)) {
							filteredWilderness++;
							continue;
						}
						drops.add(new NpcDrop(
							Integer.parseInt(parts[0]),
							Long.parseLong(parts[1]),
							Integer.parseInt(parts[2]) == 1,
							Double.parseDouble(parts[3]),
							condition,
							source));
					}
				} catch(final NumberFormatException ignored) {}
			}
		}
		serverPagedDrops = header.length >= 7;
		dropPage = serverPagedDrops ? Math.max(0, parsedDropPage) : 0;
		// Server-paged replies trust the sent page count. Otherwise pages are counted locally: 10
		// drops give (10 + 3) / 4 = 3 pages.
		totalDropPages = serverPagedDrops ? Math.max(1, parsedTotalPages)
			: Math.max(1, (drops.size() + DROP_ROWS - 1) / DROP_ROWS);
		// Example: a header total of 9 with 2 inactive wilderness rows shown on this page gives 7;
		// without a header total the local row count is used.
		totalConfiguredDrops = totalDrops >= 0
			? Math.max(0, totalDrops - filteredWilderness) : drops.size();
		pagingWithVisibleDrops = false;
		detailState = DetailState.LOADED;
		// Caches the page under the NPC id and page just stored, so a repeat visit within five
		// minutes needs no request.
		cacheCurrentDropPage();
	}

	/**
	 * Runs once per frame. Order matters: layout and request timeouts update first, a changed
	 * query resets paging, the panels paint, and clicks are handled last using hover states worked
	 * out during this frame.
	 */
	public void draw() {
		if(!visible) return;
		ensureLayout();
		updateDetailRequestState();
		final MudClientGraphics g = mc.getSurface();
		final String query = normalizedQuery();
		// A new query starts at list page 0, and server hits for an older query are thrown away
		// unless the query matches the one they were fetched for.
		if(!query.equals(previousQuery)) {
			previousQuery = query;
			listPage = 0;
			if(!query.equals(serverSearchQuery)) serverSearchResults.clear();
		}

		g.drawBoxAlpha(x, y, WINDOW_WIDTH, WINDOW_HEIGHT, CLASSIC_GRAY, MAIN_ALPHA);
		g.drawBoxBorder(x, WINDOW_WIDTH, y, WINDOW_HEIGHT, COOL_BORDER);
		g.drawBoxAlpha(x, y, WINDOW_WIDTH, 22, HEADER_GRAY, HEADER_ALPHA);
		g.drawLineHoriz(x, y + 21, WINDOW_WIDTH, COOL_BORDER);
		g.drawString("AlreDor NPC Database", x + 8, y + 16, TEXT_YELLOW, 1);

		final boolean closeHovered = inBox(x + WINDOW_WIDTH - 99, y, 99, 22);
		g.drawBox(x + WINDOW_WIDTH - 99, y, 99, 22, closeHovered ? 0xD52B2B : 0xA31616);
		g.drawColoredStringCentered(x + WINDOW_WIDTH - 50, "Close", 0xFFFFFF, 0, 1, y + 16);

		final int themeX = x + 287;
		final boolean themeHovered = inBox(themeX, y + 2, 110, 18);
		drawButton(g, themeX, y + 2, 110, 18, InterfaceThemePalette.buttonLabel(themeIndex),
			themeHovered, true);

		g.drawBoxAlpha(x + 5, y + 27, LIST_WIDTH, 258, PANEL_GRAY, PANEL_ALPHA);
		g.drawBoxBorder(x + 5, LIST_WIDTH, y + 27, 258, COOL_BORDER);

		final java.util.List<Integer> filtered = filteredNpcIds(query);
		g.drawString(spawnCatalogueLoaded ? "Spawned NPCs: " + filtered.size() : "Loading spawned NPCs...",
			x + 10, y + 43, TEXT_YELLOW, 1);
		drawNpcList(g, filtered);

		g.drawBoxAlpha(x + 220, y + 27, 275, 258, PANEL_GRAY, PANEL_ALPHA);
		g.drawBoxBorder(x + 220, 275, y + 27, 258, COOL_BORDER);
		g.drawString("Search:", x + 229, y + 43, TEXT_RED, 1);
		g.drawBox(x + SEARCH_X_OFFSET, y + SEARCH_Y_OFFSET, SEARCH_WIDTH, SEARCH_HEIGHT, 0x000000);
		g.drawBoxBorder(x + SEARCH_X_OFFSET, SEARCH_WIDTH, y + SEARCH_Y_OFFSET, SEARCH_HEIGHT,
			searchPanel.focusOn(searchControl) ? 0xF2B13A : COOL_BORDER);
		// The text panel gets mouse input before painting so a click can move focus on the same
		// frame.
		searchPanel.handleMouse(mc.mouseX, mc.mouseY, mc.currentMouseButtonDown, mc.lastMouseButtonDown);
		searchPanel.drawPanel();

		drawSelectedNpc(g);
		g.drawString("Type an NPC name. Press Enter to also search item drops.", x + 9, y + WINDOW_HEIGHT - 8, TEXT_YELLOW, 0);
		handleClick(closeHovered, themeHovered, filtered);
	}

	/**
	 * Draws six rows of the current list page with portrait, name, derived level and id. Empty
	 * rows draw as background only. Returns nothing: paging state lives in listPage.
	 */
	private void drawNpcList(final MudClientGraphics g, final java.util.List<Integer> filtered) {
		final int pages = Math.max(1, (filtered.size() + LIST_ROWS - 1) / LIST_ROWS);
		// Clamps the page because the filtered list can shrink between frames; 7 results give 2
		// pages, so a stale page 5 becomes 1.
		listPage = Math.max(0, Math.min(listPage, pages - 1));
		final int start = listPage * LIST_ROWS;
		for(int row = 0; row < LIST_ROWS; row++) {
			final int index = start + row, rowY = y + 48 + row * LIST_ROW_HEIGHT;
			final boolean hover = index < filtered.size() && inBox(x + 7, rowY, 192, LIST_ROW_HEIGHT);
			final int npcId = index < filtered.size() ? filtered.get(index) : -1;
			g.drawBoxAlpha(x + 7, rowY, 192, LIST_ROW_HEIGHT - 1, npcId == selectedNpcId ? COOL_SELECTED : hover ? COOL_HOVER : row % 2 == 0 ? ROW_GRAY : ROW_GRAY_ALT, npcId == selectedNpcId ? 196 : hover ? 184 : ROW_ALPHA);
			if(npcId < 0) continue;
			final NPCDef def = EntityHandler.getNpcDef(npcId);
			mc.drawNPCDef(def, x + 10, rowY + 1, 31, 31);
			g.drawString(def.getName(), x + 45, rowY + 13, TEXT_YELLOW, 1);
			g.drawString("Level " + combatLevel(def) + "  |  ID " + npcId, x + 45, rowY + 28, TEXT_RED, 0);
		}

		drawButton(g, x + 10, y + 256, 62, 22, "Back", inBox(x + 10, y + 256, 62, 22), listPage > 0);
		g.drawColoredStringCentered(x + 110, (listPage + 1) + "/" + pages, TEXT_YELLOW, 0, 0, y + 264);
		final int selectedListPage = npcPageScrollBar.drawVertical(g, mc,
			x + LIST_WIDTH - 9, y + 48, 12, 204, listPage, pages, true, COOL_BORDER);
		// A non-negative return from the bar is taken as a page picked on it this frame.
		if(selectedListPage >= 0) listPage = selectedListPage;
		drawButton(g, x + 147, y + 256, 62, 22, "Next", inBox(x + 147, y + 256, 62, 22), listPage + 1 < pages);
	}

	/**
	 * Picks one view from the detail state: a prompt with no valid selection, a loading note, a
	 * timeout with Retry, an empty-table note, or the drop rows. While a page change loads over
	 * visible drops, the old rows stay drawn.
	 */
	private void drawSelectedNpc(final MudClientGraphics g) {
		if(selectedNpcId < 0 || selectedNpcId >= EntityHandler.npcCount()) {
			g.drawColoredStringCentered(x + 357, "Search the AlreDor NPC database", TEXT_YELLOW, 0, 1, y + 92);
			g.drawWrappedCenteredString("Select an NPC to view its combat stats, aggression, respawn time and current server drop table.", x + 357, y + 116, 240, 1, TEXT_RED, true);
			g.drawWrappedCenteredString("Open this database from Options > Social > NPC Database.", x + 357, y + 180, 240, 1, TEXT_YELLOW, true);
			return;
		}

		final NPCDef def = EntityHandler.getNpcDef(selectedNpcId);
		g.drawString(def.getName() + " (Level " + combatLevel(def) + ")", x + 229, y + 73, TEXT_YELLOW, 1);
		mc.drawNPCDef(def, x + 231, y + 82, 64, 72);
		g.drawString("Attack: " + def.getAtt(), x + 303, y + 94, TEXT_YELLOW, 0);
		g.drawString("Strength: " + def.getStr(), x + 303, y + 108, TEXT_RED, 0);
		g.drawString("Defense: " + def.getDef(), x + 303, y + 122, TEXT_YELLOW, 0);
		g.drawString("Hits: " + def.getHits(), x + 303, y + 136, TEXT_RED, 0);
		g.drawString("Aggressive: " + (selectedAggressive == 1 ? "Yes" : selectedAggressive == 0 ? "No" : "Loading"), x + 390, y + 94, selectedAggressive == 1 ? TEXT_RED : TEXT_YELLOW, 0);
		g.drawString("Respawn: " + (selectedRespawn >= 0 ? selectedRespawn + " ticks" : "Loading"), x + 390, y + 108, TEXT_RED, 0);
		g.drawWrappedCenteredString(def.getDescription(), x + 393, y + 137, 190, 0, TEXT_YELLOW, true);

		g.drawBoxAlpha(x + 225, y + 160, 265, 18, 0xE2E2E2, 72);
		g.drawBoxBorder(x + 225, 265, y + 160, 18, COOL_BORDER);
		g.drawString("Drop table", x + 231, y + 174, TEXT_YELLOW, 1);

		if(detailState == DetailState.LOADING && !pagingWithVisibleDrops) {
			g.drawColoredStringCentered(x + 357, "Loading configured drops...", TEXT_YELLOW, 0, 1, y + 212);
			final String retryText = detailRetryCount > 0 ? "Retrying automatically" : "Waiting for server";
			g.drawColoredStringCentered(x + 357, retryText, TEXT_RED, 0, 0, y + 230);
			return;
		}

		if(detailState == DetailState.TIMED_OUT) {
			g.drawColoredStringCentered(x + 357, "Drop data timed out", TEXT_RED, 0, 1, y + 204);
			g.drawColoredStringCentered(x + 357, "Your client is still responsive.", TEXT_YELLOW, 0, 0, y + 222);
			final boolean retryHovered = inBox(x + 317, y + 233, 80, 22);
			drawButton(g, x + 317, y + 233, 80, 22, "Retry", retryHovered, true);
			return;
		}

		if(detailState == DetailState.LOADED && drops.isEmpty()) {
			g.drawColoredStringCentered(x + 357, "No configured item drops", TEXT_RED, 0, 1, y + 212);
			return;
		}

		// When server-paged, drops already holds just this page, so rows start at index 0;
		// otherwise the page picks a 4-row slice.
		final int pages = serverPagedDrops ? totalDropPages : Math.max(1, (drops.size() + DROP_ROWS - 1) / DROP_ROWS);
		dropPage = Math.max(0, Math.min(dropPage, pages - 1));
		final int start = serverPagedDrops ? 0 : dropPage * DROP_ROWS;
		for(int row = 0; row < DROP_ROWS; row++) {
			final int index = start + row;
			if(index >= drops.size()) break;
			final NpcDrop drop = drops.get(index);
			final ItemDef item = EntityHandler.getItemDef(drop.itemId);
			final int rowY = y + 181 + row * 22;
			g.drawBoxAlpha(x + 225, rowY, 251, 21, row % 2 == 0 ? ROW_GRAY : ROW_GRAY_ALT, ROW_ALPHA);
			final String amount = drop.amount > 1 ? " x" + drop.amount : "";
			final String name = item == null ? "Unknown item " + drop.itemId : item.getName();
			g.drawString(shortenToWidth(name + amount + (drop.noted ? " (noted)" : ""), 165), x + 230, rowY + 9, TEXT_YELLOW, 0);
			final String chance = formatChance(drop.chance);
			// Right-aligns the chance text against the panel edge by subtracting its measured
			// width.
			g.drawString(chance, x + WINDOW_WIDTH - 28 - g.stringWidth(0, chance), rowY + 9, rarityColor(drop.chance), 0);
			g.drawString(shortenToWidth(describeDropRule(drop), 242), x + 230, rowY + 19, dropRuleColor(drop), 0);
		}

		final int selectedDropPage = dropPageScrollBar.drawVertical(g, mc,
			x + WINDOW_WIDTH - 22, y + 181, 12, 88, dropPage, pages,
			detailState == DetailState.LOADED, COOL_BORDER);
		if(selectedDropPage >= 0) changeDropPage(selectedDropPage);

		drawButton(g, x + 393, y + 278, 42, 18, "<", inBox(x + 393, y + 278, 42, 18), dropPage > 0);
		drawButton(g, x + 444, y + 278, 42, 18, ">", inBox(x + 444, y + 278, 42, 18), dropPage + 1 < pages);
		g.drawString((dropPage + 1) + "/" + pages + "  (" + totalConfiguredDrops + " drops)", x + 325, y + 291, TEXT_YELLOW, 0);
		if(pagingWithVisibleDrops) {
			g.drawString("Loading " + (requestedDropPage + 1) + "...", x + 231, y + 291, TEXT_RED, 0);
		}
	}

	/**
	 * Acts only on a left click (mouseButtonClick == 1) and clears that click on every path, so
	 * other interfaces never see it. Checks run in priority order: close, theme, search box,
	 * retry, list row, then paging buttons.
	 */
	private void handleClick(final boolean closeHovered, final boolean themeHovered, final java.util.List<Integer> filtered) {
		if(mc.mouseButtonClick != 1) return;
		if(closeHovered) { close(); mc.mouseButtonClick = 0; return; }
		if(themeHovered) {
			// Steps to the next theme, repaints with it and saves it so the next window built
			// starts with it.
			themeIndex = InterfaceThemePalette.next(themeIndex);
			applyTheme();
			mudclient.saveClientSettingValue(THEME_SETTING_KEY,
				InterfaceThemePalette.savedValue(themeIndex));
			mc.mouseButtonClick = 0;
			return;
		}
		if(inBox(x + SEARCH_X_OFFSET, y + SEARCH_Y_OFFSET, SEARCH_WIDTH, SEARCH_HEIGHT)) { focusSearch(true); mc.mouseButtonClick = 0; return; }

		if(detailState == DetailState.TIMED_OUT && inBox(x + 317, y + 233, 80, 22)) {
			// Retry forces a fresh send for the page that failed, skipping the cache and reusing
			// the current request id.
			requestNpcDetail(selectedNpcId, requestedDropPage, true);
			mc.mouseButtonClick = 0;
			return;
		}

		final int start = listPage * LIST_ROWS;
		for(int row = 0; row < LIST_ROWS; row++) {
			final int index = start + row;
			if(index < filtered.size() && inBox(x + 7, y + 48 + row * LIST_ROW_HEIGHT, 192, LIST_ROW_HEIGHT)) {
				// Picking an NPC always asks for drop page 0, served from cache when a fresh copy
				// exists.
				requestNpcDetail(filtered.get(index), 0, false);
				mc.mouseButtonClick = 0;
				return;
			}
		}

		final int pages = Math.max(1, (filtered.size() + LIST_ROWS - 1) / LIST_ROWS);
		// Only one paging button acts per click; drop paging goes through changeDropPage, which
		// may send a request.
		if(inBox(x + 10, y + 256, 62, 22) && listPage > 0) listPage--;
		else if(inBox(x + 147, y + 256, 62, 22) && listPage + 1 < pages) listPage++;
		else if(inBox(x + 393, y + 278, 42, 18) && dropPage > 0) changeDropPage(dropPage - 1);
		else if(inBox(x + 444, y + 278, 42, 18) && dropPage + 1 < totalDropPages) changeDropPage(dropPage + 1);
		mc.mouseButtonClick = 0;
	}

	/** Scrolling the NPC list pages through listings. A scroll over the selected details changes the drop-table page, not the selected NPC. */
	public void scrollBy(final int delta) {
		// The wheel moves one page per call whatever the size of delta; positive means forward.
		if(!visible || delta == 0) return;
		if(inBox(x + 5, y + 27, LIST_WIDTH, 258)) {
			final int pages = Math.max(1, (filteredNpcIds(normalizedQuery()).size() + LIST_ROWS - 1) / LIST_ROWS);
			listPage = Math.max(0, Math.min(pages - 1, listPage + (delta > 0 ? 1 : -1)));
			return;
		}

		if(inBox(x + 220, y + 27, 275, 258) && selectedNpcId >= 0 && detailState == DetailState.LOADED) {
			final long scrollNow = System.currentTimeMillis();
			// Signals after a pause longer than 220 ms start a new gesture. A steady stream of
			// signals keeps the latch, so one flick moves one drop page.
			if(scrollNow - lastDropScrollSignalAt > DROP_GESTURE_RESET_MILLIS) {
				dropScrollGestureLatched = false;
			}
			lastDropScrollSignalAt = scrollNow;
			if(dropScrollGestureLatched) return;

			final int pages = serverPagedDrops ? totalDropPages : Math.max(1, (drops.size() + DROP_ROWS - 1) / DROP_ROWS);
			final int newPage = Math.max(0, Math.min(pages - 1, dropPage + (delta > 0 ? 1 : -1)));
			if(newPage != dropPage) {
				dropScrollGestureLatched = true;
				changeDropPage(newPage);
			}
		}
	}

	/**
	 * Shows a cached page at once unless forceRefresh is set; otherwise sends a request and enters
	 * LOADING. Ids outside the NPC table are ignored.
	 */
	private void requestNpcDetail(
		final int npcId,
		final int page,
		final boolean forceRefresh
	) {
		if(npcId < 0 || npcId >= EntityHandler.npcCount()) return;
		final int requestedPage = Math.max(0, page);
		if(!forceRefresh) {
			final DropPageSnapshot cached = cachedDropPage(npcId, requestedPage);
			if(cached != null) {
				showCachedDropPage(cached);
				return;
			}
		}
		// For the NPC already on screen with rows loaded, this is a page change: the current rows
		// and stats stay visible instead of being reset to "Loading".
		final boolean sameNpc = selectedNpcId == npcId && detailState == DetailState.LOADED
			&& !drops.isEmpty();
		// A normal request takes a new id so replies to older requests are dropped. A forced retry
		// keeps the active id, so a late reply to the first send still counts.
		if(!forceRefresh) activeDetailRequestId = ++detailRequestSequence;
		else if(activeDetailRequestId <= 0) activeDetailRequestId = ++detailRequestSequence;

		selectedNpcId = npcId;
		if(!sameNpc) {
			selectedAggressive = -1;
			selectedRespawn = -1;
			drops.clear();
			dropPage = requestedPage;
			totalDropPages = 1;
			totalConfiguredDrops = 0;
			serverPagedDrops = false;
		}
		requestedDropPage = requestedPage;
		pagingWithVisibleDrops = sameNpc;
		detailState = DetailState.LOADING;
		// Each new request gets one automatic resend and a fresh timeout window.
		detailRetryCount = 0;
		detailRequestStartedAt = System.currentTimeMillis();
		sendNpcDetailRequest();
	}

	/**
	 * Sends "npcdb <npcId> <requestId> <page>"; the reply echoes the id and page in its header.
	 */
	private void sendNpcDetailRequest() {
		detailLastSendAt = System.currentTimeMillis();
		mc.sendCommandString("npcdb " + selectedNpcId + " "
			+ activeDetailRequestId + " " + requestedDropPage);
	}

	/**
	 * Called each frame from draw. After 7.5 s with no reply a page change falls back to the rows
	 * still shown, while a first load becomes TIMED_OUT. Until then a single resend goes out after
	 * 2.5 s without a reply.
	 */
	private void updateDetailRequestState() {
		if(detailState != DetailState.LOADING) return;
		final long now = System.currentTimeMillis();
		if(now - detailRequestStartedAt >= DETAIL_TIMEOUT_MILLIS) {
			if(pagingWithVisibleDrops) {
				pagingWithVisibleDrops = false;
				requestedDropPage = dropPage;
				detailState = DetailState.LOADED;
			} else {
				detailState = DetailState.TIMED_OUT;
			}
			return;
		}
		if(detailRetryCount == 0 && now - detailLastSendAt >= DETAIL_RETRY_MILLIS) {
			detailRetryCount = 1;
			sendNpcDetailRequest();
		}
	}

	/**
	 * Clamps the target to the known page range and does nothing while a request is loading or
	 * when the page doesn't change. Server-paged tables fetch the page (cache first); local tables
	 * just move the slice.
	 */
	private void changeDropPage(final int page) {
		if(selectedNpcId < 0 || detailState == DetailState.LOADING) return;
		final int pages = serverPagedDrops ? totalDropPages : Math.max(1, (drops.size() + DROP_ROWS - 1) / DROP_ROWS);
		final int newPage = Math.max(0, Math.min(pages - 1, page));
		if(newPage == dropPage) return;
		if(serverPagedDrops) {
			requestNpcDetail(selectedNpcId, newPage, false);
		} else {
			dropPage = newPage;
		}
	}

	/**
	 * Returns a snapshot only if it is at most five minutes old; an expired one is removed on this
	 * lookup.
	 */
	private DropPageSnapshot cachedDropPage(final int npcId, final int page) {
		final String key = dropCacheKey(npcId, page);
		final DropPageSnapshot snapshot = dropPageCache.get(key);
		if(snapshot == null) return null;
		if(System.currentTimeMillis() - snapshot.createdAt
			> DROP_CACHE_MILLIS) {
			dropPageCache.remove(key);
			return null;
		}
		return snapshot;
	}

	private void cacheCurrentDropPage() {
		// Copies drops so later clearing or refilling of the live list cannot alter the cached
		// page.
		final DropPageSnapshot snapshot = new DropPageSnapshot(selectedNpcId,
			dropPage, totalDropPages, totalConfiguredDrops, selectedAggressive,
			selectedRespawn, serverPagedDrops, new java.util.ArrayList<NpcDrop>(drops),
			System.currentTimeMillis());
		dropPageCache.put(dropCacheKey(selectedNpcId, dropPage), snapshot);
		// Evicts oldest inserts first until at most 128 pages remain.
		while(dropPageCache.size() > DROP_CACHE_MAX_PAGES) {
			final String oldest =
				dropPageCache.keySet().iterator().next();
			dropPageCache.remove(oldest);
		}
	}

	/**
	 * Restores every detail field from the snapshot and marks it LOADED with no request pending.
	 * The drop rows are copied in, so the snapshot's list is not shared.
	 */
	private void showCachedDropPage(final DropPageSnapshot snapshot) {
		selectedNpcId = snapshot.npcId;
		dropPage = snapshot.page;
		totalDropPages = snapshot.pages;
		totalConfiguredDrops = snapshot.totalDrops;
		selectedAggressive = snapshot.aggressive;
		selectedRespawn = snapshot.respawn;
		serverPagedDrops = snapshot.serverPaged;
		drops.clear();
		drops.addAll(snapshot.drops);
		requestedDropPage = dropPage;
		pagingWithVisibleDrops = false;
		detailState = DetailState.LOADED;
	}

	private String dropCacheKey(final int npcId, final int page) {
		return npcId + ":" + page;
	}

	/**
	 * Returns nothing until the spawn list has loaded. Server hits for the current query are added
	 * first, then spawned NPCs whose lower-case name contains the query or whose id equals it; an
	 * empty query matches all. The set removes duplicates, and the result is sorted by trimmed
	 * lower-case name, then id.
	 */
	private java.util.List<Integer> filteredNpcIds(final String query) {
		final java.util.Set<Integer> results =
			new java.util.LinkedHashSet<Integer>();
		if(!spawnCatalogueLoaded) return new java.util.ArrayList<Integer>();
		if(query.equals(serverSearchQuery)) {
			for(Integer serverMatch : serverSearchResults) {
				if(spawnedNpcIds.contains(serverMatch)) results.add(serverMatch);
			}
		}
		for(Integer currentNpcId : spawnedNpcIds) {
			if(currentNpcId == null) continue;
			final int id = currentNpcId;
			final NPCDef def = EntityHandler.getNpcDef(id);
			if(def == null || def.getName() == null) continue;
			if(query.length() == 0 || def.getName().toLowerCase(java.util.Locale.ENGLISH).contains(query) || String.valueOf(id).equals(query)) {
				results.add(id);
			}
		}
		final java.util.List<Integer> sorted = new java.util.ArrayList<Integer>(results);
		java.util.Collections.sort(sorted, new java.util.Comparator<Integer>() {
			public int compare(final Integer left, final Integer right) {
				final NPCDef leftDef = left == null ? null : EntityHandler.getNpcDef(left);
				final NPCDef rightDef = right == null ? null : EntityHandler.getNpcDef(right);
				final String leftName = leftDef == null || leftDef.getName() == null
					? "" : leftDef.getName().trim().toLowerCase(java.util.Locale.ENGLISH);
				final String rightName = rightDef == null || rightDef.getName() == null
					? "" : rightDef.getName().trim().toLowerCase(java.util.Locale.ENGLISH);
				final int byName = leftName.compareTo(rightName);
				if(byName != 0) return byName;
				final int leftId = left == null ? Integer.MAX_VALUE : left;
				final int rightId = right == null ? Integer.MAX_VALUE : right;
				return leftId < rightId ? -1 : leftId == rightId ? 0 : 1;
			}
		});
		return sorted;
	}

	/**
	 * Disabled buttons get a darker fill and a grey border but are still drawn; callers check the
	 * enabled condition again before acting on a click.
	 */
	private void drawButton(final MudClientGraphics g, final int bx, final int by, final int width, final int height, final String label, final boolean hovered, final boolean enabled) {
		g.drawBox(bx, by, width, height, enabled ? hovered ? 0x5A5A5A : 0x353535 : 0x303030);
		g.drawBoxBorder(bx, width, by, height, enabled ? COOL_BORDER : 0x555555);
		g.drawColoredStringCentered(bx + width / 2, label, enabled ? TEXT_YELLOW : TEXT_RED, 0, 0, by + height / 2 + 4);
	}

	/**
	 * Returns the search text trimmed and lower-cased, or "" when there is no text control or the
	 * text is null or the literal "null".
	 */
	private String normalizedQuery() {
		if(searchPanel == null || searchControl < 0) return "";
		final String text = searchPanel.getControlText(searchControl);
		return text == null || "null".equals(text) ? "" : text.trim().toLowerCase(java.util.Locale.ENGLISH);
	}

	/**
	 * Shown level is the plain average of four stats: 10, 20, 30 and 40 give 100 / 4 = 25.
	 */
	private int combatLevel(final NPCDef def) {
		return Math.max(0, (def.getAtt() + def.getStr() + def.getDef() + def.getHits()) / 4);
	}

	/**
	 * Example: 1.0 gives "Always", 0.005 gives "Very rare", 0.25 gives "25.00%"; zero itself
	 * prints "0.00%".
	 */
	private String formatChance(final double chance) {
		if(chance >= 0.999999D) return "Always";
		if(chance > 0.0D && chance < 0.01D) return "Very rare";
		return String.format(java.util.Locale.ENGLISH, "%.2f%%", chance * 100.0D);
	}

	/**
	 * Checks run in order, so a lock condition wins over any source label; remaining drops fall
	 * back to "Standard NPC drop table".
	 */
	private String describeDropRule(final NpcDrop drop) {
		if("world_locked".equals(drop.condition)) return "Currently blocked by this world's item rules";
		if("launch_locked".equals(drop.condition)) return "Locked by the launch-economy gate";
		if("members_locked".equals(drop.condition)) return "Members item blocked on this world";
		if("definition_missing".equals(drop.condition)) return "Item definition is unavailable";
		if("wilderness_event".equals(drop.source)) return "Wilderness-only event drop - active";
		if("remains".equals(drop.source)) return "Always drops; an equipped crown may consume it";
		if("kbd_mitigated".equals(drop.source)) return "KBD base rate; bad-luck protection can improve it";
		if("kbd_bonus".equals(drop.source)) return "KBD-specific bonus roll";
		if("always".equals(drop.condition)) return "Guaranteed configured drop";
		return "Standard NPC drop table";
	}

	private int dropRuleColor(final NpcDrop drop) {
		if(drop.condition.endsWith("locked") || "definition_missing".equals(drop.condition)
			|| "event_inactive".equals(drop.condition)) return TEXT_RED;
		if("always".equals(drop.condition) || "remains".equals(drop.source)) return TEXT_YELLOW;
		return TEXT_RED;
	}

	/**
	 * Cuts one character at a time until the text plus "..." fits the width at font 0, always
	 * keeping at least one character.
	 */
	private String shortenToWidth(String text, final int maxWidth) {
		if(text == null) return "";
		final MudClientGraphics g = mc.getSurface();
		if(g.stringWidth(0, text) <= maxWidth) return text;
		while(text.length() > 1 && g.stringWidth(0, text + "...") > maxWidth) text = text.substring(0, text.length() - 1);
		return text + "...";
	}

	/**
	 * Returns everything after the first newline, trimmed, or "" when the message is a single
	 * line.
	 */
	private String afterFirstLine(final String message) {
		final int firstLine = message.indexOf('\n');
		if(firstLine < 0) return "";
		return message.substring(firstLine + 1).trim();
	}

	/**
	 * Half-open test: the left and top edges count as inside, the right and bottom edges do not.
	 */
	private boolean inBox(final int bx, final int by, final int width, final int height) {
		return mc.mouseX >= bx && mc.mouseX < bx + width && mc.mouseY >= by && mc.mouseY < by + height;
	}

	private int rarityColor(final double chance) {
		return chance > 0.0D && chance < 0.01D ? TEXT_RED : TEXT_YELLOW;
	}

	private void focusSearch(final boolean opening) {
		if(searchPanel == null || searchControl < 0) return;
		searchPanel.setFocus(searchControl);
		if(opening && Config.isAndroid() && mudclient.clientPort != null) mudclient.clientPort.drawKeyboard();
	}

	/**
	 * Rebuilds only when the game area size changed since the last layout.
	 */
	private void ensureLayout() { if(lastWidth != mc.getGameWidth() || lastHeight != mc.getGameHeight()) rebuildLayout(); }

	/**
	 * Centres the window, clamping at the top-left when the game area is smaller than the window.
	 * Recreates the search panel at the new position and carries over the typed text, so a resize
	 * never clears the query.
	 */
	private void rebuildLayout() {
		final String currentText = searchPanel == null || searchControl < 0 ? "" : searchPanel.getControlText(searchControl);
		lastWidth = mc.getGameWidth();
		lastHeight = mc.getGameHeight();
		x = Math.max(0, (lastWidth - WINDOW_WIDTH) / 2);
		y = Math.max(0, (lastHeight - WINDOW_HEIGHT) / 2);
		searchPanel = new Panel(mc.getSurface(), 4);
		searchControl = searchPanel.addLeftTextEntry(x + SEARCH_X_OFFSET,
			y + SEARCH_Y_OFFSET + 9, SEARCH_WIDTH, SEARCH_HEIGHT, 1, 40, false, true);
		if(currentText != null && !"null".equals(currentText)) searchPanel.setText(searchControl, currentText);
	}
}
