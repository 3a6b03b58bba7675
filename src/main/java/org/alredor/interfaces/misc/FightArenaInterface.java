/*
 * Client-side Fight Arena UI fed by server text messages: applyServerMessage parses a
 * marker-headed, tab-separated snapshot (an H header plus M, Q, B, R and S rows) into fields that
 * draw() renders as a tabbed panel, and applyStartCountdownMessage tracks a separate start
 * countdown shown as a movable, resizable HUD tile. The host calls draw() each frame; with the
 * panel closed it falls back to drawPrepBanner, which draws the Fight Now banner, the countdown
 * tile and one timed prep or queue banner. Tile geometry is written while drawing and read by the
 * hit tests, so those tests reflect the last drawn frame. Panel buttons and auto-refresh send fa
 * commands through mc, and the tile layout persists as normalized x,y plus width,height in client
 * settings.
 */
package org.alredor.interfaces.misc;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.alredor.core.Config;
import org.alredor.core.graphics.two.MudClientGraphics;
import org.alredor.core.mudclient;

/**
 * State falls into two groups: panel snapshot fields, replaced by each accepted server snapshot,
 * and the eventStart fields for the countdown tile, which snapshots never touch and which change
 * only through countdown messages, pointer input and layout persistence.
 */
public final class FightArenaInterface {
	/**
	 * Must equal the trimmed first line of a snapshot after '%' and carriage returns become
	 * newlines; any other first line makes applyServerMessage ignore the whole message.
	 */
	public static final String MARKER = "@@fightarena:v1@@";

	/** Prefix of server start-countdown messages (SET / CLEAR). */
	public static final String START_CD_MARKER = "@@fightarenastartcd:v1@@";

	/** Legacy stored HUD tile size as {@code WxH}. */
	private static final String EVENT_START_SIZE_SETTING = "fight_arena_start_timer_size";
	/** Optional local override; when present it wins over account-scoped sync. */
	private static final String EVENT_START_LAYOUT_LOCAL =
		"fight_arena_start_timer_layout_local_v1";
	/** Portable FA HUD layout across desktop + Android for the same account. */
	private static final String EVENT_START_LAYOUT_SETTING =
		"fight_arena_start_timer_layout_v1";
	/** One-shot: old Fight Arena tile factory layouts were top-right corner defaults. */
	private static final String EVENT_START_TILE_MIGRATED_LOCAL =
		"fight_arena_start_timer_tile_migrated_v1";

	/**
	 * Tab indexes double as indexes into TAB_LABELS and as left-to-right draw order; TAB_HOST must
	 * stay last because non-host players get TAB_LABELS.length - 1 tabs, which drops only the
	 * final entry.
	 */
	private static final int TAB_STATUS = 0;

	private static final int TAB_MATCHES = 1;

	private static final int TAB_BRACKET = 2;

	private static final int TAB_RULES = 3;

	private static final int TAB_HOST = 4;

	/**
	 * Upper bounds only; layout() shrinks the panel to fit the game area, never below 320 by 260.
	 */
	private static final int WINDOW_WIDTH = 520;
	private static final int WINDOW_HEIGHT = 360;
	/**
	 * Vertical pitch of content rows; drawContent fits panel height / ROW_HEIGHT rows, so the
	 * default 242 px content panel shows 15 rows.
	 */
	private static final int ROW_HEIGHT = 16;
	private static final String[] TAB_LABELS = { "STATUS", "MATCHES", "BRACKET", "RULES", "HOST" };

	/**
	 * Minimum gap between unforced fa native requests; the R key and the Refresh button force a
	 * request and skip this wait.
	 */
	private static final long AUTO_REFRESH_MS = 3000L;

	/**
	 * Tile heights at or below this are compact: only the time is drawn, the close box shrinks to
	 * 16 px and the whole tile becomes a drag target.
	 */
	private static final int EVENT_START_COMPACT_H = 36;

	/**
	 * Set only when a snapshot arrives while no duel dialog is open; cleared by close().
	 */
	private boolean visible;
	private boolean hostMode;
	private boolean autoRounds;
	/**
	 * Mirrors the latest snapshot; previousInFight keeps the prior value so only a false-to-true
	 * change fires the Fight Now banner.
	 */
	private boolean inFight;
	/** Last server {@code inFight} for detecting match start edges. */
	private boolean previousInFight;
	/** Fight Now banner shown for 3.5 seconds on a server start edge. */
	private long fightPopupUntilMs;
	/**
	 * queueOpen enables Join, eventActive with the queue closed enables Spectate, and both
	 * together with phase decide whether a snapshot counts as idle.
	 */
	private boolean queueOpen;
	private boolean eventActive;
	private int tab = TAB_STATUS;
	/**
	 * First visible content row; bounded below here and clamped to the row count in drawContent,
	 * so it may sit past the end until the next draw.
	 */
	private int scroll;
	private int queueSize;
	private int matchCount;
	private int roundId;
	/**
	 * Second counts from the last snapshot, shown as-is in the panel and never ticking down; the
	 * matching deadline fields let the HUD banners count down between snapshots.
	 */
	private int prepSec;
	private int queueSec;
	private int matchPrepSec;
	/**
	 * Wall-clock deadlines computed from the second counts at snapshot time; 0 means no banner.
	 */
	private long prepBannerUntilMs;
	private long queueBannerUntilMs;
	private long matchPrepBannerUntilMs;
	private int survivors;
	private int spectators;
	/**
	 * Panel origin and size, recomputed by layout() on each open frame and reused by handleClicks
	 * for hit tests in that same frame.
	 */
	private int x;
	private int y;
	private int windowWidth = WINDOW_WIDTH;
	private int windowHeight = WINDOW_HEIGHT;
	/**
	 * Time of the last request or accepted snapshot; 0 means no wait before the next unforced
	 * request.
	 */
	private long lastAutoRefreshMs;
	/**
	 * Mode key from the snapshot; it selects the rules lock mode and the fallback flags for short
	 * headers.
	 */
	private String modeKey = "";
	/**
	 * Also replaced by a non-empty name= field of a countdown SET, so the tile and banners may
	 * show that name until the next snapshot.
	 */
	private String modeName = "Fight Arena";
	/** Server phase key (e.g. {@code registration}, {@code active}). */
	private String phase = "idle";
	/**
	 * Compared case-insensitively against Idle, Spectator, Spectating and Queued to decide
	 * participation and the queue banner.
	 */
	private String youState = "Idle";
	/** Rank label for the local user. */
	private String userRank = "User";
	/** Local user's standing in current mode. */
	private String standingRank = "-";
	private String rulesText = "";
	private String equipText = "";
	private String afkText = "";
	private String flashText = "";
	/**
	 * Rebuilt from scratch for every accepted snapshot, so a section missing from a snapshot
	 * leaves its tab empty.
	 */
	private final List<String> matchLines = new ArrayList<>();
	private final List<String> queueNames = new ArrayList<>();
	private final List<String> bracketLines = new ArrayList<>();
	private final List<String> resultLines = new ArrayList<>();
	/**
	 * Supplies the drawing surface, game size, mouse state and settings storage, and receives the
	 * fa commands.
	 */
	private final mudclient mc;

	/**
	 * Set by the tile's X; hides the tile and makes hasEventStartCountdown false until a newer
	 * gen, a CLEAR, or showEventStartTimer lifts it.
	 */
	private boolean eventStartDismissed;
	/** HUD-only tile geometry for touch handling; zeroed while inactive. */
	private int eventStartTileX;
	private int eventStartTileY;
	private int eventStartTileW;
	private int eventStartTileH;
	/**
	 * Close box square at the tile's right edge; its hit test pads it by 4 px on every side.
	 */
	private int eventStartCloseX;
	private int eventStartCloseY;
	private int eventStartCloseSize;

	/**
	 * User-chosen tile size; 0 means use the computed default width and a height of 54.
	 */
	private int eventStartPreferredW;
	private int eventStartPreferredH;
	/**
	 * Pixel position from the last drag, resize or draw; -1 means derive it from the normalized
	 * position or the default spot.
	 */
	private int eventStartPreferredX = -1;
	private int eventStartPreferredY = -1;
	/** Resolution-independent layout: normalized tile position in current client dimensions. */
	private double eventStartNormX = -1.0;
	private double eventStartNormY = -1.0;
	/**
	 * True once a layout was loaded or the user moved or resized the tile; while false the tile
	 * sits at the default top-left spot.
	 */
	private boolean eventStartUserPlaced;
	/**
	 * Makes ensureEventStartSizeLoaded read settings only once; resetEventStartLayout sets it so
	 * the next draw skips a reload.
	 */
	private boolean eventStartSizeLoaded;
	/**
	 * Set by the Android pointer-down path; while set, each draw follows the mouse position and
	 * swallows clicks.
	 */
	private boolean eventStartTouchOwned;
	/** Right-drag on desktop (mouseButtonDown/mouseClick == 2) moves the tile. */
	private boolean eventStartDragging;
	/**
	 * Pointer offset inside the tile at drag start, so the tile keeps its grab point rather than
	 * snapping its corner to the pointer.
	 */
	private int eventStartDragOffsetX;
	private int eventStartDragOffsetY;
	/** Server countdown end wall-clock (ms since epoch), from {@link #START_CD_MARKER} SET. */
	private long eventStartUntilMs;
	/**
	 * Generation of the last accepted countdown message, -1 if none; SET and CLEAR messages
	 * carrying a lower gen are dropped.
	 */
	private long eventStartGen = -1L;
	/**
	 * Pointer position and tile size captured at resize start; the new size is the start size plus
	 * the pointer's movement.
	 */
	private int eventStartResizeMouseX;
	private int eventStartResizeMouseY;
	private int eventStartResizeW;
	private int eventStartResizeH;
	/**
	 * {@link #eventStartGen} the user dismissed via X; stale {@link #START_CD_MARKER} must not re-show.
	 * {@code -1} if not dismissed. New mode uses a higher gen from server.
	 */
	private long dismissedEventStartGen = -1L;
	/** Server Fight Arena gen that already reached zero; older HUD countdowns must not resurrect it. */
	private long finishedEventStartGen = -1L;
	/** Server revision for the currently rendered Fight Arena HUD timer. */
	private long eventStartRev = -1L;
	private boolean eventStartResizing;
	/**
	 * Throttles unforced layout saves to at most one every 250 ms.
	 */
	private long lastEventStartSaveMs;

	public FightArenaInterface(mudclient mc) {
		this.mc = mc;
	}

	/** True while the server reports the local player in a fight. */
	public boolean isInActiveFight() {
		return inFight;
	}

	/** True while the Fight Arena window is shown. */
	public boolean isVisible() {
		return visible;
	}

	/**
	 * Zeroing the refresh time means an unforced request() after closing is sent at once rather
	 * than waiting out the 3 s window.
	 */
	public void close() {
		visible = false;
		lastAutoRefreshMs = 0L;
	}

	/**
	 * Consumes a {@link #START_CD_MARKER} message. Returns {@code true} if the string was handled (even if invalid).
	 */
	public boolean applyStartCountdownMessage(String message) {
		// Returns false only for text without the marker, so the caller can route it elsewhere;
		// every marker message is consumed, even empty, malformed or stale ones.
		if (message == null || !message.startsWith(START_CD_MARKER)) {
			return false;
		}
		String payload = message.substring(START_CD_MARKER.length()).trim();
		if (payload.length() == 0) {
			return true;
		}
		String[] f;
		// Two payload shapes are accepted: tab-separated fields, or '='-separated ones via
		// splitEqualsFields. SET, 30, gen=4, rev=2, name=Duel joined by tabs yields action SET, 30
		// seconds, gen 4, rev 2 and name Duel.
		if (payload.indexOf('\t') >= 0) {
			f = payload.split("\t", -1);
		} else {
			f = splitEqualsFields(payload);
		}
		if (f.length < 1) {
			return true;
		}
		// The action may sit at any index; the seconds value must be the field right after it.
		int ai = indexOfActionToken(f);
		if (ai < 0) {
			return true;
		}
		String action = f[ai].trim();
		long markerGen = readGenToken(f);
		// A CLEAR older than the current gen is ignored; otherwise it stops the timer and records
		// the gen as finished, so a late SET for that gen or an earlier one cannot bring the tile
		// back.
		if ("CLEAR".equalsIgnoreCase(action)) {
			if (markerGen >= 0L && eventStartGen >= 0L && markerGen < eventStartGen) {
				return true;
			}
			eventStartUntilMs = 0L;
			if (markerGen >= 0L) {
				eventStartGen = markerGen;
				if (markerGen > finishedEventStartGen) finishedEventStartGen = markerGen;
			} else if (eventStartGen >= 0L && eventStartGen > finishedEventStartGen) {
				finishedEventStartGen = eventStartGen;
			}
			eventStartDismissed = false;
			dismissedEventStartGen = -1L;
			clearEventStartTileHitbox();
			return true;
		}
		if (!"SET".equalsIgnoreCase(action)) {
			return true;
		}
		// Missing or negative seconds drop the SET; non-numeric text parses to 0, which sets a
		// deadline of now and so shows nothing.
		int secs = -1;
		if (ai + 1 < f.length) {
			secs = parseInt(f[ai + 1]);
		}
		if (secs < 0) {
			return true;
		}
		// Staleness filters in order: gen already finished, gen older than current, then a lower
		// rev within the same gen. With gen 5 rev 3 current, gen 5 rev 2 is dropped, gen 5 rev 4
		// applies, and gen 6 resets dismissal and rev. Messages with no gen skip all three.
		if (markerGen >= 0L && finishedEventStartGen >= 0L && markerGen <= finishedEventStartGen) {
			return true;
		}
		if (markerGen >= 0L && eventStartGen >= 0L && markerGen < eventStartGen) {
			return true;
		}
		long markerRev = readRevToken(f);
		if (markerGen >= 0L && markerGen == eventStartGen && markerRev >= 0L && eventStartRev >= 0L
				&& markerRev < eventStartRev) {
			return true;
		}
		String nm = readNameToken(f);
		if (nm != null && nm.length() > 0) {
			modeName = nm;
		}
		// A newer gen starts a new countdown, so the old dismissal and rev are cleared and the
		// tile shows again.
		if (markerGen >= 0L && eventStartGen >= 0L && markerGen > eventStartGen) {
			eventStartDismissed = false;
			dismissedEventStartGen = -1L;
			eventStartRev = -1L;
		}
		if (markerGen >= 0L) eventStartGen = markerGen;
		if (markerRev >= 0L) eventStartRev = markerRev;
		// The deadline is stored as wall-clock time so the tile counts down on its own each frame
		// with no further messages.
		eventStartUntilMs = System.currentTimeMillis() + Math.max(0, secs) * 1000L;
		// A repeat SET of the gen the user dismissed stays hidden; zeroing the hitbox keeps clicks
		// from landing on the hidden tile.
		if (eventStartDismissed && markerGen >= 0L && markerGen == dismissedEventStartGen) {
			clearEventStartTileHitbox();
		}
		return true;
	}

	/** True when a valid countdown is scheduled and in the future. */
	public boolean hasEventStartCountdown() {
		// Gate for every tile hit test and pointer path: a dismissed or expired countdown never
		// captures input.
		if (eventStartDismissed) return false;
		return eventStartUntilMs > System.currentTimeMillis();
	}

	/** Clear countdown without requiring server — stop menu item. */
	public void clearEventStartCountdown() {
		// Keeps gen, rev and finished gen, so later server messages are still filtered against
		// them; the saved layout is also kept.
		eventStartUntilMs = 0L;
		eventStartDismissed = false;
		dismissedEventStartGen = -1L;
		eventStartTouchOwned = false;
		eventStartResizing = false;
		eventStartDragging = false;
		clearEventStartTileHitbox();
	}

	/**
	 * Clears fight-session countdown state (gens, dismissal, pointer state); the saved tile layout is kept.
	 */
	public void clearEventStartSessionVisibility() {
		// Unlike clearEventStartCountdown this forgets every gen, so the next SET of any gen is
		// accepted.
		eventStartDismissed = false;
		dismissedEventStartGen = -1L;
		finishedEventStartGen = -1L;
		eventStartGen = -1L;
		eventStartRev = -1L;
		eventStartUntilMs = 0L;
		eventStartTouchOwned = false;
		eventStartResizing = false;
		eventStartDragging = false;
		clearEventStartTileHitbox();
	}

	/** Un-dismisses the HUD countdown tile. */
	public void showEventStartTimer() {
		// Only lifts dismissal; the tile reappears only if the stored deadline is still ahead.
		eventStartDismissed = false;
		dismissedEventStartGen = -1L;
	}

	public void resetEventStartLayout() {
		// Blank layouts go to both the local and account-scoped keys and 0x0 to the legacy size
		// key; 0x0 fails the size range check on load, so later loads also land on the default
		// position and size.
		eventStartPreferredW = 0;
		eventStartPreferredH = 0;
		eventStartPreferredX = -1;
		eventStartPreferredY = -1;
		eventStartNormX = -1.0;
		eventStartNormY = -1.0;
		eventStartUserPlaced = false;
		eventStartSizeLoaded = true;
		mudclient.saveClientSettingValue(EVENT_START_LAYOUT_LOCAL, "");
		mc.saveAccountScopedClientSetting(EVENT_START_LAYOUT_SETTING, "");
		mc.saveAccountScopedClientSettingLocally(EVENT_START_SIZE_SETTING, "0x0");
	}

	/**
	 * Click on the HUD tile: X dismisses it, the corner starts a resize, the header starts a move.
	 * Returns {@code true} if the click belongs to the tile.
	 */
	public boolean consumeEventStartCloseClick(int mx, int my) {
		// While a drag or resize is running every click is swallowed, so the panel underneath
		// receives none.
		if (eventStartResizing || eventStartDragging) {
			return true;
		}
		if (isEventStartCloseHit(mx, my)) {
			// Recording the gen keeps later SETs of that same gen hidden; only a newer gen or a
			// CLEAR lifts it.
			eventStartDismissed = true;
			dismissedEventStartGen = eventStartGen;
			eventStartTouchOwned = false;
			eventStartResizing = false;
			eventStartDragging = false;
			clearEventStartTileHitbox();
			return true;
		}
		if (isEventStartResizeHandleHit(mx, my)) {
			beginEventStartResize(mx, my);
			return true;
		}
		// Desktop: right-drag on header. Android: any press on the header drags.
		if (isEventStartMoveHit(mx, my)) {
			// On desktop a header press without the right button is still consumed but starts
			// nothing; a recent right press stored in lastMouseButtonDown also counts as right.
			if (!Config.isAndroid()) {
				// Desktop: only a right press starts the drag.
				int bd = mc.getMouseButtonDown();
				int bc = mc.getMouseClick();
				int lb = mc.lastMouseButtonDown;
				boolean rightHeld = (bd == 2);
				boolean rightClick = (bc == 2 || lb == 2);
				if (!rightHeld && !rightClick) {
					return true;
				}
			}
			beginEventStartDrag(mx, my);
			return true;
		}
		// false lets the caller handle the click as a normal panel or game click.
		return false;
	}

	/** X hit test (screen coords); valid only after the HUD was drawn this frame. */
	public boolean isEventStartCloseHit(int mx, int my) {
		if (!hasEventStartCountdown() || eventStartCloseSize <= 0) {
			return false;
		}
		// The padding widens the target by 4 px each way, so a 22 px close box accepts clicks in a
		// 30 px square.
		return mx >= eventStartCloseX - 4
			&& mx < eventStartCloseX + eventStartCloseSize + 4
			&& my >= eventStartCloseY - 4
			&& my < eventStartCloseY + eventStartCloseSize + 4;
	}

	/** Any part of the HUD tile — not only the X. */
	public boolean isEventStartTimerHit(int mx, int my) {
		if (!hasEventStartCountdown() || eventStartTileW <= 0 || eventStartTileH <= 0) {
			return false;
		}
		return mx >= eventStartTileX
			&& mx < eventStartTileX + eventStartTileW
			&& my >= eventStartTileY
			&& my < eventStartTileY + eventStartTileH;
	}

	/** Bottom-right resize handle; larger on Android. */
	public boolean isEventStartResizeHandleHit(int mx, int my) {
		if (!hasEventStartCountdown() || eventStartTileW <= 0 || eventStartTileH <= 0) {
			return false;
		}
		// The close box takes priority where it overlaps the corner, which happens on narrow or
		// compact tiles.
		if (isEventStartCloseHit(mx, my)) {
			return false;
		}
		// The handle is 48 by 18 px on desktop and 64 by 36 on Android, measured in from the
		// bottom-right; on a compact tile of 36 px or less the Android handle spans the full
		// height.
		int handleW = Config.isAndroid() ? 64 : 48;
		int handleH = Config.isAndroid() ? 36 : 18;
		return mx >= eventStartTileX + eventStartTileW - handleW
			&& mx < eventStartTileX + eventStartTileW
			&& my >= eventStartTileY + eventStartTileH - handleH
			&& my < eventStartTileY + eventStartTileH;
	}

	/** Drag target: whole compact tile, otherwise the header strip; never the X or the resize corner. */
	public boolean isEventStartMoveHit(int mx, int my) {
		if (!isEventStartTimerHit(mx, my)) {
			return false;
		}
		if (isEventStartCloseHit(mx, my) || isEventStartResizeHandleHit(mx, my)) {
			return false;
		}
		// Compact HUD: whole tile.
		if (eventStartTileH <= EVENT_START_COMPACT_H) {
			return true;
		}
		// Non-compact tiles drag only from a top strip of half the height kept within 16 to 22 px:
		// a 54 px tile gives 22, a 40 px tile gives 20.
		int dragStrip = Math.max(16, Math.min(22, eventStartTileH / 2));
		return my < eventStartTileY + dragStrip;
	}

	/** True while a countdown runs and the tile is dragged, resized or on screen. */
	public boolean androidEventStartTimerCapturesPointer() {
		// Tile width is nonzero only after a draw placed the tile and before anything zeroed the
		// hitbox, so this also means the tile is on screen.
		return hasEventStartCountdown() && (eventStartDragging || eventStartResizing || eventStartTileW > 0);
	}

	/** Desktop: right-drag header/body on HUD timer tile. */
	public boolean desktopRightHoldHit(int mx, int my) {
		if (!hasEventStartCountdown()) {
			return false;
		}
		if (Config.isAndroid()) {
			return false;
		}
		// Keeps reporting a hit during a drag even after the pointer leaves the tile.
		return eventStartDragging || isEventStartMoveHit(mx, my);
	}

	public boolean desktopRightHoldActive() {
		return hasEventStartCountdown() && !Config.isAndroid() && eventStartDragging;
	}

	/** Touch entry: close, corner resize, header/body drag. */
	public void androidEventStartTimerPointerDown(int mx, int my) {
		// Same order as the desktop click path, close then corner then move; claiming touch
		// ownership makes each draw follow the pointer.
		if (!hasEventStartCountdown()) {
			return;
		}
		if (isEventStartCloseHit(mx, my)) {
			eventStartDismissed = true;
			dismissedEventStartGen = eventStartGen;
			eventStartTouchOwned = false;
			eventStartResizing = false;
			eventStartDragging = false;
			clearEventStartTileHitbox();
			return;
		}
		if (isEventStartResizeHandleHit(mx, my)) {
			beginEventStartResize(mx, my);
			eventStartTouchOwned = true;
			return;
		}
		if (isEventStartMoveHit(mx, my)) {
			beginEventStartDrag(mx, my);
			eventStartTouchOwned = true;
		}
	}

	public void androidEventStartTimerPointerMove(int mx, int my) {
		// Ignored unless the gesture began on the tile.
		if (!eventStartTouchOwned && !eventStartDragging && !eventStartResizing) {
			return;
		}
		applyEventStartPointerAt(mx, my, true);
	}

	public void androidEventStartTimerPointerUp(int mx, int my) {
		// Applies the final pointer position before saving, and forces the save past the 250 ms
		// throttle.
		if (eventStartDragging || eventStartResizing) {
			applyEventStartPointerAt(mx, my, true);
			saveEventStartLayout(true);
		}
		eventStartTouchOwned = false;
		eventStartResizing = false;
		eventStartDragging = false;
	}

	/**
	 * Drops the gesture without saving; the last applied preferred position stays in memory until
	 * the next save or reload.
	 */
	public void androidEventStartTimerPointerCancel() {
		eventStartTouchOwned = false;
		eventStartResizing = false;
		eventStartDragging = false;
	}

	public boolean keyDown(int keyCode) {
		if (!visible) {
			return false;
		}
		// 27 closes, R forces a refresh, and 38 and 40 scroll one row up or down; every other key
		// falls through.
		if (keyCode == 27) {
			close();
			return true;
		}
		if (keyCode == 'R' || keyCode == 'r') {
			request(true);
			return true;
		}
		if (keyCode == 38) {
			scrollBy(-1);
			return true;
		}
		if (keyCode == 40) {
			scrollBy(1);
			return true;
		}
		return false;
	}

	public void scrollBy(int delta) {
		if (!visible || delta == 0) {
			return;
		}
		// Only bounded below here; drawContent clamps the upper end.
		scroll = Math.max(0, scroll + delta);
	}

	public void request(boolean force) {
		long nowMs = System.currentTimeMillis();
		// Unforced calls within 3 s of the last request or snapshot are dropped; while the time is
		// still 0, any call sends.
		if (!force && lastAutoRefreshMs > 0L && nowMs - lastAutoRefreshMs < AUTO_REFRESH_MS) {
			return;
		}
		lastAutoRefreshMs = nowMs;
		mc.sendCommandString("fa native");
	}

	public void applyServerMessage(String message) {
		if (message == null) {
			return;
		}
		// Every '%' and carriage-return form becomes a line break before splitting, so no snapshot
		// field can carry a '%' character.
		String safe = message.replace('%', '\n').replace("\r\n", "\n").replace('\r', '\n');
		String[] lines = safe.split("\n", -1);
		// Needs the marker line plus at least one more line; any other message is left untouched.
		if (lines.length < 2 || !MARKER.equals(lines[0].trim())) {
			return;
		}

		// Lists and flash text are reset before parsing so each snapshot replaces them, while
		// header fields keep their old values when no H line arrives.
		matchLines.clear();
		queueNames.clear();
		bracketLines.clear();
		resultLines.clear();
		flashText = "";

		for (int i = 1; i < lines.length; i++) {
			String line = lines[i];
			if (line == null || line.isEmpty()) {
				continue;
			}
			String[] p = line.split("\t", -1);
			if (p.length < 1) {
				continue;
			}
			String kind = p[0];
			// H header: 19 fields are required, and columns 19 to 25 are optional with defaults
			// when absent.
			if ("H".equals(kind) && p.length >= 19) {
				hostMode = "host".equalsIgnoreCase(p[1]);
				modeKey = p[2];
				modeName = p[3];
				phase = p[4];
				queueOpen = "1".equals(p[5]);
				eventActive = "1".equals(p[6]);
				queueSize = parseInt(p[7]);
				matchCount = parseInt(p[8]);
				roundId = parseInt(p[9]);
				prepSec = parseInt(p[10]);
				autoRounds = "1".equals(p[11]);
				survivors = parseInt(p[12]);
				spectators = parseInt(p[13]);
				youState = p[14];
				rulesText = p[15];
				equipText = p[16];
				afkText = p[17];
				flashText = p.length > 18 ? p[18] : "";
				userRank = p.length > 19 && p[19].length() > 0 ? p[19] : "User";
				standingRank = p.length > 20 && p[20].length() > 0 ? p[20] : "-";
				prepSec = Math.max(0, prepSec);
				queueSec = Math.max(0, p.length > 21 ? parseInt(p[21]) : 0);
				matchPrepSec = Math.max(0, p.length > 22 ? parseInt(p[22]) : 0);
				// Fires only on a false-to-true change, so snapshots repeated during a fight do
				// not replay the banner.
				boolean currentInFight = p.length > 23 && "1".equals(p[23]);
				if (currentInFight && !previousInFight) {
					triggerFightNowPopup();
				}
				previousInFight = currentInFight;
				inFight = currentInFight;
				boolean participant = youState != null && !"Idle".equalsIgnoreCase(youState)
					&& !"Spectator".equalsIgnoreCase(youState) && !"Spectating".equalsIgnoreCase(youState);
				boolean visualStandard = p.length > 24 && "1".equals(p[24]);
				boolean fistsOnly = p.length > 25 && "1".equals(p[25]);
				// When the two flag columns are missing, both flags come from the mode key: true
				// for every key except ono123.
				if (p.length <= 25) {
					// Fallback for shorter payloads.
					visualStandard = !"ono123".equalsIgnoreCase(modeKey);
					fistsOnly = !"ono123".equalsIgnoreCase(modeKey);
				}
				// 1 for keys in the gear-rules list, 2 for any other non-empty key, 0 otherwise;
				// applied only to participants while the event is active.
				int lockMode = 0;
				// Rules lock applies only to participants of an active event.
				if (eventActive && participant) {
					if (isFightArenaGearRulesLockMode(modeKey)) {
						lockMode = 1;
					} else if (isFightArenaFistsRulesLockMode(modeKey)) {
						lockMode = 2;
					}
				}
				mc.setFightArenaRulesLockMode(lockMode, fistsOnly, visualStandard);
				long now = System.currentTimeMillis();
				// Each positive count becomes a deadline from now: prepSec 10 received at time T
				// gives T + 10000 ms. Zero or missing clears that banner.
				if (prepSec > 0) {
					prepBannerUntilMs = now + prepSec * 1000L;
				} else {
					prepBannerUntilMs = 0L;
				}
				if (queueSec > 0) {
					queueBannerUntilMs = now + queueSec * 1000L;
				} else {
					queueBannerUntilMs = 0L;
				}
				if (matchPrepSec > 0) {
					matchPrepBannerUntilMs = now + matchPrepSec * 1000L;
				} else {
					matchPrepBannerUntilMs = 0L;
				}
				// Idle snapshot = no live Fight Arena event; drop banners, fight state and rules lock.
				if (!eventActive && !queueOpen && "idle".equalsIgnoreCase(phase)) {
					prepBannerUntilMs = 0L;
					queueBannerUntilMs = 0L;
					matchPrepBannerUntilMs = 0L;
					fightPopupUntilMs = 0L;
					previousInFight = false;
					inFight = false;
					mc.setFightArenaRulesLockMode(0);
				}
			} else if ("M".equals(kind) && p.length >= 6) {
				// M columns: ring, two fighter names, state, bye flag. M, 2, A, B, fighting, 0
				// renders Ring 2: A vs B · fighting; any state other than fighting reads as ready.
				String matchState = p[4];
				boolean bye = "1".equals(p[5]);
				matchLines.add("Ring " + p[1] + ": " + p[2] + " vs " + p[3]
					+ (bye ? " (bye)" : "") + ("fighting".equals(matchState) ? " · fighting" : " · ready"));
			} else if ("Q".equals(kind) && p.length >= 2) {
				queueNames.add(p[1]);
			} else if ("B".equals(kind) && p.length >= 2) {
				bracketLines.add(p[1]);
			} else if ("R".equals(kind) && p.length >= 2) {
				resultLines.add(p[1]);
			} else if ("S".equals(kind) && p.length >= 2) {
				flashText = p[1];
			}
		}

		// A snapshot never opens the panel over an open duel dialog, but its data is still stored
		// for the banners.
		if (!mc.isDuelDialogOpen()) {
			visible = true;
		}
		// Counts as a refresh, so auto-refresh waits another 3 s.
		lastAutoRefreshMs = System.currentTimeMillis();
		// Falls back to STATUS when host mode ends, because the HOST tab is no longer drawn or
		// clickable.
		if (!hostMode && tab == TAB_HOST) {
			tab = TAB_STATUS;
		}
	}

	public void triggerFightNowPopup() {
		fightPopupUntilMs = System.currentTimeMillis() + 3500L;
	}

	public void drawEventStartTimerTile() {
		long now = System.currentTimeMillis();
		// When hidden or expired, gestures are dropped and the hitbox zeroed so every hit test
		// fails until the next visible frame.
		if (eventStartDismissed || eventStartUntilMs <= now) {
			eventStartResizing = false;
			eventStartDragging = false;
			eventStartTouchOwned = false;
			clearEventStartTileHitbox();
			return;
		}
		MudClientGraphics g = mc.getSurface();
		// Remaining seconds round up, so 1500 ms left shows as 0:02.
		int rem = (int) Math.max(0L, (eventStartUntilMs - now + 999L) / 1000L);
		if (rem <= 0) {
			eventStartResizing = false;
			eventStartDragging = false;
			eventStartTouchOwned = false;
			clearEventStartTileHitbox();
			return;
		}
		// Layout is loaded lazily on the first visible frame, and pointer state is applied before
		// geometry so the tile follows the pointer within the same frame.
		ensureEventStartSizeLoaded();
		handleEventStartPointerDrag();
		String name = modeName != null && modeName.length() != 0 ? modeName : "Fight Arena";
		String timeText = formatDurationLabel(rem);
		int gw = mc.getGameWidth();
		int gh = mc.getGameHeight();

		// Default width fits the widest of name + 38, time + 16 and "until start" + 16, at least
		// 120 and at most max(160, game width - 8).
		int labelW = Math.max(g.stringWidth(0, name) + 38,
			Math.max(g.stringWidth(1, timeText) + 16, g.stringWidth(0, "until start") + 16));
		int tileW = Math.min(Math.max(Math.max(120, labelW), 120), Math.max(160, gw - 8));
		int tileH = 54;
		int maxTileW = Math.max(72, gw - 4);

		// Preferred width is clamped to 72 up to game width - 4, and height to 28 up to 54.
		if (eventStartPreferredW > 0) {
			tileW = clamp(eventStartPreferredW, 72, maxTileW);
		}
		if (eventStartPreferredH > 0) {
			tileH = clamp(eventStartPreferredH, 28, 54);
		}
		boolean compact = tileH <= EVENT_START_COMPACT_H;
		int closePad = 3;
		int closeSize = compact ? 16 : 22;

		int tileX;
		int tileY;
		// Position precedence: pixel position, then normalized position scaled over the free
		// space, then the default with the bottom edge near y 112. normX 0.5 on a 512 px game with
		// a 120 px tile gives x 196.
		if (eventStartUserPlaced && eventStartPreferredX >= 0 && eventStartPreferredY >= 0) {
			tileX = eventStartPreferredX;
			tileY = eventStartPreferredY;
		} else if (eventStartUserPlaced && eventStartNormX >= 0.0 && eventStartNormY >= 0.0) {
			int moveW = Math.max(0, gw - tileW);
			int moveH = Math.max(0, gh - tileH);
			tileX = (int) Math.round(clampD(eventStartNormX, 0.0, 1.0) * moveW);
			tileY = (int) Math.round(clampD(eventStartNormY, 0.0, 1.0) * moveH);
		} else {
			tileX = 7;
			tileY = Math.max(2, 112 - tileH);
		}
		// Writing the clamped result back pins it as the pixel position, so later frames use the
		// pixel path; a smaller game area re-clamps it, but the normalized value is not reapplied
		// until the next load.
		tileX = clamp(tileX, 0, Math.max(0, gw - tileW));
		tileY = clamp(tileY, 0, Math.max(0, gh - tileH));
		if (eventStartUserPlaced) {
			eventStartPreferredX = tileX;
			eventStartPreferredY = tileY;
		}

		// These fields are the hitbox read by every hit test until the next draw or clear.
		eventStartTileX = tileX;
		eventStartTileY = tileY;
		eventStartTileW = tileW;
		eventStartTileH = tileH;
		eventStartCloseSize = closeSize;
		eventStartCloseX = tileX + tileW - closePad - closeSize;
		// Centered vertically for compact tiles; full tiles move it to the top edge below.
		eventStartCloseY = tileY + Math.max(2, (tileH - closeSize) / 2);

		g.drawBoxAlpha(tileX, tileY, tileW, tileH, 0x111820, 230);
		g.drawBoxBorder(tileX, tileW, tileY, tileH, 0xFFCC00);
		if (compact) {
			// The time is centered in the space left of the close box.
			int cx = tileX + Math.max(8, (tileW - closeSize - 4) / 2);
			g.drawColoredStringCentered(cx, timeText, 0xFFFFFF, 0, 1, tileY + tileH / 2 + 5);
		} else {
			eventStartCloseY = tileY + 3;
			g.drawColoredString(tileX + 8, tileY + 14,
				fit(g, name, Math.max(24, tileW - closeSize - 16)), 0, 0xFFCC00, 0);
			int cx = tileX + tileW / 2;
			g.drawColoredStringCentered(cx, timeText, 0xFFFFFF, 0, 1, tileY + 33);
			g.drawColoredStringCentered(cx, "until start", 0xB9C0CC, 0, 0, tileY + 48);
		}
		g.drawBoxAlpha(eventStartCloseX, eventStartCloseY, closeSize, closeSize, 0x3A1414, 240);
		g.drawBoxBorder(eventStartCloseX, closeSize, eventStartCloseY, closeSize, 0xFF6666);
		g.drawColoredStringCentered(eventStartCloseX + closeSize / 2,
			"X", 0xFFFFFF, 0, 1, eventStartCloseY + closeSize - (compact ? 3 : 5));
		// Resize grip drawn as two lines along the bottom-right corner, 14 px on Android and 10 on
		// desktop.
		int grip = Config.isAndroid() ? 14 : 10;
		int gx = tileX + tileW - grip - 2;
		int gy = tileY + tileH - 3;
		g.drawLineHoriz(gx, gy, grip, 0xFFFFFF);
		g.drawLineVert(tileX + tileW - 3, tileY + tileH - grip - 2, 0xFFFFFF, grip);
		// The hint row appears only at height 52 or more, where it clears the time and label
		// lines.
		if (!compact && tileH >= 52) {
			g.drawColoredString(tileX + 8, tileY + tileH - 5,
				Config.isAndroid() ? "Drag hdr / corner" : "Right-drag header", 0, 0x8899AA, 0);
		}
	}

	/**
	 * Source precedence: local layout, then account-scoped layout, then the legacy WxH size, which
	 * sets size only. Every path marks migration done, so the top-right cleanup runs at most once.
	 */
	private void ensureEventStartSizeLoaded() {
		if (eventStartSizeLoaded) {
			return;
		}
		eventStartSizeLoaded = true;
		eventStartPreferredW = 0;
		eventStartPreferredH = 0;
		eventStartPreferredX = -1;
		eventStartPreferredY = -1;
		eventStartNormX = -1.0;
		eventStartNormY = -1.0;
		eventStartUserPlaced = false;
		boolean tileMigrated = "1".equals(
			mudclient.loadClientSettingValue(EVENT_START_TILE_MIGRATED_LOCAL, ""));
		String local = mudclient.loadClientSettingValue(EVENT_START_LAYOUT_LOCAL, "");
		if (local != null && local.length() > 0 && applyEventStartLayout(local)) {
			// A layout that parsed is applied first and then possibly discarded by the one-time
			// top-right check.
			if (migrateStaleTopRightFactoryLayoutOnce(tileMigrated)) {
				return;
			}
			markEventStartTileMigrated();
			return;
		}
		String cached = mc.loadAccountScopedClientSetting(EVENT_START_LAYOUT_SETTING, "");
		if (cached != null && cached.length() > 0 && applyEventStartLayout(cached)) {
			if (migrateStaleTopRightFactoryLayoutOnce(tileMigrated)) {
				return;
			}
			markEventStartTileMigrated();
			return;
		}
		String text = mc.loadAccountScopedClientSetting(EVENT_START_SIZE_SETTING, "0x0");
		if (text == null) {
			markEventStartTileMigrated();
			return;
		}
		String[] parts = text.split("x");
		if (parts.length != 2) {
			markEventStartTileMigrated();
			return;
		}
		try {
			int w = Integer.parseInt(parts[0].trim());
			int h = Integer.parseInt(parts[1].trim());
			// Only in-range sizes apply: 200x40 is accepted, while 0x0, the value written by a
			// reset, is rejected and keeps the defaults.
			if (w >= 72 && w <= 4096 && h >= 28 && h <= 54) {
				eventStartPreferredW = w;
				eventStartPreferredH = h;
			}
		} catch (NumberFormatException ignored) {
			// Keep default HUD size if persisted geometry is malformed.
		}
		markEventStartTileMigrated();
	}

	/**
	 * Clears a saved top-right layout once (before {@link #EVENT_START_TILE_MIGRATED_LOCAL} is set) so the tile
	 * returns to the top-left default.
	 */
	private boolean migrateStaleTopRightFactoryLayoutOnce(boolean tileMigrated) {
		// Acts only on a placed layout not yet migrated whose normalized x is at least 0.70 and y
		// at most 0.25: 0.9,0.1 is wiped, 0.5,0.1 is kept.
		if (tileMigrated || !eventStartUserPlaced) {
			return false;
		}
		if (eventStartNormX < 0.70 || eventStartNormY > 0.25) {
			return false;
		}
		eventStartPreferredW = 0;
		eventStartPreferredH = 0;
		eventStartPreferredX = -1;
		eventStartPreferredY = -1;
		eventStartNormX = -1.0;
		eventStartNormY = -1.0;
		eventStartUserPlaced = false;
		mudclient.saveClientSettingValue(EVENT_START_LAYOUT_LOCAL, "");
		mc.saveAccountScopedClientSetting(EVENT_START_LAYOUT_SETTING, "");
		mc.saveAccountScopedClientSettingLocally(EVENT_START_SIZE_SETTING, "0x0");
		markEventStartTileMigrated();
		return true;
	}

	private void markEventStartTileMigrated() {
		mudclient.saveClientSettingValue(EVENT_START_TILE_MIGRATED_LOCAL, "1");
	}

	/**
	 * Expects nx,ny,w,h with nx and ny in 0..1, w in 72..4096 and h in 28..54; any bad part leaves
	 * every field untouched and returns false. The pixel position is reset so drawing derives it
	 * from the normalized pair.
	 */
	private boolean applyEventStartLayout(String encoded) {
		String[] parts = encoded.split(",", -1);
		if (parts.length != 4) {
			return false;
		}
		try {
			double nx = Double.parseDouble(parts[0].trim());
			double ny = Double.parseDouble(parts[1].trim());
			int w = Integer.parseInt(parts[2].trim());
			int h = Integer.parseInt(parts[3].trim());
			if (Double.isNaN(nx) || Double.isInfinite(nx) || Double.isNaN(ny) || Double.isInfinite(ny)
					|| nx < 0.0 || nx > 1.0 || ny < 0.0 || ny > 1.0
					|| w < 72 || w > 4096 || h < 28 || h > 54) {
				return false;
			}
			eventStartNormX = nx;
			eventStartNormY = ny;
			eventStartPreferredW = w;
			eventStartPreferredH = h;
			eventStartPreferredX = -1;
			eventStartPreferredY = -1;
			eventStartUserPlaced = true;
			return true;
		} catch (NumberFormatException ignored) {
			return false;
		}
	}

	/**
	 * Always updates the in-memory layout, even when the throttle skips the write. Normalization
	 * divides by the free space: with a 512 px game, a 120 px tile and x 196, nx is 0.5.
	 */
	private void saveEventStartLayout(boolean force) {
		int gw = Math.max(1, mc.getGameWidth());
		int gh = Math.max(1, mc.getGameHeight());
		// Falls back to the drawn tile size, then to 72 by 54, when no preference exists.
		int w = Math.max(72, eventStartPreferredW > 0 ? eventStartPreferredW : (eventStartTileW > 0 ? eventStartTileW : 72));
		int h = Math.max(28, eventStartPreferredH > 0 ? eventStartPreferredH : (eventStartTileH > 0 ? eventStartTileH : 54));
		w = clamp(w, 72, Math.max(72, gw - 4));
		h = clamp(h, 28, 54);
		int x = eventStartPreferredX >= 0 ? eventStartPreferredX : eventStartTileX;
		int y = eventStartPreferredY >= 0 ? eventStartPreferredY : eventStartTileY;
		x = clamp(x, 0, Math.max(0, gw - w));
		y = clamp(y, 0, Math.max(0, gh - h));
		int moveW = Math.max(0, gw - w);
		int moveH = Math.max(0, gh - h);
		eventStartNormX = clampD(moveW == 0 ? 0.0 : (double) x / moveW, 0.0, 1.0);
		eventStartNormY = clampD(moveH == 0 ? 0.0 : (double) y / moveH, 0.0, 1.0);
		eventStartPreferredW = w;
		eventStartPreferredH = h;
		eventStartPreferredX = x;
		eventStartPreferredY = y;
		eventStartUserPlaced = true;
		// Locale.ENGLISH keeps '.' as the decimal point so applyEventStartLayout can parse the
		// value back with Double.parseDouble.
		String encoded = String.format(Locale.ENGLISH, "%.6f,%.6f,%d,%d",
			eventStartNormX, eventStartNormY, w, h);
		long now = System.currentTimeMillis();
		// Unforced saves within 250 ms of the last write are skipped.
		if (!force && now - lastEventStartSaveMs < 250L) {
			return;
		}
		lastEventStartSaveMs = now;
		mudclient.saveClientSettingValue(EVENT_START_LAYOUT_LOCAL, encoded);
		mc.saveAccountScopedClientSetting(EVENT_START_LAYOUT_SETTING, encoded);
		// Legacy WxH size fallback.
		mc.saveAccountScopedClientSettingLocally(EVENT_START_SIZE_SETTING, w + "x" + h);
	}

	/**
	 * Captures size and pointer and pins the pixel position, so resizing grows from a fixed
	 * top-left corner.
	 */
	private void beginEventStartResize(int mx, int my) {
		eventStartResizing = true;
		eventStartDragging = false;
		eventStartResizeMouseX = mx;
		eventStartResizeMouseY = my;
		eventStartResizeW = eventStartTileW > 0 ? eventStartTileW : 72;
		eventStartResizeH = eventStartTileH > 0 ? eventStartTileH : 54;
		if (eventStartPreferredX < 0) eventStartPreferredX = eventStartTileX;
		if (eventStartPreferredY < 0) eventStartPreferredY = eventStartTileY;
		eventStartUserPlaced = true;
	}

	/**
	 * Pins the current drawn position so the first move starts from where the tile was shown.
	 */
	private void beginEventStartDrag(int mx, int my) {
		eventStartDragging = true;
		eventStartResizing = false;
		eventStartDragOffsetX = mx - eventStartTileX;
		eventStartDragOffsetY = my - eventStartTileY;
		eventStartPreferredX = eventStartTileX;
		eventStartPreferredY = eventStartTileY;
		eventStartUserPlaced = true;
	}

	/**
	 * Move/resize from the current mouse state; called from {@link #drawEventStartTimerTile()} each frame
	 * so the tile follows the pointer while dragging/resizing.
	 */
	private void handleEventStartPointerDrag() {
		// Android touch gestures ignore button state and follow the pointer directly.
		if (eventStartTouchOwned) {
			applyEventStartPointerAt(mc.getMouseX(), mc.getMouseY(), true);
			// While owning the timer drag, keep consuming press edges so canvas cannot click through.
			mc.setMouseClick(0);
			return;
		}
		int mx = mc.getMouseX();
		int my = mc.getMouseY();
		boolean android = Config.isAndroid();
		int buttonDown = mc.getMouseButtonDown();
		int click = mc.getMouseClick();
		int lastButton = mc.lastMouseButtonDown;

		boolean rawLeftDown = (buttonDown == 1);
		boolean rawLeftClick = (click == 1);
		boolean rawRightDown = (buttonDown == 2);
		boolean rawRightClick = (click == 2);

		// Desktop: right button moves the tile, left button resizes from the corner.
		// Android: left press does both.
		boolean dragLeft = android ? rawLeftDown : rawRightDown;
		boolean moveClick = android ? rawLeftClick : (rawRightClick || lastButton == 2);
		boolean leftClick = rawLeftClick;

		if (eventStartResizing || eventStartDragging) {
			// A resize continues while left is held and a drag while its drag button is held;
			// release ends the gesture and saves once, forced past the throttle.
			boolean active = eventStartResizing ? rawLeftDown : dragLeft;
			applyEventStartPointerAt(mx, my, active);
			mc.setMouseClick(0);
			if (!active) {
				boolean wasActive = eventStartResizing || eventStartDragging;
				eventStartResizing = false;
				eventStartDragging = false;
				if (wasActive) {
					saveEventStartLayout(true);
				}
			}
			return;
		}

		// Left press on the corner starts a resize.
		if ((rawLeftDown || leftClick) && isEventStartResizeHandleHit(mx, my)
			&& !isEventStartCloseHit(mx, my)) {
			beginEventStartResize(mx, my);
			mc.setMouseClick(0);
			return;
		}

		// Right press (desktop) or left press (Android) on the header starts a move.
		if (dragLeft || moveClick) {
			if (isEventStartMoveHit(mx, my)) {
				beginEventStartDrag(mx, my);
				if (!android) {
					mc.beginDesktopHudRightGrab();
				}
				mc.setMouseClick(0);
				return;
			}
		}
	}

	/**
	 * left false means the button was released; nothing moves then unless a touch gesture owns the
	 * tile.
	 */
	private void applyEventStartPointerAt(int mx, int my, boolean left) {
		if (!left && !eventStartTouchOwned) {
			return;
		}
		int gw = mc.getGameWidth();
		int gh = mc.getGameHeight();
		int maxW = Math.max(72, gw - 4);
		int maxH = 54;
		if (eventStartResizing) {
			// A resize started at 120x54 with the pointer at (300,100), now at (340,80), gives 160
			// by 34.
			eventStartPreferredW = clamp(eventStartResizeW + (mx - eventStartResizeMouseX), 72, maxW);
			eventStartPreferredH = clamp(eventStartResizeH + (my - eventStartResizeMouseY), 28, maxH);
			if (eventStartPreferredX < 0) eventStartPreferredX = eventStartTileX;
			if (eventStartPreferredY < 0) eventStartPreferredY = eventStartTileY;
			eventStartPreferredX = clamp(eventStartPreferredX, 0,
				Math.max(0, gw - eventStartPreferredW));
			eventStartPreferredY = clamp(eventStartPreferredY, 0,
				Math.max(0, gh - eventStartPreferredH));
			eventStartUserPlaced = true;

		} else if (eventStartDragging) {
			int baseW = eventStartPreferredW > 0 ? eventStartPreferredW : eventStartTileW;
			int baseH = eventStartPreferredH > 0 ? eventStartPreferredH : eventStartTileH;
			baseW = clamp(baseW, 72, maxW);
			baseH = clamp(baseH, 28, maxH);
			// Grabbed 10 px into the tile with the pointer at x 200, the tile moves to x 190,
			// clamped inside the game area.
			eventStartPreferredX = clamp(mx - eventStartDragOffsetX, 0, Math.max(0, gw - baseW));
			eventStartPreferredY = clamp(my - eventStartDragOffsetY, 0, Math.max(0, gh - baseH));
			eventStartPreferredW = baseW;
			eventStartPreferredH = baseH;
			eventStartUserPlaced = true;
		}
	}

	/**
	 * The Fight Now banner draws regardless; then the countdown tile, and while it or the panel is
	 * showing no text banner appears. At most one text banner shows, in the order match prep,
	 * event prep, queue.
	 */
	public void drawPrepBanner() {
		long now = System.currentTimeMillis();
		MudClientGraphics g = mc.getSurface();

		// Fight Now banner: centered, yellow text, 3.5 seconds.
		if (fightPopupUntilMs > now) {
			int bw = 200;
			int bh = 38;
			int bx = (mc.getGameWidth() - bw) / 2;
			int by = Math.max(28, mc.getGameHeight() / 5);
			g.drawBoxAlpha(bx, by, bw, bh, 0x8A0000, 240);
			g.drawBoxBorder(bx, bw, by, bh, 0xFFCC00);
			g.drawColoredStringCentered(bx + bw / 2, "FIGHT NOW!", 0xFFFF00, 0, 1, by + 26);
		}

		drawEventStartTimerTile();
		if (hasEventStartCountdown() || visible) {
			return;
		}
		if (matchPrepBannerUntilMs > now) {
			// Seconds round up and never show below 1.
			int matchSec = (int) Math.max(1L, (matchPrepBannerUntilMs - now + 999L) / 1000L);
			String text = "Match starting in " + matchSec + "s — get ready to fight!";
			int bw = Math.min(mc.getGameWidth() - 16, Math.max(240, g.stringWidth(0, text) + 24));
			int bx = Math.max(4, (mc.getGameWidth() - bw) / 2);
			g.drawBoxAlpha(bx, 8, bw, 18, 0x1A1A1A, 220);
			g.drawBoxBorder(bx, bw, 8, 18, 0xFFCC00);
			g.drawColoredStringCentered(bx + bw / 2, text, 0xFFCC00, 0, 0, 21);
			return;
		}
		if (prepBannerUntilMs > now) {
			int secLeft = (int) Math.max(1L, (prepBannerUntilMs - now + 999L) / 1000L);
			String text = modeName + " prep: " + secLeft + "s — claim kit/pots";
			int bw = Math.min(mc.getGameWidth() - 16, Math.max(220, g.stringWidth(0, text) + 24));
			int bx = Math.max(4, (mc.getGameWidth() - bw) / 2);
			g.drawBoxAlpha(bx, 8, bw, 18, 0x1A1A1A, 220);
			g.drawBoxBorder(bx, bw, 8, 18, 0xFFCC00);
			g.drawColoredStringCentered(bx + bw / 2, text, 0xFFCC00, 0, 0, 21);
			return;
		}
		// The queue banner shows only while the player is Queued.
		if (queueBannerUntilMs > now && "Queued".equalsIgnoreCase(youState)) {
			int secLeft = (int) Math.max(1L, (queueBannerUntilMs - now + 999L) / 1000L);
			String text = "Match queue: next round in " + secLeft + "s";
			int bw = Math.min(mc.getGameWidth() - 16, Math.max(220, g.stringWidth(0, text) + 24));
			int bx = Math.max(4, (mc.getGameWidth() - bw) / 2);
			g.drawBoxAlpha(bx, 8, bw, 18, 0x1A1A1A, 220);
			g.drawBoxBorder(bx, bw, 8, 18, 0xFFCC00);
			g.drawColoredStringCentered(bx + bw / 2, text, 0xFFCC00, 0, 0, 21);
		}
	}


	/**
	 * With the panel closed only the HUD layer draws; when it is open the order is refresh,
	 * layout, panel, then the tile, which gets first claim on the click.
	 */
	public void draw() {
		if (!visible) {
			drawPrepBanner();
			return;
		}
		long now = System.currentTimeMillis();
		// Fight Now overlay drawn with the panel open.
		if (fightPopupUntilMs > now) {
			MudClientGraphics gp = mc.getSurface();
			int bw = 200;
			int bh = 38;
			int bx = (mc.getGameWidth() - bw) / 2;
			int by = Math.max(28, mc.getGameHeight() / 5);
			gp.drawBoxAlpha(bx, by, bw, bh, 0x8A0000, 240);
			gp.drawBoxBorder(bx, bw, by, bh, 0xFFCC00);
			gp.drawColoredStringCentered(bx + bw / 2, "FIGHT NOW!", 0xFFFF00, 0, 1, by + 26);
		}
		maybeAutoRefresh();
		layout();
		MudClientGraphics g = mc.getSurface();
		if (Config.isAndroid()) {
			// Android dims the whole game area behind the panel.
			g.drawBoxAlpha(0, 0, mc.getGameWidth(), mc.getGameHeight(), 0x000000, 120);
		}
		g.drawBoxAlpha(x, y, windowWidth, windowHeight, 0x333333, 255);
		g.drawBoxAlpha(x + 4, y + 4, windowWidth - 8, windowHeight - 8, 0x1A1A1A, 245);
		g.drawBoxBorder(x + 4, windowWidth - 8, y + 4, windowHeight - 8, 0xFFCC00);

		g.drawColoredStringCentered(x + windowWidth / 2, "AlreDor Fight Arena", 0xFFCC00, 0, 1, y + 18);
		// Subtitle priority: match prep, queue (only when Queued), event prep, then flash text.
		if (matchPrepSec > 0) g.drawColoredStringCentered(x + windowWidth / 2, "MATCH STARTS IN " + matchPrepSec + "s — GET READY!", 0xFFCC00, 0, 0, y + 32);
		else if (queueSec > 0 && "Queued".equalsIgnoreCase(youState)) g.drawColoredStringCentered(x + windowWidth / 2, "QUEUED — NEXT ROUND IN " + queueSec + "s", 0xFFFFFF, 0, 0, y + 32);
		else if (prepSec > 0) g.drawColoredStringCentered(x + windowWidth / 2, "NEXT ROUND IN " + prepSec + "s — claim kits/pots", 0xFFFFFF, 0, 0, y + 32);
		else if (flashText != null && flashText.length() > 0) g.drawColoredStringCentered(x + windowWidth / 2, fit(g, flashText, windowWidth - 24), 0xE0D8C0, 0, 0, y + 32);

		drawTabs(g);
		drawContent(g);
		drawActions(g);
		// Timer tile is drawn last so it sits above the panel and is hit-tested first.
		drawEventStartTimerTile();

		// Desktop reacts only to click value 1; Android to any nonzero click.
		if (mc.getMouseClick() == 1 || (Config.isAndroid() && mc.getMouseClick() != 0)) {
			if (consumeEventStartCloseClick(mc.getMouseX(), mc.getMouseY())) {
				mc.setMouseClick(0);
				return;
			}
			handleClicks();
		}
	}

	private void drawTabs(MudClientGraphics g) {
		int ty = y + 42;
		int tx = x + 10;
		int tabLen = hostMode ? TAB_LABELS.length : TAB_LABELS.length - 1;
		// A 520 px panel gives (520 - 24) / 5 = 99 px tabs for hosts and 124 px for others.
		int tabW = Math.max(54, (windowWidth - 24) / tabLen);
		for (int i = 0; i < tabLen; i++) {
			boolean active = tab == i;
			g.drawBoxAlpha(tx, ty, tabW - 2, 16, active ? 0x584B30 : 0x2A2418, 230);
			g.drawBoxBorder(tx, tabW - 2, ty, 16, active ? 0xFFCC00 : 0x8C7440);
			g.drawColoredStringCentered(tx + (tabW - 2) / 2, TAB_LABELS[i], active ? 0xFFFFFF : 0xE0D8C0, 0, 0, y + 54);
			tx += tabW;
		}
	}

	private void drawContent(MudClientGraphics g) {
		int panelX = x + 12;
		int panelY = y + 66;
		int panelW = windowWidth - 24;
		// Leaves 66 px above for the title and tabs, and 52 px below for the button row.
		int panelH = windowHeight - 118;
		g.drawBoxAlpha(panelX, panelY, panelW, panelH, 0x121212, 220);
		g.drawBoxBorder(panelX, panelW, panelY, panelH, 0x8C7440);
		List<String> rows = contentRows();
		int maxRows = Math.max(1, panelH / ROW_HEIGHT);
		// Scroll is clamped so the last page stays full when rows are fewer than before.
		int maxScroll = Math.max(0, rows.size() - maxRows);
		if (scroll > maxScroll) {
			scroll = maxScroll;
		}
		int line = 0;
		for (int i = scroll; i < rows.size() && line < maxRows; i++, line++) {
			g.drawString(fit(g, rows.get(i), windowWidth - 32), x + 16, y + 78 + line * ROW_HEIGHT, 0xE0D8C0, 0);
		}
	}

	private List<String> contentRows() {
		List<String> rows = new ArrayList<>();
		// Rows are rebuilt every frame from the stored snapshot fields, so tab contents always
		// match the latest snapshot.
		if (tab == TAB_STATUS) {
			rows.add(modeName + " · " + phaseLabel(phase));
			rows.add("You: " + youState + " · Rank: " + userRank + " · Standing: " + standingRank + (queueOpen ? " · Registration OPEN" : " · Registration closed"));
			rows.add("Queue " + queueSize + " · Rings " + matchCount + " · Round " + roundId + " · Bracket " + survivors + " · Spec " + spectators);
			rows.add("Auto-rounds: " + (autoRounds ? "ON" : "off") + (prepSec > 0 ? " · Prep " + prepSec + "s" : ""));
			if (matchPrepSec > 0) rows.add("Match countdown: " + matchPrepSec + "s (Get Ready!)");
			else if (queueSec > 0 && "Queued".equalsIgnoreCase(youState)) rows.add("Match queue countdown: " + queueSec + "s");
			else if (prepSec > 0) rows.add("Event countdown: " + prepSec + "s");
			if (!queueNames.isEmpty()) {
				rows.add("Queued:");
				for (String q : queueNames) {
					rows.add("  " + q);
				}
			}
			if (!resultLines.isEmpty()) {
				rows.add("Recent results:");
				for (String r : resultLines) {
					rows.add("  " + r);
				}
			}
			return rows;
		}
		if (tab == TAB_MATCHES) {
			if (matchLines.isEmpty()) {
				rows.add("No live matches right now.");
			} else {
				rows.addAll(matchLines);
			}
			rows.add("");
			rows.add("Spectate from this hub to watch the gallery.");
			return rows;
		}
		if (tab == TAB_BRACKET) {
			if (bracketLines.isEmpty()) {
				rows.add("Bracket idle.");
			} else {
				rows.addAll(bracketLines);
			}
			return rows;
		}
		if (tab == TAB_RULES) {
			// RULES always shows three rows; blank equipment or AFK text leaves an empty row.
			rows.add(rulesText.length() > 0 ? rulesText : "No mode rules.");
			rows.add(equipText.length() > 0 ? equipText : "");
			rows.add(afkText.length() > 0 ? afkText : "");
			return rows;
		}
		if (tab == TAB_HOST && hostMode) {
			rows.add("Host controls use the buttons below.");
			rows.add("Open with a mode, then Start / Next / Close / Stop.");
			rows.add("DQ opens a participant picker (or use ::fa dq <name>).");
			rows.add("Current mode key: " + modeKey);
		}
		return rows;
	}

	private void drawActions(MudClientGraphics g) {
		int by = y + windowHeight - 42;
		if (tab == TAB_HOST && hostMode) {
			// Labels line up by index with the commands array in handleClicks; changing one needs
			// the other.
			String[] labels = { "Setup", "3s", "123", "Flat123", "Start", "Next", "Close", "Stop", "DQ", "X" };
			int tabLen = 10;
			int bw = Math.max(32, (windowWidth - 60) / tabLen);
			int bx = x + 10;
			for (int i = 0; i < tabLen; i++) {
				button(g, bx, by, bw, 22, labels[i]);
				bx += bw + 4;
			}
			return;
		}
		boolean joinEnabled = queueOpen;
		boolean spectateEnabled = eventActive && !queueOpen;
		String[] labels = { joinEnabled ? "Join" : "Join*", spectateEnabled ? "Spectate" : "Spectate*", "Leave", "Refresh", "Close" };
		int tabLen = 5;
		int bw = Math.max(56, (windowWidth - 40) / tabLen);
		int bx = x + 10;
		for (int i = 0; i < tabLen; i++) {
			// Leave, Refresh and Close are always enabled; Join needs open registration and
			// Spectate an active event with registration closed. Disabled labels end with '*'.
			boolean enabled = i >= 2 || (i == 0 && joinEnabled) || (i == 1 && spectateEnabled);
			button(g, bx, by, bw, 22, labels[i], enabled);
			bx += bw + 4;
		}
	}

	private void handleClicks() {
		if (consumeEventStartCloseClick(mc.getMouseX(), mc.getMouseY())) {
			mc.setMouseClick(0);
			return;
		}
		// A click outside the panel closes it and is consumed.
		if (!inBox(x, y, windowWidth, windowHeight)) {
			mc.setMouseClick(0);
			close();
			return;
		}
		// The click is cleared before hit testing so nothing else processes it.
		mc.setMouseClick(0);
		int ty = y + 42;
		int tx = x + 10;
		int tabCount = hostMode ? TAB_LABELS.length : TAB_LABELS.length - 1;
		int tabW = Math.max(54, (windowWidth - 24) / tabCount);
		// Tab geometry mirrors drawTabs, so both must change together.
		for (int i = 0; i < tabCount; i++) {
			if (inBox(tx, ty, tabW - 2, 16)) {
				tab = i;
				scroll = 0;
				return;
			}
			tx += tabW;
		}
		int by = y + windowHeight - 42;
		if (tab == TAB_HOST && hostMode) {
			String[] commands = {
				"fa setup review", "fa open 3s native", "fa open combat123 native", "fa open ono123 native", "fa start native",
				"fa next native", "fa close native", "fa stop native", "fa dq menu", ""
			};
			int tabLen = 10;
			int bw = Math.max(32, (windowWidth - 60) / tabLen);
			int bx = x + 10;
			for (int i = 0; i < tabLen; i++) {
				if (inBox(bx, by, bw, 22)) {
					// Index 9 is the X button; its empty command string is never sent.
					if (i == 9) {
						close();
						return;
					}
					mc.sendCommandString(commands[i]);
					return;
				}
				bx += bw + 4;
			}
			return;
		}
		boolean joinEnabled = queueOpen;
		boolean spectateEnabled = eventActive && !queueOpen;
		String[] commands = { "fa join native", "fa spectate native", "fa leave native", "fa native", "" };
		int tabLen = 5;
		int bw = Math.max(56, (windowWidth - 40) / tabLen);
		int bx = x + 10;
		for (int i = 0; i < tabLen; i++) {
			if (inBox(bx, by, bw, 22)) {
				if (i == 4) {
					close();
					return;
				}
				if (i == 3) {
					request(true);
					return;
				}
				// Disabled buttons swallow clicks without sending a command.
				if ((i == 0 && !joinEnabled) || (i == 1 && !spectateEnabled)) {
					return;
				}
				mc.sendCommandString(commands[i]);
				return;
			}
			bx += bw + 4;
		}
	}

	/**
	 * Uses the same window as request(), so the request(false) it issues is never throttled.
	 */
	private void maybeAutoRefresh() {
		long now = System.currentTimeMillis();
		if (lastAutoRefreshMs > 0L && now - lastAutoRefreshMs < AUTO_REFRESH_MS) {
			return;
		}
		request(false);
	}

	/**
	 * A 512x346 game gives width min(520, max(320, 500)) = 500, height 334, and origin (6, 6).
	 */
	private void layout() {
		windowWidth = Math.min(WINDOW_WIDTH, Math.max(320, mc.getGameWidth() - 12));
		windowHeight = Math.min(WINDOW_HEIGHT, Math.max(260, mc.getGameHeight() - 12));
		x = Math.max(0, (mc.getGameWidth() - windowWidth) / 2);
		y = Math.max(0, (mc.getGameHeight() - windowHeight) / 2);
	}

	private void button(MudClientGraphics g, int bx, int by, int bw, int bh, String label) {
		button(g, bx, by, bw, bh, label, true);
	}

	private void button(MudClientGraphics g, int bx, int by, int bw, int bh, String label, boolean enabled) {
		// Highlighting follows the live mouse position, and disabled buttons never highlight.
		boolean hot = enabled && inBox(bx, by, bw, bh);
		int border = enabled ? (hot ? 0xFFCC00 : 0x8C7440) : 0x504840;
		int text = enabled ? (hot ? 0xFFFFFF : 0xE0D8C0) : 0x706858;
		g.drawBoxAlpha(bx, by, bw, bh, enabled ? (hot ? 0x584B30 : 0x302A24) : 0x24201C, enabled ? 220 : 160);
		g.drawBoxBorder(bx, bw, by, bh, border);
		g.drawColoredStringCentered(bx + bw / 2, label, text, 0, 0, by + bh / 2 + 4);
	}

	private boolean inBox(int bx, int by, int bw, int bh) {
		int mx = mc.getMouseX();
		int my = mc.getMouseY();
		return mx >= bx && mx < bx + bw && my >= by && my < by + bh;
	}

	/**
	 * Unknown phase keys, including idle, show as Idle.
	 */
	private static String phaseLabel(String phase) {
		if ("registration".equals(phase)) {
			return "Registration open";
		}
		if ("prep".equals(phase)) {
			return "Prep countdown";
		}
		if ("fighting".equals(phase)) {
			return "Matches live";
		}
		if ("between-rounds".equals(phase)) {
			return "Between rounds";
		}
		if ("active".equals(phase)) {
			return "Event active";
		}
		return "Idle";
	}

	private static boolean isFightArenaGearRulesLockMode(String key) {
		if (key == null || key.length() == 0) return false;
		return "ono123".equalsIgnoreCase(key) || "combat123geared".equalsIgnoreCase(key)
			|| "37mage".equalsIgnoreCase(key) || "62mage".equalsIgnoreCase(key)
			|| "maxmage".equalsIgnoreCase(key) || "mageflats".equalsIgnoreCase(key)
			|| "flats123mage".equalsIgnoreCase(key) || "99weapons".equalsIgnoreCase(key);
	}

	/**
	 * Any non-empty key outside the gear list counts as a fists-rules mode.
	 */
	private static boolean isFightArenaFistsRulesLockMode(String key) {
		if (key == null || key.length() == 0) return false;
		return !isFightArenaGearRulesLockMode(key);
	}

	/**
	 * 125 seconds becomes 2:05; negative input shows 0:00.
	 */
	private static String formatDurationLabel(int seconds) {
		int total = Math.max(0, seconds);
		int minutes = total / 60;
		int secs = total % 60;
		return minutes + ":" + pad2(secs);
	}

	/**
	 * A zero hitbox makes every tile hit test fail until the next draw.
	 */
	private void clearEventStartTileHitbox() {
		eventStartTileX = 0;
		eventStartTileY = 0;
		eventStartTileW = 0;
		eventStartTileH = 0;
		eventStartCloseX = 0;
		eventStartCloseY = 0;
		eventStartCloseSize = 0;
	}

	private static String pad2(int v) {
		return v < 10 ? "0" + v : Integer.toString(v);
	}

	/** Splits an '='-separated payload; {@code name=} takes the rest so names may contain '='. */
	private static String[] splitEqualsFields(String payload) {
		if (payload == null || payload.length() == 0) {
			return new String[0];
		}
		List<String> out = new ArrayList<>();
		int i = 0;
		// Runs of '=' between fields are skipped. SET=30=gen=4=name=Duel splits into SET, 30,
		// gen=4 and name=Duel.
		while (i < payload.length()) {
			while (i < payload.length() && payload.charAt(i) == '=') {
				i++;
			}
			if (i >= payload.length()) {
				break;
			}
			// A gen= field runs up to name=; everything from name= on is one field.
			if (payload.regionMatches(true, i, "gen=", 0, 4)) {
				int nameKey = indexOfIgnoreCase(payload, "name=", i + 4);
				if (nameKey > i) {
					int genEnd = nameKey;
					while (genEnd > i) {
						char prev = payload.charAt(genEnd - 1);
						if (prev != '=' && prev != ' ') {
							break;
						}
						genEnd--;
					}
					out.add(payload.substring(i, genEnd).trim());
					out.add(payload.substring(nameKey).trim());
					break;
				}
				out.add(payload.substring(i).trim());
				break;
			}
			if (payload.regionMatches(true, i, "name=", 0, 5)) {
				out.add(payload.substring(i).trim());
				break;
			}
			int eq = payload.indexOf('=', i);
			if (eq < 0) {
				out.add(payload.substring(i).trim());
				break;
			}
			out.add(payload.substring(i, eq).trim());
			i = eq + 1;
		}
		return out.toArray(new String[out.size()]);
	}

	/**
	 * Returns the first SET or CLEAR field, so an earlier action token wins over later ones.
	 */
	private static int indexOfActionToken(String[] fields) {
		if (fields == null) {
			return -1;
		}
		for (int i = 0; i < fields.length; i++) {
			String f = fields[i];
			if (f == null) {
				continue;
			}
			String t = f.trim();
			if ("SET".equalsIgnoreCase(t) || "CLEAR".equalsIgnoreCase(t)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * The first gen= field wins; unparsable values give -1, the same as no gen, which skips the
	 * gen checks.
	 */
	private static long readGenToken(String[] fields) {
		if (fields == null) {
			return -1L;
		}
		for (int i = 0; i < fields.length; i++) {
			String f = fields[i];
			if (f == null) {
				continue;
			}
			String t = f.trim();
			if (t.regionMatches(true, 0, "gen=", 0, 4)) {
				try {
					return Long.parseLong(t.substring(4).trim());
				} catch (NumberFormatException ignored) {
					return -1L;
				}
			}
		}
		return -1L;
	}

	/**
	 * Same rules as readGenToken for the rev= field.
	 */
	private static long readRevToken(String[] fields) {
		if (fields == null) return -1L;
		for (int i = 0; i < fields.length; i++) {
			String f = fields[i];
			if (f == null) continue;
			String t = f.trim();
			if (t.regionMatches(true, 0, "rev=", 0, 4)) {
				try { return Long.parseLong(t.substring(4).trim()); }
				catch (NumberFormatException ignored) { return -1L; }
			}
		}
		return -1L;
	}

	/**
	 * An empty name gives null, so the current modeName is kept.
	 */
	private static String readNameToken(String[] fields) {
		if (fields == null) {
			return null;
		}
		for (int i = 0; i < fields.length; i++) {
			String f = fields[i];
			if (f == null) {
				continue;
			}
			String t = f.trim();
			if (t.regionMatches(true, 0, "name=", 0, 5)) {
				String raw = t.substring(5).trim();
				return raw.length() != 0 ? raw : null;
			}
		}
		return null;
	}

	/**
	 * Trims characters from the end with no ellipsis, measuring with font 0 and keeping at least
	 * one character.
	 */
	private static String fit(MudClientGraphics g, String text, int width) {
		if (text == null) {
			return "";
		}
		if (g.stringWidth(0, text) <= width) {
			return text;
		}
		String out = text;
		while (out.length() > 1 && g.stringWidth(0, out) > width) {
			out = out.substring(0, out.length() - 1);
		}
		return out;
	}

	/**
	 * Null, blank or unparsable text all give 0, which snapshot fields treat as off or none.
	 */
	private static int parseInt(String value) {
		if (value == null || value.trim().isEmpty()) {
			return 0;
		}
		try {
			return Integer.parseInt(value.trim());
		} catch (Exception ignored) {
			return 0;
		}
	}

	/** Case-insensitive {@link String#indexOf(String, int)}. */
	private static int indexOfIgnoreCase(String haystack, String needle, int from) {
		if (haystack == null || needle == null || from >= haystack.length()) {
			return -1;
		}
		int nlen = needle.length();
		int i = Math.max(0, from);
		for (; i + nlen <= haystack.length(); i++) {
			if (haystack.regionMatches(true, i, needle, 0, nlen)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Assumes lo <= hi; callers build hi with Math.max so it never falls below lo.
	 */
	private static int clamp(int value, int lo, int hi) {
		if (value < lo) return lo;
		if (value > hi) return hi;
		return value;
	}

	private static double clampD(double value, double lo, double hi) {
		if (value < lo) return lo;
		if (value > hi) return hi;
		return value;
	}

}
