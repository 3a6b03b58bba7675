/*
 * Runs a modal NPC database window with a scrollable NPC roster on the left and, on the right, the
 * selected NPC's stats above a drop table; each list has its own PagedScrollBar. The host calls
 * draw once per frame. Draw rebuilds the layout when the game size changes, advances the
 * detail-request timers, debounces the search text into "npcdb search" commands, draws, and then
 * handles the click against the same id list it drew. Server replies go through
 * applyServerMessage, which updates the spawn roster, the search results or the drop table. Drop
 * tables can arrive in several pages tied to a request id, and are cached per NPC. Favorites and
 * recent NPCs persist as comma-separated id lists in client settings.
 */
package org.alredor.interfaces.misc;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.alredor.client.entityhandling.EntityHandler;
import org.alredor.client.entityhandling.defs.ItemDef;
import org.alredor.client.entityhandling.defs.NPCDef;
import org.alredor.core.Config;
import org.alredor.core.graphics.gui.Panel;
import org.alredor.core.graphics.two.MudClientGraphics;
import org.alredor.core.mudclient;
import org.alredor.core.osConfig;

/**
 * Resizable NPC database window with a drop table view.
 *
 * The NPC list and the drop table each have their own scrollbar.
 */
public final class NpcDatabaseInterface {
	/**
	 * Shown in the title bar next to the window name.
	 */
	private static final String BUILD_MARK = "NPC DB UI 20261002-search-v2";
	/**
	 * Client-setting keys for the recent and favorite id lists, each stored as comma-separated
	 * text by joinIdList and read back by parseIdList.
	 */
	private static final String RECENT_SETTING_KEY = "npc_database_recent_v1";
	private static final String FAVORITES_SETTING_KEY = "npc_database_favorites_v1";

	/**
	 * These caps apply on games narrower than 428 or shorter than 285. On larger games
	 * rebuildLayout uses them as floors and grows the window up to 480 by 340.
	 */
	private static final int PREFERRED_WIDTH = 408;
	private static final int PREFERRED_HEIGHT = 265;
	private static final int TITLE_HEIGHT = 20;
	private static final int SEARCH_ROW_HEIGHT = 25;
	/**
	 * Pixel height of one roster row; listRows is the list body height divided by this.
	 */
	private static final int LIST_ROW_HEIGHT = 40;
	/**
	 * Pixel height of one drop row; dropRows is the drop body height divided by this, and each row
	 * holds a 28-pixel icon box and two text lines.
	 */
	private static final int DROP_ROW_HEIGHT = 34;

	private static final int PANEL_GRAY = 0x6E6E6E;
	private static final int PANEL_DARK = 0x555555;
	private static final int TITLE_BLUE = 0x000080;
	private static final int BORDER_BLACK = 0x000000;
	private static final int TEXT_WHITE = 0xFFFFFF;
	private static final int TEXT_MUTED = 0xD0D0D0;
	private static final int ROW_A = 0x5A5A5A;
	private static final int ROW_B = 0x505050;
	private static final int SELECTED_ROW = 0x6B1010;
	private static final int HOVER_ROW = 0x4A3030;
	private static final int CLOSE_RED = 0x8B0000;
	private static final int CLOSE_HOVER = 0xB22222;

	/**
	 * Text colors for the five drop bands picked by rarityColor. The very-rare red also marks
	 * locked rules in dropRuleColor.
	 */
	private static final int RARITY_ALWAYS = 0x00FFFF;
	private static final int RARITY_COMMON = 0x33CC33;
	private static final int RARITY_UNCOMMON = 0xFFFF33;
	private static final int RARITY_RARE = 0xFF9900;
	private static final int RARITY_VERY_RARE = 0xFF3333;

	private static final int SCAN_YELLOW = 0xFFFF00;
	/**
	 * Background for drop rows whose item matches the current search text while highlighting is
	 * on.
	 */
	private static final int MATCHED_DROP_ROW = 0x3A4A1A;
	private static final int SEARCH_HEIGHT = 16;

	/**
	 * Length cap for the recent list; rememberRecent trims from the end, so the oldest entries go
	 * first.
	 */
	private static final int MAX_RECENT = 12;

	/**
	 * Within 30 s of the last roster load, open() does not ask the server for "npcdb spawns"
	 * again.
	 */
	private static final long SPAWN_CATALOGUE_REFRESH_MILLIS = 30000L;
	/**
	 * Typing must pause this long before tickDebouncedSearch sends a search; Enter and the mode
	 * chip send at once.
	 */
	private static final long SEARCH_DEBOUNCE_MILLIS = 300L;
	/**
	 * With no reply, one resend happens 2.5 s after the last send. At 7.5 s from the first send,
	 * the table either keeps the partial pages it has or shows the timed-out Retry state.
	 */
	private static final long DETAIL_RETRY_MILLIS = 2500L;
	private static final long DETAIL_TIMEOUT_MILLIS = 7500L;
	/**
	 * Cached drop tables expire after 5 minutes, and at most 64 are kept; the earliest inserted is
	 * dropped first.
	 */
	private static final long DROP_CACHE_MILLIS = 300000L;
	private static final int DROP_CACHE_MAX_ENTRIES = 64;
	/**
	 * A drop-list scroll signal that comes within 220 ms of the previous one counts as the same
	 * gesture; see scrollBy.
	 */
	private static final long DROP_GESTURE_RESET_MILLIS = 220L;

	/**
	 * Values cycled by the search-mode chip. They also pick the command token, the placeholder
	 * text and whether drop rows are highlighted.
	 */
	private static final int SEARCH_MODE_ALL = 0;
	private static final int SEARCH_MODE_NPCS = 1;
	private static final int SEARCH_MODE_DROPS = 2;

	private final mudclient mc;
	/**
	 * Separate scroll bars, so the roster and the drop table keep independent drag state; both are
	 * reset on open and close.
	 */
	private final PagedScrollBar npcListScrollBar = new PagedScrollBar();
	private final PagedScrollBar dropListScrollBar = new PagedScrollBar();
	/**
	 * Ids loaded once from NpcDropPreload in the constructor. They are merged into spawnedNpcIds
	 * on open and on each locally parsed spawns reply, so they stay in the roster whatever the
	 * server lists.
	 */
	private final Set<Integer> preloadedNpcIds = new LinkedHashSet<>();
	/**
	 * Ids from the last search reply, in server order without duplicates. filteredNpcIds uses them
	 * only while the typed query equals serverSearchQuery.
	 */
	private final List<Integer> serverSearchResults = new ArrayList<>();
	/**
	 * The roster: every scope and search result is limited to ids in this set.
	 */
	private final Set<Integer> spawnedNpcIds = new LinkedHashSet<>();
	/**
	 * Drop rows for the selected NPC. Page replies append to it, and a new request or a first-page
	 * reply replaces it.
	 */
	private final List<NpcDrop> drops = new ArrayList<>();
	/**
	 * Per-NPC drop tables in insertion order; cacheCurrentDropTable evicts the first key when the
	 * map grows past 64.
	 */
	private final Map<Integer, DropTableSnapshot> dropTableCache = new LinkedHashMap<>();
	private final LinkedHashSet<Integer> favoriteNpcIds = new LinkedHashSet<>();
	/**
	 * Recent NPC ids, most recent first, with no duplicates.
	 */
	private final ArrayList<Integer> recentNpcIds = new ArrayList<>();

	private boolean visible;
	/**
	 * Rebuilt by rebuildLayout whenever the game size changes; searchControl is its text-entry
	 * index and stays -1 until the first build.
	 */
	private Panel searchPanel;
	private int searchControl = -1;
	/**
	 * Top-left corner of the window, centred in the game area by rebuildLayout; all hit boxes are
	 * offsets from it.
	 */
	private int x;
	private int y;
	private int windowWidth = PREFERRED_WIDTH;
	private int windowHeight = PREFERRED_HEIGHT;
	/**
	 * Layout values that the constructor's rebuildLayout overwrites at once; the initial numbers
	 * only matter before that call.
	 */
	private int listWidth = 170;
	private int listRows = 4;
	private int listBodyHeight = 180;
	private int detailPanelX = 176;
	private int detailPanelWidth = 226;
	private int detailBodyHeight = 180;
	private int dropRows = 3;
	private int searchXOffset = 180;
	private int searchYOffset = 24;
	private int searchWidth = 200;
	/**
	 * Game size the current layout was built for; ensureLayout rebuilds only when the size
	 * differs.
	 */
	private int lastWidth = -1;
	private int lastHeight = -1;
	/**
	 * Index of the first visible roster row and the first visible drop row; both are clamped to
	 * the list length each frame.
	 */
	private int listOffset;
	private int dropOffset;
	/**
	 * Set when a paged detail reply reports more than one page; fetchingExtraPages stays true
	 * while later pages are being requested and shows "Loading more...".
	 */
	private boolean serverPagedDrops;
	private boolean fetchingExtraPages;
	/**
	 * Until a roster arrives or preloaded ids exist, filteredNpcIds returns an empty list and the
	 * header shows "Loading...".
	 */
	private boolean spawnCatalogueLoaded;
	private long spawnCatalogueLoadedAt;

	/**
	 * -1 means no NPC is selected. The aggressive flag and respawn use -1 for "not known yet" and
	 * are drawn as "...".
	 */
	private int selectedNpcId = -1;
	private int selectedAggressive = -1;
	private int selectedRespawn = -1;
	/**
	 * Id sent with every detail request. A reply that carries any other non-zero id is ignored;
	 * detailRequestSequence is the counter new ids come from.
	 */
	private int activeDetailRequestId;
	private int detailRequestSequence;
	/**
	 * Either 0 or 1, so each request gets at most one automatic resend.
	 */
	private int detailRetryCount;
	/**
	 * The timeout is measured from detailRequestStartedAt. The resend delay is measured from
	 * detailLastSendAt, which each page request also moves forward.
	 */
	private long detailRequestStartedAt;
	private long detailLastSendAt;
	/**
	 * Paging state from the latest reply: page count (at least 1), the page last asked for, and
	 * the drop total minus hidden event drops.
	 */
	private int totalDropPages = 1;
	private int requestedDropPage;
	private int totalConfiguredDrops;
	private DetailState detailState = DetailState.IDLE;
	/** 0 = all drops, 1 = rare and very rare only. */
	private int dropRarityFilter;
	/**
	 * While latched, further drop-scroll signals in the same gesture are ignored.
	 */
	private boolean dropScrollGestureLatched;
	private long lastDropScrollSignalAt;

	/**
	 * Last normalized query that draw saw; a difference means the user edited the box this frame.
	 */
	private String previousQuery = "";
	/**
	 * Query the current serverSearchResults belong to; an empty string when none.
	 */
	private String serverSearchQuery = "";
	/**
	 * Last search command sent, kept so the same command is not sent twice while it is pending or
	 * already answered.
	 */
	private String lastServerSearchCommand = "";
	/**
	 * Query text used to highlight drop rows; requestServerSearch sets it when it sends a search.
	 */
	private String matchedDropHint = "";
	private boolean serverSearchPending;
	/**
	 * Result count from the last search reply, -1 when unknown; the header shows "x/total" when
	 * the roster shows fewer.
	 */
	private int serverSearchTotal = -1;
	/**
	 * Drop highlighting is on only after a search reply outside NPC mode.
	 * scrollToMatchedDropPending asks drawDropList to jump once to the first matching row.
	 */
	private boolean highlightMatchedDrops;
	private boolean scrollToMatchedDropPending;
	/**
	 * Time of the last edit; the debounce waits 300 ms from here.
	 */
	private long lastQueryChangeAt;
	/** 0 = all NPCs, 1 = favorites, 2 = recent. */
	private int rosterScope;
	/** 0 = NPCs and drops, 1 = NPC names only, 2 = drops only. */
	private int searchMode = SEARCH_MODE_ALL;
	/** Last status message from favorite or ground-filter changes. */
	private String filterStatus =
			"[U] unnoted  [N] noted. HIDE/SHOW changes only that ground-item variant.";

	/**
	 * Favorites and recent are loaded before the first layout, and rebuildLayout runs last so the
	 * search panel exists before the host queries focus or visibility.
	 */
	public NpcDatabaseInterface(mudclient mc) {
		this.mc = mc;
		preloadedNpcIds.addAll(NpcDropPreload.load().npcIds());
		loadFavorites();
		loadRecent();
		rebuildLayout();
	}

	public boolean isVisible() {
		return visible;
	}

	/**
	 * True only while the window is open and the search box has focus; androidTextPanel hands out
	 * the panel just in that case and null otherwise.
	 */
	public boolean hasTextFocus() {
		return visible && searchPanel != null && searchPanel.focusOn(searchControl);
	}

	public Panel androidTextPanel() {
		return hasTextFocus() ? searchPanel : null;
	}

	/**
	 * Opening resets both scroll bars and focuses the search box without showing a keyboard. When
	 * preloaded ids exist the roster counts as loaded at once, and its timestamp is set only the
	 * first time, so an open more than 30 s later still sends "npcdb spawns" to refresh.
	 */
	public void open() {
		visible = true;
		mc.releaseFightPrepOverlaysForModal();
		npcListScrollBar.reset();
		dropListScrollBar.reset();
		ensureLayout();
		focusSearch(false);
		if (!preloadedNpcIds.isEmpty()) {
			spawnedNpcIds.addAll(preloadedNpcIds);
			spawnCatalogueLoaded = true;
			if (spawnCatalogueLoadedAt == 0L) {
				spawnCatalogueLoadedAt = System.currentTimeMillis();
			}
		}
		if (spawnCatalogueLoaded && System.currentTimeMillis() - spawnCatalogueLoadedAt < SPAWN_CATALOGUE_REFRESH_MILLIS) {
			return;
		}
		mc.sendCommandString("npcdb spawns");
	}

	/**
	 * Ids outside the definition range only open the window. rememberRecent is called here because
	 * requestNpcDetail returns on a cache hit before it records the visit.
	 */
	public void openNpc(int npcId) {
		open();
		if (npcId >= 0 && npcId < EntityHandler.npcCount()) {
			rememberRecent(npcId);
			requestNpcDetail(npcId, false);
		}
	}

	/**
	 * Hides the window; on Android it also closes the on-screen keyboard if one is showing.
	 */
	public void close() {
		visible = false;
		npcListScrollBar.reset();
		dropListScrollBar.reset();
		if (Config.isAndroid() && osConfig.F_SHOWING_KEYBOARD && mudclient.clientPort != null) {
			mudclient.clientPort.closeKeyboard();
		}
	}

	/**
	 * Returns true when the key was taken by the search box, so the host should not pass it on.
	 * Each key restarts the debounce timer, and Enter forces a search at once even if the same
	 * command was already sent.
	 */
	public boolean keyDown(int key) {
		if (!visible || searchPanel == null || !searchPanel.focusOn(searchControl)) {
			return false;
		}
		searchPanel.keyPress(key);
		lastQueryChangeAt = System.currentTimeMillis();
		if (key == '\n' || key == '\r') {
			requestServerSearch(normalizedQuery(), true);
		}
		return true;
	}

	/**
	 * Handles one server text message; anything that is not an npcdb message is ignored, apart
	 * from what the shared catalog service consumes.
	 */
	public void applyServerMessage(String message) {
		if (message == null) {
			return;
		}
		// '%' and CR or CRLF all become '\n', so the header ends at the first newline and the body
		// lines split cleanly.
		String normalized = message.replace('%', '\n').replace("\r\n", "\n").replace('\r', '\n');
		if (normalized.startsWith("@@npcdb:open@@")) {
			open();
			return;
		}
		// The shared catalog service gets the message first. When it accepts a spawns message, the
		// roster is copied from it, and the selection survives if the service still knows the NPC
		// as a monster.
		if (NpcCatalogService.get().applySharedServerMessage(normalized)) {
			if (normalized.startsWith("@@npcdb:spawns@@")) {
				spawnedNpcIds.clear();
				spawnedNpcIds.addAll(NpcCatalogService.get().spawnedNpcIds());
				spawnCatalogueLoaded = true;
				spawnCatalogueLoadedAt = System.currentTimeMillis();
				serverSearchResults.retainAll(spawnedNpcIds);
				if (!spawnedNpcIds.contains(selectedNpcId) && selectedNpcId >= 0
						&& !NpcCatalogService.get().isKnownMonster(selectedNpcId)) {
					selectedNpcId = -1;
				}
			}
			if (normalized.startsWith("@@npcdb:invalidate@@")) {
				dropTableCache.clear();
				if (visible && selectedNpcId >= 0) {
					requestNpcDetail(selectedNpcId, true);
				}
			}
			// Spawns, invalidate and catalog messages the service accepted stop here; other
			// accepted messages, such as search and detail replies, still reach the local handling
			// below.
			if (normalized.startsWith("@@npcdb:spawns@@")
					|| normalized.startsWith("@@npcdb:invalidate@@")
					|| normalized.startsWith("@@npcdb:catalog:")) {
				return;
			}
		}
		// Local spawns reply: the body after the header line is a comma list of ids. Out-of-range
		// or non-numeric parts are skipped, and preloaded ids are merged back in.
		if (normalized.startsWith("@@npcdb:spawns@@")) {
			spawnedNpcIds.clear();
			String body = afterFirstLine(normalized);
			if (body.length() > 0) {
				for (String part : body.split(",")) {
					try {
						int spawnedId = Integer.parseInt(part.trim());
						if (spawnedId >= 0 && spawnedId < EntityHandler.npcCount()) {
							spawnedNpcIds.add(spawnedId);
						}
					} catch (NumberFormatException ignored) {
					}
				}
			}
			spawnedNpcIds.addAll(preloadedNpcIds);
			spawnCatalogueLoaded = true;
			spawnCatalogueLoadedAt = System.currentTimeMillis();
			serverSearchResults.retainAll(spawnedNpcIds);
			// On this path the selection is cleared whenever the NPC is not in the new roster.
			if (!spawnedNpcIds.contains(selectedNpcId)) {
				selectedNpcId = -1;
			}
			return;
		}
		// Search reply: it opens the window and keeps the ids in server order, skipping
		// out-of-range values and repeats.
		if (normalized.startsWith("@@npcdb:search@@")) {
			open();
			serverSearchResults.clear();
			String body = afterFirstLine(normalized);
			if (body.length() > 0) {
				for (String part : body.split(",")) {
					try {
						int spawnedId = Integer.parseInt(part.trim());
						if (spawnedId >= 0 && spawnedId < EntityHandler.npcCount() && !serverSearchResults.contains(spawnedId)) {
							serverSearchResults.add(spawnedId);
						}
					} catch (NumberFormatException ignored) {
					}
				}
			}
			// The results are filed under the query that was last sent, not the query currently in
			// the box. A reply that arrives after the user has typed more stays filed under the
			// older text.
			serverSearchQuery = matchedDropHint;
			// The total counts every id the server returned, so the header can show "Results: 3/5"
			// when two of them are missing from the roster.
			serverSearchTotal = serverSearchResults.size();
			serverSearchPending = false;
			listOffset = 0;
			matchedDropHint = serverSearchQuery;
			// Highlighting needs a non-empty query and is off in NPC-name mode, where drops play
			// no part.
			highlightMatchedDrops = searchMode != SEARCH_MODE_NPCS && matchedDropHint.length() > 0;
			return;
		}
		if (normalized.startsWith("@@npcdb:invalidate@@")) {
			dropTableCache.clear();
			if (visible && selectedNpcId >= 0) {
				requestNpcDetail(selectedNpcId, true);
			}
			return;
		}
		// Any remaining message must be a detail reply; the others are ignored.
		if (!normalized.startsWith("@@npcdb:detail:")) {
			return;
		}
		open();
		// The header runs to the second "@@". For example "@@npcdb:detail:12:1:30:5:0:2:18@@"
		// means NPC 12, aggressive, 30 s respawn, request 5, page 0 of 2, and 18 drops configured.
		int headerEnd = normalized.indexOf("@@", "@@npcdb:detail:".length());
		if (headerEnd < 0) {
			return;
		}
		String[] header = normalized.substring("@@npcdb:detail:".length(), headerEnd).split(":");
		// At least NPC, aggressive flag and respawn are needed; the four paging fields are
		// optional, and without them the reply counts as a single unpaged page.
		if (header.length < 3) {
			return;
		}

		try {
			int responseNpcId = Integer.parseInt(header[0]);
			int responseAggro = Integer.parseInt(header[1]);
			int responseRespawn = Integer.parseInt(header[2]);
			int requestId = 0;
			int responseDropPage = 0;
			int responseDropPages = 1;
			int responseTotalDrops = -1;
			if (header.length >= 7) {
				requestId = Integer.parseInt(header[3]);
				responseDropPage = Integer.parseInt(header[4]);
				responseDropPages = Integer.parseInt(header[5]);
				responseTotalDrops = Integer.parseInt(header[6]);
			}
			// A reply for a different NPC than the one selected is dropped, so switching NPCs
			// quickly never shows the older table.
			if (selectedNpcId >= 0 && responseNpcId != selectedNpcId) {
				return;
			}
			// A requestId of 0 means the short header form and is always accepted. Any other id
			// must match the request in flight and the page asked for, so stale retries are ignored.
			if (requestId > 0 && (requestId != activeDetailRequestId
					|| responseDropPage != requestedDropPage || detailState == DetailState.LOADED)) {
				return;
			}
			selectedNpcId = responseNpcId;
			selectedAggressive = responseAggro;
			selectedRespawn = responseRespawn;

			// Each body line is item|amount|noted|chance, optionally followed by
			// |condition|source|maxAmount. maxAmount defaults to amount, and noted is true only
			// for the value 1.
			List<NpcDrop> incomingDrops = new ArrayList<>();
			String body = normalized.substring(headerEnd + 2).replace("\r", "").trim();
			int hiddenEventDrops = 0;
			if (body.length() > 0) {
				for (String line : body.split("\n")) {
					String[] parts = line.trim().split("\\|");
					// Lines with fewer than four fields, or with a bad number, are skipped one at
					// a time without dropping the rest of the reply.
					if (parts.length < 4) {
						continue;
					}
					try {
						String condition = parts.length > 4 ? parts[4] : "standard";
						String source = parts.length > 5 ? parts[5] : "normal";
						if ("wilderness_event".equals(source) && !"event_active".equals(condition)) {
							// Inactive event drops are skipped but counted, so the total
							// can be reduced by the same amount.
							hiddenEventDrops++;
							continue;
						}
						incomingDrops.add(new NpcDrop(
								Integer.parseInt(parts[0]),
								Long.parseLong(parts[1]),
								parts.length > 6 ? Long.parseLong(parts[6]) : Long.parseLong(parts[1]),
								Integer.parseInt(parts[2]) == 1,
								Double.parseDouble(parts[3]),
								condition,
								source));
					} catch (NumberFormatException ignored) {
					}
				}
			}
			// Paging only counts when the long header is present and more than one page exists;
			// the page count is kept at no less than 1.
			serverPagedDrops = header.length >= 7 && responseDropPages > 1;
			totalDropPages = Math.max(1, responseDropPages);
			// The short header has no total, so the number of rows parsed is used instead.
			totalConfiguredDrops = responseTotalDrops >= 0
					? Math.max(0, responseTotalDrops - hiddenEventDrops)
					: incomingDrops.size();
			// A later page appends to what is already shown. Page 0, or a page that arrives when
			// nothing is shown, replaces the table and scrolls it back to the top.
			if (responseDropPage > 0 && !drops.isEmpty()) {
				drops.addAll(incomingDrops);
			} else {
				drops.clear();
				drops.addAll(incomingDrops);
				dropOffset = 0;
			}
			// More pages are fetched while rows are missing. For example, 10 of 18 rows on page 0
			// of 2 requests page 1 under the same request id; once the table is complete or the
			// last page arrives, it is marked loaded and cached.
			if (serverPagedDrops && drops.size() < totalConfiguredDrops && responseDropPage + 1 < totalDropPages) {
				fetchingExtraPages = true;
				detailState = DetailState.LOADING;
				requestedDropPage = responseDropPage + 1;
				sendNpcDetailRequest();
			} else {
				fetchingExtraPages = false;
				detailState = DetailState.LOADED;
				cacheCurrentDropTable();
			}
		} catch (NumberFormatException ignored) {
		}
	}

	/**
	 * Per frame: fix the layout, advance the request timers, react to query edits, run the
	 * debounce, filter the roster, draw, and handle the click last against the ids just drawn.
	 */
	public void draw() {
		if (!visible) {
			return;
		}

		ensureLayout();
		updateDetailRequestState();
		MudClientGraphics g = mc.getSurface();
		String query = normalizedQuery();
		// Any edit resets the roster scroll. Clearing the box drops all search state, and new text
		// hides results that were filed under a different query.
		if (!query.equals(previousQuery)) {
			previousQuery = query;
			listOffset = 0;
			lastQueryChangeAt = System.currentTimeMillis();
			if (query.length() == 0) {
				clearServerSearchState();
			} else if (!query.equals(serverSearchQuery)) {
				serverSearchResults.clear();
				serverSearchTotal = -1;
				highlightMatchedDrops = false;
			}
		}
		tickDebouncedSearch(query);
		List<Integer> ids = filteredNpcIds(query);

		drawShell(g, ids);
		drawNpcList(g, ids);
		drawRightPanel(g);
		handleClick(ids);
	}

	private void drawShell(MudClientGraphics g, List<Integer> ids) {
		g.drawBox(x, y, windowWidth, windowHeight, PANEL_GRAY);
		g.drawBoxBorder(x, windowWidth, y, windowHeight, BORDER_BLACK);

		g.drawBox(x, y, windowWidth, TITLE_HEIGHT, TITLE_BLUE);
		g.drawString("NPC Database", x + 6, y + 14, TEXT_WHITE, 1);
		g.drawString(BUILD_MARK, x + 118, y + 14, 0xA0A0FF, 0);
		boolean closeHover = inBox(x + windowWidth - 78, y + 2, 72, 16);
		g.drawBox(x + windowWidth - 78, y + 2, 72, 16, closeHover ? CLOSE_HOVER : CLOSE_RED);
		g.drawBoxBorder(x + windowWidth - 78, 72, y + 2, 16, BORDER_BLACK);
		g.drawColoredStringCentered(x + windowWidth - 42, "Click to close", TEXT_WHITE, BORDER_BLACK, 0, y + 13);

		g.drawBox(x, y + TITLE_HEIGHT, windowWidth, SEARCH_ROW_HEIGHT, PANEL_DARK);
		g.drawLineHoriz(x, y + TITLE_HEIGHT + SEARCH_ROW_HEIGHT - 1, windowWidth, BORDER_BLACK);
		// The header shows "Loading..." first, then "Searching..." while a search is pending, then
		// a "shown/total" count when some server results are not in the roster, and otherwise a
		// plain count.
		String resultScope = !spawnCatalogueLoaded ? "Loading..."
				: serverSearchPending && queryHasSearchText() ? "Searching..."
				: queryHasSearchText() && serverSearchTotal >= 0 && ids.size() < serverSearchTotal
						? "Results: " + formatCount(ids.size()) + "/" + formatCount(serverSearchTotal)
						: "Results: " + formatCount(ids.size());
		g.drawString(shortenToWidth(resultScope, listWidth - 56), x + 6, y + TITLE_HEIGHT + 16, TEXT_WHITE, 0);
		// The roster-scope chip sits at the right edge of the list column; handleClick tests the
		// same box to cycle All, Favs and Recent.
		boolean rosterHover = inBox(x + listWidth - 48, y + TITLE_HEIGHT + 4, 44, 16);
		drawSmallButton(g, x + listWidth - 48, y + TITLE_HEIGHT + 4, 44, 16,
				rosterScopeLabel(), rosterHover, rosterScope != 0);
		boolean modeHover = inBox(x + searchXOffset - 46, y + TITLE_HEIGHT + 4, 42, 16);
		drawSmallButton(g, x + searchXOffset - 46, y + TITLE_HEIGHT + 4, 42, 16,
				searchModeLabel(), modeHover, searchMode != SEARCH_MODE_ALL);
		g.drawBox(x + searchXOffset, y + searchYOffset, searchWidth, SEARCH_HEIGHT, BORDER_BLACK);
		g.drawBoxBorder(x + searchXOffset, searchWidth, y + searchYOffset, SEARCH_HEIGHT,
				searchPanel.focusOn(searchControl) ? SCAN_YELLOW : BORDER_BLACK);
		// The panel sees the mouse before it draws, so a click on the text entry updates focus in
		// the same frame.
		searchPanel.handleMouse(mc.mouseX, mc.mouseY, mc.currentMouseButtonDown, mc.lastMouseButtonDown);
		searchPanel.drawPanel();
		// The placeholder is drawn only while the box is empty and unfocused, so it never overlaps
		// the caret or typed text.
		if (!queryHasSearchText() && searchPanel != null && !searchPanel.focusOn(searchControl)) {
			g.drawString(searchPlaceholder(), x + searchXOffset + 3, y + searchYOffset + 12, TEXT_MUTED, 0);
		}
	}

	/**
	 * Draws listRows rows starting at listOffset, then the scroll bar, which can move the offset
	 * for the next frame.
	 */
	private void drawNpcList(MudClientGraphics g, List<Integer> ids) {
		int top = y + TITLE_HEIGHT + SEARCH_ROW_HEIGHT;
		g.drawBox(x, top, listWidth, listBodyHeight, PANEL_DARK);
		g.drawBoxBorder(x, listWidth, top, listBodyHeight, BORDER_BLACK);

		int maxOffset = Math.max(0, ids.size() - listRows);
		listOffset = clamp(listOffset, 0, maxOffset);
		if (ids.isEmpty()) {
			// The empty-list message is chosen by precedence: loading, then searching, then no
			// results for the current mode, then empty favorites or recent, then a general "No
			// matching NPCs".
			String emptyMain = !spawnCatalogueLoaded ? "Loading roster..."
					: serverSearchPending && queryHasSearchText() ? (searchMode == SEARCH_MODE_DROPS ? "Searching drops..." : "Searching...")
					: queryHasSearchText() ? (searchMode == SEARCH_MODE_DROPS ? "No NPCs drop that item" : searchMode == SEARCH_MODE_NPCS ? "No matching NPC names" : "No matching NPCs or drops")
					: rosterScope == 1 ? "No favorites yet"
					: rosterScope == 2 ? "No recent NPCs"
					: "No matching NPCs";
			g.drawColoredStringCentered(x + listWidth / 2, emptyMain, TEXT_MUTED, BORDER_BLACK, 0, top + listBodyHeight / 2);
		} else {
			// Rows past the end of ids are still painted as striped blanks, so the column keeps a
			// constant height.
			for (int row = 0; row < listRows; row++) {
				int idx = listOffset + row;
				int rowTop = top + row * LIST_ROW_HEIGHT;
				boolean hover = idx < ids.size() && inBox(x + 1, rowTop, listWidth - 14, LIST_ROW_HEIGHT);
				int npcId = idx < ids.size() ? ids.get(idx) : -1;
				// The selected row's colour beats hover, and hover beats the alternating stripe.
				int background = npcId >= 0 && npcId == selectedNpcId ? SELECTED_ROW
					: hover ? HOVER_ROW
					: ((row % 2 == 0) ? ROW_A : ROW_B);
				g.drawBox(x + 1, rowTop, listWidth - 14, LIST_ROW_HEIGHT - 1, background);
				g.drawLineHoriz(x + 1, rowTop + LIST_ROW_HEIGHT - 1, listWidth - 14, BORDER_BLACK);

				if (npcId < 0) {
					continue;
				}
				NPCDef def = EntityHandler.getNpcDef(npcId);
				if (def != null) {
					drawNpcPortrait(g, def, x + 4, rowTop + 2, 40, 36);
					int textX = x + 48;
					int textWidth = listWidth - 62;
					String name = shortenToWidth(def.getName() == null ? "NPC " + npcId : def.getName(), textWidth, 1);
					g.drawString(name, textX, rowTop + 12, SCAN_YELLOW, 1);
					if (favoriteNpcIds.contains(npcId)) {
						// A star after the name marks a favorite; it is placed by measuring the
						// shortened name in font 1.
						g.drawString("*", textX + g.stringWidth(1, name) + 3, rowTop + 12, SCAN_YELLOW, 1);
					}
					String info = def.getDescription() == null ? "" : def.getDescription().trim();
					if (info.length() == 0) {
						// Without a description, the row falls back to whether the NPC can be
						// attacked.
						info = def.isAttackable() ? "Combat NPC" : "Noncombat NPC";
					}
					g.drawString(shortenToWidth(info, textWidth), textX, rowTop + 23, TEXT_WHITE, 0);
					if (def.isAttackable()) {
						g.drawString("Level: " + combatLevel(def), textX, rowTop + 34, TEXT_WHITE, 0);
					}
				} else {
					g.drawString("Missing #" + npcId, x + 6, rowTop + 14, TEXT_MUTED, 0);
				}
			}
		}
		// Only a non-negative return from the scroll bar is taken as a new offset; otherwise the
		// current one stands.
		int nextOffset = npcListScrollBar.drawVerticalRange(g, mc, x + listWidth - 12, top, 11, listBodyHeight, listOffset, ids.size(), listRows, true, 0);
		if (nextOffset >= 0) {
			listOffset = nextOffset;
		}
	}

	/**
	 * Shows a hint until an NPC is selected, then the portrait, the stats, the Fav button and the
	 * drop table.
	 */
	private void drawRightPanel(MudClientGraphics g) {
		int panelTop = y + TITLE_HEIGHT + SEARCH_ROW_HEIGHT;
		g.drawBox(x + detailPanelX, panelTop, detailPanelWidth, detailBodyHeight, PANEL_DARK);
		g.drawBoxBorder(x + detailPanelX, detailPanelWidth, panelTop, detailBodyHeight, BORDER_BLACK);

		if (selectedNpcId < 0 || selectedNpcId >= EntityHandler.npcCount()) {
			g.drawColoredStringCentered(x + detailPanelX + detailPanelWidth / 2, "Select an NPC", TEXT_WHITE, BORDER_BLACK, 1, panelTop + 40);
			g.drawWrappedCenteredString(
					"Type to search. Mode chip: All / NPCs / Drops. Drop matches highlight in the table.",
					x + detailPanelX + detailPanelWidth / 2,
					panelTop + 70,
					detailPanelWidth - 16,
					1,
					TEXT_MUTED,
					true);
			return;
		}

		NPCDef def = EntityHandler.getNpcDef(selectedNpcId);
		if (def == null) {
			g.drawColoredStringCentered(x + detailPanelX + detailPanelWidth / 2, "NPC definition unavailable", TEXT_MUTED, BORDER_BLACK, 1, panelTop + 40);
			return;
		}

		// handleClick recomputes this header position and the button boxes with the same
		// arithmetic, so a change here must be made there too.
		int headerY = panelTop + 1 + 3;
		int contentX = x + detailPanelX + 4;
		int contentWidth = detailPanelWidth - 8;
		drawNpcPortrait(g, def, contentX, headerY, 56, 56);
		int infoX = x + detailPanelX + 64;
		int infoWidth = detailPanelWidth - 72;
		String title = def.getName() == null ? "NPC " + selectedNpcId : def.getName();
		if (def.isAttackable()) {
			title += " (Level-" + combatLevel(def) + ")";
		}
		g.drawString(shortenToWidth(title, infoWidth, 1), infoX, headerY + 12, SCAN_YELLOW, 1);
		String info = def.getDescription() == null ? "" : def.getDescription().trim();
		if (info.length() == 0) {
			info = def.isAttackable() ? "Combat NPC" : "Noncombat NPC";
		}
		g.drawString(shortenToWidth(info, infoWidth), infoX, headerY + 24, TEXT_WHITE, 0);
		boolean favoriteSelected = favoriteNpcIds.contains(selectedNpcId);
		drawSmallButton(g, contentX + contentWidth - 40, headerY, 36, 14,
				favoriteSelected ? "Unfav" : "Fav",
				inBox(contentX + contentWidth - 40, headerY, 36, 14), favoriteSelected);
		if (def.isAttackable()) {
			// The second stat column starts half the info width in, but never less than 80 pixels,
			// so short labels do not collide.
			int col2x = infoX + Math.max(80, infoWidth / 2);
			g.drawString("Attack:", infoX, headerY + 38, TEXT_WHITE, 0);
			g.drawString(String.valueOf(def.getAtt()), infoX + 42, headerY + 38, SCAN_YELLOW, 0);
			g.drawString("Def:", col2x, headerY + 38, TEXT_WHITE, 0);
			g.drawString(String.valueOf(def.getDef()), col2x + 28, headerY + 38, SCAN_YELLOW, 0);
			g.drawString("Strength:", infoX, headerY + 50, TEXT_WHITE, 0);
			g.drawString(String.valueOf(def.getStr()), infoX + 52, headerY + 50, SCAN_YELLOW, 0);
			g.drawString("Hits:", col2x, headerY + 50, TEXT_WHITE, 0);
			g.drawString(String.valueOf(def.getHits()), col2x + 30, headerY + 50, SCAN_YELLOW, 0);
		}
		String respawn = selectedRespawn >= 0 ? selectedRespawn + "s" : "...";
		// Aggro shows "..." until a detail reply or cached table sets the flag to 0 or 1.
		String aggro = selectedAggressive == 1 ? "Yes" : selectedAggressive == 0 ? "No" : "...";
		g.drawString("Respawn: " + respawn, contentX, headerY + 60, TEXT_WHITE, 0);
		g.drawString("Aggro: " + aggro, contentX + contentWidth / 2, headerY + 60, TEXT_WHITE, 0);
		g.drawLineHoriz(contentX, headerY + 64, contentWidth, BORDER_BLACK);
		int dropHeader = headerY + 68;
		g.drawBox(contentX, dropHeader, contentWidth, 14, PANEL_GRAY);
		g.drawBoxBorder(contentX, contentWidth, dropHeader, 14, BORDER_BLACK);
		g.drawString("Drop Table", x + detailPanelX + 8, dropHeader + 11, TEXT_WHITE, 1);
		boolean rareOnlyHeader = inBox(contentX + contentWidth - 48, dropHeader, 46, 14);
		drawSmallButton(g, contentX + contentWidth - 48, dropHeader, 46, 14,
				dropRarityFilter == 1 ? "Rare+" : "All",
				rareOnlyHeader, dropRarityFilter != 0);

		// dropRows is set here each frame, and handleClick and scrollBy use it afterwards. For
		// example, a 222-pixel body gives 222 - 88 - 2 = 132 pixels, so 3 rows of 34.
		int dropTop = headerY + 84;
		int dropBodyHeight = Math.max(DROP_ROW_HEIGHT, panelTop + detailBodyHeight - dropTop - 2);
		dropRows = Math.max(1, dropBodyHeight / DROP_ROW_HEIGHT);
		drawDropList(g, contentX, dropTop, contentWidth, dropBodyHeight);
	}

	/**
	 * The state messages appear only while no rows exist, so rows from earlier pages stay visible
	 * while later pages load or after a timeout.
	 */
	private void drawDropList(MudClientGraphics g, int x, int y, int width, int height) {
		if (detailState == DetailState.LOADING && drops.isEmpty()) {
			g.drawColoredStringCentered(x + width / 2, "Loading drops...", TEXT_WHITE, BORDER_BLACK, 1, y + height / 2 - 4);
			return;
		}
		if (detailState == DetailState.TIMED_OUT && drops.isEmpty()) {
			g.drawColoredStringCentered(x + width / 2, "Drop data timed out", SCAN_YELLOW, BORDER_BLACK, 1, y + height / 2 - 10);
			drawSmallButton(g, x + width / 2 - 30, y + height / 2 + 2, 60, 16, "Retry", inBox(x + width / 2 - 30, y + height / 2 + 2, 60, 16), true);
			return;
		}
		if (detailState == DetailState.LOADED && drops.isEmpty()) {
			g.drawColoredStringCentered(x + width / 2, "No drops listed.", TEXT_MUTED, BORDER_BLACK, 1, y + height / 2);
			return;
		}

		List<NpcDrop> shownDrops = filteredDrops();
		// With the rare filter on and no rare rows, this message replaces the empty table.
		if (detailState == DetailState.LOADED && shownDrops.isEmpty() && dropRarityFilter == 1) {
			g.drawColoredStringCentered(x + width / 2, "No Rare / Very rare drops", TEXT_MUTED, BORDER_BLACK, 1, y + height / 2);
			return;
		}
		int maxOffset = Math.max(0, shownDrops.size() - dropRows);
		// The jump to the first matching row happens once per table load. If the 7th shown row
		// matches and 3 rows fit, the offset becomes clamp(6, 0, size - 3).
		if (scrollToMatchedDropPending && (detailState == DetailState.LOADED || !drops.isEmpty())) {
			scrollToMatchedDropPending = false;
			int firstMatch = -1;
			for (int i = 0; i < shownDrops.size(); i++) {
				if (dropMatchesQuery(shownDrops.get(i))) {
					firstMatch = i;
					break;
				}
			}
			if (firstMatch >= 0) {
				dropOffset = clamp(firstMatch, 0, maxOffset);
			}
		}
		dropOffset = clamp(dropOffset, 0, maxOffset);
		// The HIDE/SHOW button starts 53 pixels left of the content's right edge, the same buttonX
		// that handleClick tests.
		int ruleRight = x + width - 12;
		int quickX = ruleRight - 41;
		for (int row = 0; row < dropRows; row++) {
			int idx = dropOffset + row;
			int rowY = y + row * DROP_ROW_HEIGHT;
			boolean matched = idx < shownDrops.size() && dropMatchesQuery(shownDrops.get(idx));
			g.drawBox(x, rowY, width - 12, DROP_ROW_HEIGHT - 1, matched ? MATCHED_DROP_ROW : ((row % 2 == 0) ? ROW_A : ROW_B));
			g.drawLineHoriz(x, rowY + DROP_ROW_HEIGHT - 1, width - 12, BORDER_BLACK);
			if (idx >= shownDrops.size()) {
				continue;
			}
			NpcDrop drop = shownDrops.get(idx);
			ItemDef itemDef = EntityHandler.getItemDef(drop.itemId);
			g.drawBox(x + 2, rowY + 3, 28, 28, 0x222222);
			g.drawBoxBorder(x + 2, 28, rowY + 3, 28, BORDER_BLACK);
			if (itemDef != null) {
				// If drawing the sprite throws, a "?" is shown so one bad item does not stop the
				// whole table drawing.
				try {
					drawDropItemIcon(itemDef, drop.noted, x + 3, rowY + 4, 26, 26);
				} catch (RuntimeException ignored) {
					g.drawColoredStringCentered(x + 16, "?", TEXT_MUTED, BORDER_BLACK, 0, rowY + 20);
				}
			}
			int textX = x + 34;
			int nameMaxWidth = quickX - textX;
			String baseName = itemDef == null ? ("Unknown item " + drop.itemId) : displayItemName(drop.itemId, itemDef.getName());
			// [N] and [U] mark the noted and unnoted variants, which the ground filter treats
			// separately.
			String label = drop.noted ? "[N] " + baseName : "[U] " + baseName;
			String rarityText = formatDropBandLabel(drop);
			int rarityWidth = g.stringWidth(0, rarityText);
			// The name is cut to leave room for the rarity label plus an 8-pixel gap; the label is
			// right-aligned before the button.
			String shown0 = shortenToWidth(label, nameMaxWidth - rarityWidth - 8);
			int rarityX = x + width - 57 - rarityWidth;
			g.drawString(shown0, textX, rowY + 12, 0xFFFFFF, 0);
			g.drawString(rarityText, rarityX, rowY + 12, rarityColor(drop), 0);
			String ruleText = describeDropRule(drop);
			// A range is shown only when maxAmount is larger, for example "Amount: 5-10";
			// otherwise just the amount.
			String amountText = "Amount: " + drop.amount + (drop.maxAmount > drop.amount ? "-" + drop.maxAmount : "");
			if (ruleText.length() > 0) {
				g.drawString(shortenToWidth(amountText + "  ·  " + ruleText, nameMaxWidth - 4), textX, rowY + 24, dropRuleColor(drop), 0);
			} else {
				g.drawString(amountText, textX, rowY + 24, TEXT_MUTED, 0);
			}
			// The button reflects the ground-filter setting for this exact item and noted variant,
			// and is drawn only when both the definition and the filter interface exist.
			if (itemDef != null && mc.groundItemFilterInterface != null) {
				boolean hidden = mc.groundItemFilterInterface.isItemConfiguredHidden(drop.itemId, drop.noted);
				drawSmallButton(g, quickX, rowY + 2, 40, DROP_ROW_HEIGHT - 5,
						hidden ? "SHOW" : "HIDE", inBox(quickX, rowY + 2, 40, DROP_ROW_HEIGHT - 5), true);
			}
		}
		if (fetchingExtraPages) {
			g.drawString("Loading more...", x + 4, y + height - 2, TEXT_MUTED, 0);
		}
		// The scroll bar spans only whole rows, and it is active once the table is loaded or has
		// partial rows.
		int nextOffset = dropListScrollBar.drawVerticalRange(
				g, mc, x + width - 11, y, 11, dropRows * DROP_ROW_HEIGHT,
				dropOffset, shownDrops.size(), dropRows,
				detailState == DetailState.LOADED || !drops.isEmpty(), 0);
		if (nextOffset >= 0) {
			dropOffset = nextOffset;
		}
	}

	/**
	 * Draws a framed box, with the NPC inset by one pixel, or a "?" when the definition has no
	 * sprite layer to draw.
	 */
	private void drawNpcPortrait(
			MudClientGraphics g,
			NPCDef def,
			int pictureX, int pictureY, int pictureW, int pictureH) {
		g.drawBox(pictureX, pictureY, pictureW, pictureH, 0x333333);
		g.drawBoxBorder(pictureX, pictureW, pictureY, pictureH, BORDER_BLACK);
		if (def != null && hasNpcSpriteLayers(def)) {
			mc.drawNPCDef(def, pictureX + 1, pictureY + 1, Math.max(1, pictureW - 2), Math.max(1, pictureH - 2));
		} else {
			g.drawColoredStringCentered(pictureX + pictureW / 2, "?", TEXT_MUTED, BORDER_BLACK, 1, pictureY + pictureH / 2 + 4);
		}
	}

	/**
	 * True when at least one sprite layer index is non-negative; a null or empty array counts as
	 * no layers.
	 */
	private static boolean hasNpcSpriteLayers(NPCDef def) {
		if (def == null || def.sprites == null || def.sprites.length == 0) {
			return false;
		}
		for (int i = 0; i < def.sprites.length; i++) {
			if (def.sprites[i] >= 0) {
				return true;
			}
		}
		return false;
	}

	/**
	 * A noted drop draws the note sprite with the item scaled into its inner area. For a 26-pixel
	 * box the item sits at offset 3,3 with size 17 by 18.
	 */
	private void drawDropItemIcon(ItemDef item, boolean noted, int x, int y, int w, int h) {
		if (item == null) {
			return;
		}
		if (noted && EntityHandler.noteDef != null) {
			mc.getSurface().drawSpriteClipping(mc.spriteSelect(EntityHandler.noteDef), x, y, w, h, EntityHandler.noteDef.getPictureMask(), 0, EntityHandler.noteDef.getBlueMask(), false, 0, 1);
			int innerX = Math.max(1, w * 7 / 48);
			int innerY = Math.max(1, h * 4 / 32);
			int innerW = Math.max(1, w * 33 / 48);
			int innerH = Math.max(1, h * 23 / 32);
			mc.getSurface().drawSpriteClipping(mc.spriteSelect(item), x + innerX, y + innerY, innerW, innerH, item.getPictureMask(), 0, item.getBlueMask(), false, 0, 1);
		} else {
			mc.getSurface().drawSpriteClipping(mc.spriteSelect(item), x, y, w, h, item.getPictureMask(), 0, item.getBlueMask(), false, 0, 1);
		}
	}

	private void drawSmallButton(MudClientGraphics g, int bx, int by, int bw, int bh, String label, boolean hover, boolean enabled) {
		// Hover colour wins over the enabled colour, which wins over the disabled one; the label
		// is centred with a baseline 4 pixels below the middle.
		int color = hover ? 0x777777 : enabled ? 0x4A4A4A : 0x3A3A3A;
		g.drawBox(bx, by, bw, bh, color);
		g.drawBoxBorder(bx, bw, by, bh, BORDER_BLACK);
		g.drawColoredStringCentered(bx + bw / 2, label, TEXT_WHITE, BORDER_BLACK, 0, by + bh / 2 + 4);
	}

	/**
	 * Reacts only to a left click. Every path clears mouseButtonClick, including clicks on empty
	 * space, so the game behind the modal never sees them. Boxes are tested in drawing order:
	 * close, roster chip, mode chip, search box, roster rows, then the detail controls.
	 */
	private void handleClick(List<Integer> ids) {
		if (mc.mouseButtonClick != 1) {
			return;
		}
		if (inBox(x + windowWidth - 78, y + 2, 72, 16)) {
			close();
			mc.mouseButtonClick = 0;
			return;
		}

		if (inBox(x + listWidth - 48, y + TITLE_HEIGHT + 4, 44, 16)) {
			rosterScope = (rosterScope + 1) % 3;
			listOffset = 0;
			mc.mouseButtonClick = 0;
			return;
		}
		// Changing mode drops the results of the previous mode and resends any current text in the
		// new mode at once.
		if (inBox(x + searchXOffset - 46, y + TITLE_HEIGHT + 4, 42, 16)) {
			searchMode = (searchMode + 1) % 3;
			listOffset = 0;
			serverSearchResults.clear();
			serverSearchQuery = "";
			serverSearchTotal = -1;
			lastServerSearchCommand = "";
			highlightMatchedDrops = false;
			if (queryHasSearchText()) {
				lastQueryChangeAt = 0L;
				requestServerSearch(normalizedQuery(), true);
			}
			mc.mouseButtonClick = 0;
			return;
		}
		if (inBox(x + searchXOffset, y + searchYOffset, searchWidth, SEARCH_HEIGHT)) {
			focusSearch(true);
			mc.mouseButtonClick = 0;
			return;
		}
		// Tests the same row boxes drawList draws, stopping at the end of the id list so blank
		// rows do nothing.
		int listTop0 = y + TITLE_HEIGHT + SEARCH_ROW_HEIGHT;
		for (int row = 0; row < listRows; row++) {
			int idx = listOffset + row;
			if (idx >= ids.size()) {
				break;
			}
			if (inBox(x + 1, listTop0 + row * LIST_ROW_HEIGHT, listWidth - 14, LIST_ROW_HEIGHT)) {
				requestNpcDetail(ids.get(idx), false);
				mc.mouseButtonClick = 0;
				return;
			}
		}

		// With nothing selected, the detail panel has no controls, so the click is consumed here.
		if (selectedNpcId < 0) {
			mc.mouseButtonClick = 0;
			return;
		}
		int panelTop = y + TITLE_HEIGHT + SEARCH_ROW_HEIGHT;
		int headerY = panelTop + 1 + 3;
		int contentX = x + detailPanelX + 4;
		int contentWidth = detailPanelWidth - 8;
		if (inBox(contentX + contentWidth - 40, headerY, 36, 14)) {
			toggleFavorite(selectedNpcId);
			mc.mouseButtonClick = 0;
			return;
		}
		if (inBox(contentX + contentWidth - 48, headerY + 68, 46, 14)) {
			dropRarityFilter = (dropRarityFilter + 1) % 2;
			dropOffset = 0;
			mc.mouseButtonClick = 0;
			return;
		}

		// Recomputes the drop area geometry exactly as drawRightPanel does, because the Retry and
		// HIDE/SHOW boxes are positioned from it.
		int listTop = headerY + 84;
		int listWidth = contentWidth;
		int listHeight = Math.max(DROP_ROW_HEIGHT, panelTop + detailBodyHeight - listTop - 2);
		if (detailState == DetailState.TIMED_OUT && drops.isEmpty()
				&& inBox(contentX + listWidth / 2 - 30, listTop + listHeight / 2 + 2, 60, 16)) {
			requestNpcDetail(selectedNpcId, true);
			mc.mouseButtonClick = 0;
			return;
		}
		if ((detailState == DetailState.LOADED || !drops.isEmpty()) && mc.groundItemFilterInterface != null) {
			List<NpcDrop> shownDrops = filteredDrops();
			int buttonX = contentX + contentWidth - 53;
			for (int row = 0; row < dropRows; row++) {
				int idx = dropOffset + row;
				if (idx >= shownDrops.size()) {
					break;
				}
				NpcDrop drop = shownDrops.get(idx);
				if (inBox(buttonX, listTop + row * DROP_ROW_HEIGHT + 2, 40, DROP_ROW_HEIGHT - 5) && EntityHandler.getItemDef(drop.itemId) != null) {
					boolean hidden = mc.groundItemFilterInterface.isItemConfiguredHidden(drop.itemId, drop.noted);
					// Flips the hidden flag for this item variant and writes a status line
					// describing the change.
					mc.groundItemFilterInterface.setItemHidden(drop.itemId, drop.noted, !hidden);
					String baseName = displayItemName(drop.itemId, EntityHandler.getItemDef(drop.itemId).getName());
					filterStatus = (hidden ? "Showing " : "Hidden ")
							+ (drop.noted ? "[N] " : "[U] ") + baseName
							+ (hidden ? " on the ground again everywhere." : " on the ground everywhere.")
							+ " Ground Filter updated for this ground-item variant.";
					mc.mouseButtonClick = 0;
					return;
				}
			}
		}
		mc.mouseButtonClick = 0;
	}

	/**
	 * Moves the list under the mouse by one row per signal, whatever the size of delta; over the
	 * detail panel, this happens only once a table is loaded or has rows.
	 */
	public void scrollBy(int delta) {
		if (!visible || delta == 0) {
			return;
		}
		int top = y + TITLE_HEIGHT + SEARCH_ROW_HEIGHT;
		if (inBox(x, top, listWidth, listBodyHeight)) {
			int maxOffset = Math.max(0, filteredNpcIds(normalizedQuery()).size() - listRows);
			listOffset = clamp(listOffset + (delta > 0 ? 1 : -1), 0, maxOffset);
		} else if (inBox(x + detailPanelX, top, detailPanelWidth, detailBodyHeight) && selectedNpcId >= 0
				&& (detailState == DetailState.LOADED || !drops.isEmpty())) {
			// One row per gesture: a step latches, and signals keep being ignored until 220 ms
			// pass with no signal. Wheel ticks 50 ms apart move one row, and another row needs a
			// pause first.
			long now = System.currentTimeMillis();
			if (now - lastDropScrollSignalAt > DROP_GESTURE_RESET_MILLIS) {
				dropScrollGestureLatched = false;
			}
			lastDropScrollSignalAt = now;
			if (dropScrollGestureLatched) {
				return;
			}
			int maxOffset = Math.max(0, filteredDrops().size() - dropRows);
			int nextOffset = clamp(dropOffset + (delta > 0 ? 1 : -1), 0, maxOffset);
			// A signal at the end of the list does not latch, so scrolling back the other way
			// responds at once.
			if (nextOffset == dropOffset) {
				return;
			}
			dropScrollGestureLatched = true;
			dropOffset = nextOffset;
		}
	}

	/**
	 * Unless forced, a fresh cached table is shown without contacting the server. Otherwise the
	 * state is reset to LOADING with empty rows and page 0 is requested.
	 */
	private void requestNpcDetail(int npcId, boolean forceRefresh) {
		if (npcId < 0 || npcId >= EntityHandler.npcCount()) {
			return;
		}
		if (!forceRefresh) {
			DropTableSnapshot cached = cachedDropTable(npcId);
			if (cached != null) {
				showCachedDropTable(cached);
				return;
			}
		}
		// A normal request takes a new id so replies to older requests are ignored. A forced
		// refresh keeps the current id, so a late reply to an earlier send still counts.
		if (!forceRefresh) {
			activeDetailRequestId = ++detailRequestSequence;
		} else if (activeDetailRequestId <= 0) {
			activeDetailRequestId = ++detailRequestSequence;
		}
		selectedNpcId = npcId;
		rememberRecent(npcId);
		selectedAggressive = -1;
		selectedRespawn = -1;
		drops.clear();
		dropOffset = 0;
		// When a search highlight is active, the new table scrolls once to its first matching
		// drop.
		scrollToMatchedDropPending = highlightMatchedDrops && matchedDropHint.length() > 0;
		totalDropPages = 1;
		totalConfiguredDrops = 0;
		serverPagedDrops = false;
		fetchingExtraPages = false;
		requestedDropPage = 0;
		detailState = DetailState.LOADING;
		detailRetryCount = 0;
		detailRequestStartedAt = System.currentTimeMillis();
		sendNpcDetailRequest();
	}

	/**
	 * The command is "npcdb <npcId> <requestId> <page>"; the send time starts the 2.5 s resend
	 * clock.
	 */
	private void sendNpcDetailRequest() {
		detailLastSendAt = System.currentTimeMillis();
		mc.sendCommandString("npcdb " + selectedNpcId + " " + activeDetailRequestId + " " + requestedDropPage);
	}

	/**
	 * Only LOADING advances. At the timeout, partial rows are kept and cached as loaded, and with
	 * no rows the state becomes TIMED_OUT; before that, one resend happens after 2.5 s of silence.
	 */
	private void updateDetailRequestState() {
		if (detailState != DetailState.LOADING) {
			return;
		}
		long now = System.currentTimeMillis();
		if (now - detailRequestStartedAt >= DETAIL_TIMEOUT_MILLIS) {
			if (!drops.isEmpty()) {
				fetchingExtraPages = false;
				detailState = DetailState.LOADED;
				cacheCurrentDropTable();
			} else {
				detailState = DetailState.TIMED_OUT;
			}
			return;
		}
		if (detailRetryCount == 0 && now - detailLastSendAt >= DETAIL_RETRY_MILLIS) {
			detailRetryCount = 1;
			sendNpcDetailRequest();
		}
	}

	/**
	 * An expired entry is removed as it is read, so the caller goes to the server.
	 */
	private DropTableSnapshot cachedDropTable(int npcId) {
		DropTableSnapshot snapshot = dropTableCache.get(npcId);
		if (snapshot == null) {
			return null;
		}
		if (System.currentTimeMillis() - snapshot.createdAt > DROP_CACHE_MILLIS) {
			dropTableCache.remove(npcId);
			return null;
		}
		return snapshot;
	}

	/**
	 * Stores a copy of the current rows, so later changes to drops do not alter the cached table.
	 */
	private void cacheCurrentDropTable() {
		DropTableSnapshot snapshot = new DropTableSnapshot(
				selectedNpcId, totalConfiguredDrops, selectedAggressive,
				selectedRespawn, new ArrayList<>(drops), System.currentTimeMillis());
		dropTableCache.put(selectedNpcId, snapshot);
		// A LinkedHashMap keeps its first insertion order when a key is put again, so a refreshed
		// NPC keeps its old place in the eviction order.
		while (dropTableCache.size() > DROP_CACHE_MAX_ENTRIES) {
			Integer oldest = dropTableCache.keySet().iterator().next();
			dropTableCache.remove(oldest);
		}
	}

	/**
	 * Restores everything a detail reply would set, and marks the table loaded and unpaged because
	 * it holds every row.
	 */
	private void showCachedDropTable(DropTableSnapshot snapshot) {
		selectedNpcId = snapshot.npcId;
		totalConfiguredDrops = snapshot.totalDrops;
		selectedAggressive = snapshot.aggressive;
		selectedRespawn = snapshot.respawn;
		drops.clear();
		drops.addAll(snapshot.drops);
		dropOffset = 0;
		scrollToMatchedDropPending = highlightMatchedDrops && matchedDropHint.length() > 0;
		requestedDropPage = 0;
		serverPagedDrops = false;
		fetchingExtraPages = false;
		detailState = DetailState.LOADED;
	}

	/**
	 * With the rare filter off this returns the live drops list itself; with it on, a new list of
	 * bands 3 and 4 (Rare and Very rare).
	 */
	private List<NpcDrop> filteredDrops() {
		if (dropRarityFilter != 1) {
			return drops;
		}
		List<NpcDrop> rare = new ArrayList<>();
		for (int i = 0; i < drops.size(); i++) {
			NpcDrop drop = drops.get(i);
			if (dropBand(drop) >= 3) {
				rare.add(drop);
			}
		}
		return rare;
	}

	/**
	 * Builds the roster: favorites or recent when those scopes are on; otherwise search results or
	 * local name matches when there is text, or the whole roster. Every branch is limited to
	 * spawned ids, and the result is sorted.
	 */
	private List<Integer> filteredNpcIds(String query) {
		Set<Integer> roster = new LinkedHashSet<>();
		if (!spawnCatalogueLoaded) {
			return new ArrayList<>();
		}
		String q = normalizeClientQuery(query);
		if (rosterScope == 1) {
			for (Integer id : favoriteNpcIds) {
				if (id != null && spawnedNpcIds.contains(id)) {
					roster.add(id);
				}
			}
		} else if (rosterScope == 2) {
			for (Integer id : recentNpcIds) {
				if (id != null && spawnedNpcIds.contains(id)) {
					roster.add(id);
				}
			}
		} else if (q.length() > 0) {
			// Server results are used only when they belong to this exact query. In drop mode
			// there is no local fallback, so the list stays empty until the reply arrives.
			if (q.equals(serverSearchQuery)) {
				for (Integer id : serverSearchResults) {
					if (id != null && spawnedNpcIds.contains(id)) {
						roster.add(id);
					}
				}
			} else if (searchMode != SEARCH_MODE_DROPS) {
				for (Integer idObj : spawnedNpcIds) {
					if (idObj == null) {
						continue;
					}
					int id = idObj;
					NPCDef def = EntityHandler.getNpcDef(id);
					// A local match is a name containing the text, or an exact id, so "12" finds
					// NPC 12 and any name containing "12".
					if (def != null && def.getName() != null
							&& (def.getName().toLowerCase(Locale.ENGLISH).contains(q) || String.valueOf(id).equals(q))) {
						roster.add(id);
					}
				}
			}
		} else {
			roster.addAll(spawnedNpcIds);
		}
		// In the Favs and Recent scopes, the text narrows the list by name or id; server results
		// play no part there.
		if (rosterScope != 0 && q.length() > 0) {
			Set<Integer> narrowed = new LinkedHashSet<>();
			for (Integer id : roster) {
				if (id == null) {
					continue;
				}
				NPCDef def = EntityHandler.getNpcDef(id);
				if (def != null && def.getName() != null
						&& (def.getName().toLowerCase(Locale.ENGLISH).contains(q) || String.valueOf(id).equals(q))) {
					narrowed.add(id);
				}
			}
			roster = narrowed;
		}
		ArrayList<Integer> out = new ArrayList<>(roster);
		// Sorted by trimmed lower-case name, with equal names ordered by id; a null id sorts as
		// the largest value.
		Collections.sort(out, new Comparator<Integer>() {
			@Override
			public int compare(Integer left, Integer right) {
				NPCDef leftDef = left == null ? null : EntityHandler.getNpcDef(left);
				NPCDef rightDef = right == null ? null : EntityHandler.getNpcDef(right);
				String leftName = leftDef == null || leftDef.getName() == null ? "" : leftDef.getName().trim().toLowerCase(Locale.ENGLISH);
				String rightName = rightDef == null || rightDef.getName() == null ? "" : rightDef.getName().trim().toLowerCase(Locale.ENGLISH);
				int nameCompare = leftName.compareTo(rightName);
				if (nameCompare != 0) {
					return nameCompare;
				}
				int leftId = left == null ? Integer.MAX_VALUE : left;
				int rightId = right == null ? Integer.MAX_VALUE : right;
				return leftId < rightId ? -1 : leftId == rightId ? 0 : 1;
			}
		});
		return out;
	}

	private String rosterScopeLabel() {
		if (rosterScope == 1) {
			return "Favs";
		}
		if (rosterScope == 2) {
			return "Recent";
		}
		return "All";
	}

	private String searchModeLabel() {
		if (searchMode == SEARCH_MODE_NPCS) {
			return "NPCs";
		}
		if (searchMode == SEARCH_MODE_DROPS) {
			return "Drops";
		}
		return "All";
	}

	/**
	 * Mode word placed in the search command, so the server searches names, drops or both.
	 */
	private String searchModeCommandToken() {
		if (searchMode == SEARCH_MODE_NPCS) {
			return "npcs";
		}
		if (searchMode == SEARCH_MODE_DROPS) {
			return "drops";
		}
		return "all";
	}

	private String searchPlaceholder() {
		if (searchMode == SEARCH_MODE_NPCS) {
			return "NPC name or ID...";
		}
		if (searchMode == SEARCH_MODE_DROPS) {
			return "item / drop name...";
		}
		return "NPC or item name...";
	}

	private boolean queryHasSearchText() {
		return normalizedQuery().length() > 0;
	}

	/**
	 * Sends a search once text has been stable for 300 ms, unless it is empty or already answered
	 * and not pending.
	 */
	private void tickDebouncedSearch(String query) {
		String normalized = normalizeClientQuery(query);
		if (normalized.length() == 0) {
			return;
		}
		if (normalized.equals(serverSearchQuery) && !serverSearchPending) {
			return;
		}
		long now = System.currentTimeMillis();
		if (now - lastQueryChangeAt < SEARCH_DEBOUNCE_MILLIS) {
			return;
		}
		requestServerSearch(normalized, false);
	}

	/**
	 * An empty query clears all search state instead of sending. Unforced calls skip a command
	 * that matches the last one while it is pending or already answered; forced calls always send.
	 */
	private void requestServerSearch(String query, boolean forceSend) {
		String normalized = normalizeClientQuery(query);
		if (normalized.length() == 0) {
			clearServerSearchState();
			return;
		}
		String command = "npcdb search " + searchModeCommandToken() + " " + normalized;
		if (!forceSend && command.equals(lastServerSearchCommand)
				&& (serverSearchPending || normalized.equals(serverSearchQuery))) {
			return;
		}
		lastServerSearchCommand = command;
		serverSearchPending = true;
		matchedDropHint = normalized;
		mc.sendCommandString(command);
	}

	/**
	 * Returns every search field to its idle value, which also turns off drop highlighting and the
	 * pending scroll.
	 */
	private void clearServerSearchState() {
		serverSearchResults.clear();
		serverSearchQuery = "";
		serverSearchTotal = -1;
		serverSearchPending = false;
		lastServerSearchCommand = "";
		highlightMatchedDrops = false;
		matchedDropHint = "";
		scrollToMatchedDropPending = false;
	}

	/**
	 * Trims and lower-cases with the English locale, then maps "tailsman" and "talismen" to
	 * "talisman" so those spellings search the same.
	 */
	private String normalizeClientQuery(String raw) {
		if (raw == null) {
			return "";
		}
		String q = raw.trim().toLowerCase(Locale.ENGLISH);
		if (q.length() == 0) {
			return "";
		}
		return q.replace("tailsman", "talisman").replace("talismen", "talisman");
	}

	/**
	 * Every whitespace token must match. "noted" or "note" or "notes" requires a noted drop,
	 * "unnoted" or "unnote" an unnoted one, "addy" requires "adamant" in the name, and any other
	 * token must be in the name or equal the item id. "noted bones" matches only noted drops with
	 * "bones" in the name.
	 */
	private boolean dropMatchesQuery(NpcDrop drop) {
		if (!highlightMatchedDrops || drop == null) {
			return false;
		}
		String q = matchedDropHint.length() > 0 ? matchedDropHint : normalizeClientQuery(normalizedQuery());
		if (q.length() == 0 || searchMode == SEARCH_MODE_NPCS) {
			return false;
		}
		ItemDef item = EntityHandler.getItemDef(drop.itemId);
		if (item == null) {
			return false;
		}
		String name = displayItemName(drop.itemId, item.getName());
		String nameLower = (name == null ? "" : name).toLowerCase(Locale.ENGLISH);
		boolean matchedAny = false;
		for (String token : q.split("\\s+")) {
			if (token.length() == 0) {
				continue;
			}
			if ("noted".equals(token) || "note".equals(token) || "notes".equals(token)) {
				if (!drop.noted) {
					return false;
				}
				matchedAny = true;
				continue;
			}
			if ("unnoted".equals(token) || "unnote".equals(token)) {
				if (drop.noted) {
					return false;
				}
				matchedAny = true;
				continue;
			}
			if ("addy".equals(token)) {
				if (!nameLower.contains("adamant")) {
					return false;
				}
				matchedAny = true;
				continue;
			}
			if (token.startsWith("addy ")) {
				String needle = "adamant" + token.substring(4);
				if (!nameLower.contains(needle)) {
					return false;
				}
				matchedAny = true;
				continue;
			}
			if (nameLower.contains(token) || String.valueOf(drop.itemId).equals(token)) {
				matchedAny = true;
				continue;
			}
			return false;
		}
		// A query made only of empty tokens leaves matchedAny false, so nothing is highlighted.
		return matchedAny;
	}

	/**
	 * Toggles membership, writes a status line and saves the list at once.
	 */
	private void toggleFavorite(int npcId) {
		if (npcId < 0) {
			return;
		}
		if (favoriteNpcIds.contains(npcId)) {
			favoriteNpcIds.remove(npcId);
			filterStatus = "Removed from favorites.";
		} else {
			favoriteNpcIds.add(npcId);
			filterStatus = "Added to favorites.";
		}
		saveFavorites();
	}

	/**
	 * Moves the id to the front, trims the list to 12 and saves at once, so each visit reorders
	 * the Recent scope.
	 */
	private void rememberRecent(int npcId) {
		if (npcId < 0) {
			return;
		}
		recentNpcIds.remove((Integer) npcId);
		recentNpcIds.add(0, npcId);
		while (recentNpcIds.size() > MAX_RECENT) {
			recentNpcIds.remove(recentNpcIds.size() - 1);
		}
		saveRecent();
	}

	private void loadFavorites() {
		favoriteNpcIds.clear();
		parseIdList(mudclient.loadClientSettingValue(FAVORITES_SETTING_KEY, ""), favoriteNpcIds);
	}

	private void saveFavorites() {
		mudclient.saveClientSettingValue(FAVORITES_SETTING_KEY, joinIdList(favoriteNpcIds));
	}

	/**
	 * Loading through a LinkedHashSet drops repeated ids from the setting while keeping their
	 * first-seen order.
	 */
	private void loadRecent() {
		recentNpcIds.clear();
		LinkedHashSet<Integer> loaded = new LinkedHashSet<>();
		parseIdList(mudclient.loadClientSettingValue(RECENT_SETTING_KEY, ""), loaded);
		recentNpcIds.addAll(loaded);
	}

	private void saveRecent() {
		mudclient.saveClientSettingValue(RECENT_SETTING_KEY, joinIdList(recentNpcIds));
	}

	/**
	 * Adds each non-negative integer from a comma list; blank or non-numeric parts are skipped.
	 */
	private static void parseIdList(String raw, Set<Integer> out) {
		if (raw == null || raw.trim().length() == 0) {
			return;
		}
		for (String part : raw.split(",")) {
			String trimmed = part == null ? "" : part.trim();
			if (trimmed.length() == 0) {
				continue;
			}
			try {
				int id = Integer.parseInt(trimmed);
				if (id >= 0) {
					out.add(id);
				}
			} catch (NumberFormatException ignored) {
			}
		}
	}

	/**
	 * Joins the non-null, non-negative ids with commas, for example 3, 17 and 5 become "3,17,5".
	 */
	private static String joinIdList(Iterable<Integer> ids) {
		StringBuilder out = new StringBuilder();
		for (Integer id : ids) {
			if (id == null || id < 0) {
				continue;
			}
			if (out.length() > 0) {
				out.append(',');
			}
			out.append(id.intValue());
		}
		return out.toString();
	}

	/**
	 * Reads the live text of the search box; an empty box, a missing panel or the literal text
	 * "null" gives "".
	 */
	private String normalizedQuery() {
		if (searchPanel == null || searchControl < 0) {
			return "";
		}
		Object text = searchPanel.getControlText(searchControl);
		String raw = text == null || "null".equals(text) ? "" : String.valueOf(text);
		return normalizeClientQuery(raw);
	}

	/**
	 * The average of the four combat stats, rounded down; 10, 12, 8 and 14 give 44 / 4 = 11.
	 */
	private int combatLevel(NPCDef def) {
		if (def == null) {
			return 0;
		}
		return Math.max(0, (def.getAtt() + def.getStr() + def.getDef() + def.getHits()) / 4);
	}

	/**
	 * Band 0 is always, then chance of at least 0.20 is 1, at least 0.06 is 2, at least 0.001 is
	 * 3, and below that 4. A chance of 0.05 is band 3.
	 */
	private int dropBand(NpcDrop drop) {
		if (isAlways(drop)) {
			return 0;
		}
		if (drop.chance >= 0.20) {
			return 1;
		}
		if (drop.chance >= 0.06) {
			return 2;
		}
		if (drop.chance >= 0.001) {
			return 3;
		}
		return 4;
	}

	/**
	 * A drop counts as always when its condition says guaranteed or always, or when its chance is
	 * at least 0.999.
	 */
	private boolean isAlways(NpcDrop drop) {
		return "guaranteed".equals(drop.condition) || "always".equals(drop.condition) || drop.chance >= 0.999;
	}

	private String formatDropBandLabel(NpcDrop drop) {
		if (isAlways(drop)) {
			return "Always";
		}
		return formatChance(drop.chance);
	}

	/**
	 * Uses the same thresholds as dropBand, so the label, the colour and the rare filter agree.
	 */
	private String formatChance(double chance) {
		if (chance >= 0.20) {
			return "Common";
		}
		if (chance >= 0.06) {
			return "Uncommon";
		}
		if (chance >= 0.001) {
			return "Rare";
		}
		return "Very rare";
	}

	private int rarityColor(NpcDrop drop) {
		if (isAlways(drop)) {
			return RARITY_ALWAYS;
		}
		if (drop.chance >= 0.20) {
			return RARITY_COMMON;
		}
		if (drop.chance >= 0.06) {
			return RARITY_UNCOMMON;
		}
		if (drop.chance >= 0.001) {
			return RARITY_RARE;
		}
		return RARITY_VERY_RARE;
	}

	/**
	 * Conditions are checked before sources, so a locked drop shows its lock reason even if it
	 * also has a special source. An empty result means the row shows only the amount.
	 */
	private String describeDropRule(NpcDrop drop) {
		if ("world_locked".equals(drop.condition)) {
			return "Blocked by world item rules";
		}
		if ("launch_locked".equals(drop.condition)) {
			return "Launch-economy locked";
		}
		if ("members_locked".equals(drop.condition)) {
			return "Members item blocked here";
		}
		if ("definition_missing".equals(drop.condition)) {
			return "Item definition missing";
		}
		if ("wilderness_event".equals(drop.source)) {
			return "Temporary event reward";
		}
		if ("wilderness_supplies".equals(drop.source) || "wilderness_only".equals(drop.condition)) {
			return "Wilderness supply drop";
		}
		if ("black_dragon_independent".equals(drop.source)) {
			return "Independent black-dragon roll";
		}
		if ("advanced_talisman".equals(drop.source)) {
			return "Advanced talisman roll";
		}
		if ("alchemy_scroll".equals(drop.source)) {
			if ("melee_no_cannon".equals(drop.condition)) {
				return "Heavy melee, no cannon";
			}
			if ("cannon_combat".equals(drop.condition)) {
				return "Any cannon damage";
			}
			if ("standard_combat".equals(drop.condition)) {
				return "Range, magic, or mixed";
			}
		}
		if ("kbd_mitigated".equals(drop.source)) {
			return "Mitigated KBD roll";
		}
		if ("kbd_bonus".equals(drop.source)) {
			return "Bonus KBD roll";
		}
		return "";
	}

	/**
	 * Locked, missing-definition and inactive-event rules are drawn in the very-rare red, event
	 * rewards in the rare orange, and the rest muted.
	 */
	private int dropRuleColor(NpcDrop drop) {
		if (drop.condition.endsWith("locked") || "definition_missing".equals(drop.condition) || "event_inactive".equals(drop.condition)) {
			return RARITY_VERY_RARE;
		}
		if ("wilderness_event".equals(drop.source)) {
			return RARITY_RARE;
		}
		return TEXT_MUTED;
	}

	/**
	 * Fixed labels for these item ids replace the definition name everywhere this window shows or
	 * matches an item name.
	 */
	private String displayItemName(int itemId, String rawName) {
		switch (itemId) {
			case 933: return "Unidentified Torstol";
			case 165: return "Unidentified Guam leaf";
			case 435: return "Unidentified Marrentill";
			case 436: return "Unidentified Tarromin";
			case 437: return "Unidentified Harralander";
			case 438: return "Unidentified Ranarr weed";
			case 439: return "Unidentified Irit leaf";
			case 440: return "Unidentified Avantoe";
			case 441: return "Unidentified Kwuarm";
			case 442: return "Unidentified Cadantine";
			case 443: return "Unidentified Dwarf weed";
			default: return rawName;
		}
	}

	/**
	 * Adds one thousands separator, for example 12345 becomes "12,345"; values of a million or
	 * more still get only one separator, so 1000005 becomes "1000,005".
	 */
	private String formatCount(int value) {
		if (value < 1000) {
			return String.valueOf(value);
		}
		return (value / 1000) + "," + String.format(Locale.ENGLISH, "%03d", value % 1000);
	}

	private String shortenToWidth(String text, int maxWidth) {
		return shortenToWidth(text, maxWidth, 0);
	}

	/**
	 * Removes one character at a time until the text plus "..." fits. At least one character is
	 * always kept even if it still overflows; a width of zero or less gives "".
	 */
	private String shortenToWidth(String text, int maxWidth, int font) {
		if (text == null) {
			return "";
		}
		if (maxWidth <= 0) {
			return "";
		}
		if (mc.getSurface().stringWidth(font, text) <= maxWidth) {
			return text;
		}
		String suffix = "...";
		String result = text;
		while (result.length() > 1 && mc.getSurface().stringWidth(font, result + suffix) > maxWidth) {
			result = result.substring(0, result.length() - 1);
		}
		return result + suffix;
	}

	/**
	 * Returns the text after the first newline, trimmed, or "" when there is no newline; spawn and
	 * search bodies use it to skip the header line.
	 */
	private String afterFirstLine(String text) {
		int newline = text.indexOf('\n');
		return newline < 0 ? "" : text.substring(newline + 1).trim();
	}

	/**
	 * The box includes its left and top edges and excludes its right and bottom edges.
	 */
	private boolean inBox(int bx, int by, int bw, int bh) {
		return mc.mouseX >= bx && mc.mouseX < bx + bw && mc.mouseY >= by && mc.mouseY < by + bh;
	}

	/**
	 * Focuses the search entry; the Android keyboard appears only when asked, so open() focuses
	 * without showing it.
	 */
	private void focusSearch(boolean showKeyboard) {
		if (searchPanel == null || searchControl < 0) {
			return;
		}
		searchPanel.setFocus(searchControl);
		if (showKeyboard && Config.isAndroid() && mudclient.clientPort != null) {
			mudclient.clientPort.drawKeyboard();
		}
	}

	private void ensureLayout() {
		if (lastWidth == mc.getGameWidth() && lastHeight == mc.getGameHeight()) {
			return;
		}
		rebuildLayout();
	}

	/**
	 * Sizes the window from the game area. At 512 by 346 it becomes 409 by 269, with a 171-pixel
	 * list, a 234-pixel detail panel and 5 list rows. The search panel is then recreated at the
	 * new position and given back the typed text.
	 */
	private void rebuildLayout() {
		String existingQuery = "";
		if (searchPanel != null && searchControl >= 0) {
			Object text = searchPanel.getControlText(searchControl);
			existingQuery = text == null || "null".equals(text) ? "" : String.valueOf(text);
		}
		lastWidth = mc.getGameWidth();
		lastHeight = mc.getGameHeight();
		windowWidth = Math.min(PREFERRED_WIDTH, Math.max(320, lastWidth - 8));
		windowHeight = Math.min(PREFERRED_HEIGHT, Math.max(220, lastHeight - 8));
		if (lastWidth >= 428) {
			windowWidth = Math.min(Math.max(PREFERRED_WIDTH, lastWidth * 80 / 100), 480);
		}
		if (lastHeight >= 285) {
			windowHeight = Math.min(Math.max(PREFERRED_HEIGHT, lastHeight * 78 / 100), 340);
		}

		int maxListWidth = 180;
		listWidth = Math.max(150, Math.min(maxListWidth, windowWidth * 42 / 100));
		detailPanelX = listWidth + 2;
		detailPanelWidth = Math.max(180, windowWidth - detailPanelX - 2);
		listBodyHeight = Math.max(120, windowHeight - TITLE_HEIGHT - SEARCH_ROW_HEIGHT - 2);
		detailBodyHeight = listBodyHeight;
		listRows = Math.max(2, listBodyHeight / LIST_ROW_HEIGHT);
		searchYOffset = TITLE_HEIGHT + 4;
		searchXOffset = detailPanelX + 48;
		searchWidth = Math.max(80, detailPanelWidth - 56);
		x = Math.max(0, (lastWidth - windowWidth) / 2);
		y = Math.max(0, (lastHeight - windowHeight) / 2);

		// A new Panel is built on every rebuild because the text entry's position is fixed when it
		// is added.
		searchPanel = new Panel(mc.getSurface(), 4);
		searchControl = searchPanel.addLeftTextEntry(x + searchXOffset, y + searchYOffset + 8, searchWidth, SEARCH_HEIGHT, 1, 48, false, true);
		if (existingQuery != null && !"null".equals(existingQuery)) {
			searchPanel.setText(searchControl, existingQuery);
		}
	}

	/**
	 * Values below min become min, and values above max become max.
	 */
	private static int clamp(int value, int min, int max) {
		return value < min ? min : value > max ? max : value;
	}

	/**
	 * One drop row as parsed from a detail reply; maxAmount is never below amount, and a null
	 * condition or source becomes "standard" or "normal".
	 */
	private static final class NpcDrop {
		private final int itemId;
		private final long amount;
		private final long maxAmount;
		private final boolean noted;
		private final double chance;
		private final String condition;
		private final String source;

		private NpcDrop(int itemId, long amount, long maxAmount, boolean noted, double chance, String condition, String source) {
			this.itemId = itemId;
			this.amount = amount;
			this.maxAmount = Math.max(amount, maxAmount);
			this.noted = noted;
			this.chance = chance;
			this.condition = condition == null ? "standard" : condition;
			this.source = source == null ? "normal" : source;
		}
	}

	/**
	 * One cached drop table with the stats it came with and the time it was created, used to
	 * expire it after 5 minutes.
	 */
	private static final class DropTableSnapshot {
		private final int npcId;
		private final int totalDrops;
		private final int aggressive;
		private final int respawn;
		private final List<NpcDrop> drops;
		private final long createdAt;

		private DropTableSnapshot(
				int npcId, int totalDrops, int aggressive, int respawn,
				List<NpcDrop> drops, long createdAt) {
			this.npcId = npcId;
			this.totalDrops = totalDrops;
			this.aggressive = aggressive;
			this.respawn = respawn;
			this.drops = drops;
			this.createdAt = createdAt;
		}
	}

	/**
	 * IDLE is the state before the first request. LOADING waits for pages, LOADED holds a complete
	 * or partial table, and TIMED_OUT offers Retry when no rows arrived.
	 */
	private enum DetailState {
		IDLE,
		LOADING,
		LOADED,
		TIMED_OUT
	}
}
