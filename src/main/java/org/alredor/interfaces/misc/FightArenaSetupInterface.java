/*
 * Receives prize-setup state pushed by the server for three event kinds, keeps it in flat
 * per-place arrays (Deathmatch and Wilderness Rare Escape) or a 2×4 per-cell grid (Fight Arena),
 * draws a modal over the game, and turns mouse or touch input into setup commands sent back
 * through mc. applyServerMessage parses a marker line plus tab-separated records, rebuilds the
 * prize state from scratch and makes the modal visible. After that, draw runs once per frame:
 * layout first, then rendering, then updateGesture, so every hit test uses the geometry computed
 * in the same frame. Input goes through a small gesture state machine that ends either in
 * handleMouseAt (taps) or assignSlot (drops). Stackable or noted items detour through an amount
 * prompt whose confirm callback replays the held-back assignment.
 */
package org.alredor.interfaces.misc;

import org.alredor.client.entityhandling.EntityHandler;
import org.alredor.client.entityhandling.defs.ItemDef;
import org.alredor.client.entityhandling.instances.Item;
import org.alredor.core.Config;
import org.alredor.core.enumerations.InputXAction;
import org.alredor.core.graphics.gui.InputXPrompt;
import org.alredor.core.graphics.two.MudClientGraphics;
import org.alredor.core.mudclient;
import org.alredor.core.util.StringUtil;

/**
 * Prize setup modal for hosted events. Fight Arena uses two places of four prize
 * cells each; Deathmatch and Wilderness Rare Escape use a 1st-4th prize column.
 *
 * Inventory items are assigned by tapping an item and then a prize slot, or by
 * dragging the item onto a slot. The server pushes state as a marker line followed
 * by tab-separated lines; changes are sent back as "<fa|dm|wre> setup ..." commands.
 */
public final class FightArenaSetupInterface {

	/**
	 * applyServerMessage tests the normalized message against these prefixes, Deathmatch and WRE
	 * first; a message matching none of them is ignored. Both Fight Arena markers select the same
	 * per-cell bundle mode.
	 */
	public static final String MARKER = "@@fightarenasetup:v1@@";
	public static final String MARKER_V2 = "@@fightarenasetup:v2@@";
	public static final String MARKER_DEATHMATCH = "@@deathmatchsetup:v1@@";
	public static final String MARKER_WRE = "@@wreesetup:v1@@";

	/**
	 * PRIZE_COUNT bounds the 1st–4th column and also selectPlace, even in Fight Arena; FA_PLACES ×
	 * FA_CELLS is the Fight Arena grid. COLS × ROWS is the 5×6 inventory grid, 30 slots, which
	 * drawInventoryGrid and invSlotAt both index as row * COLS + col.
	 */
	private static final int PRIZE_COUNT = 4;
	private static final int FA_PLACES = 2;
	private static final int FA_CELLS = 4;
	private static final int COLS = 5;
	private static final int ROWS = 6;

	/**
	 * Vertical bands used by layoutZones for the non-Fight-Arena layout: header, host/places
	 * strip, and the footer row below the timer controls.
	 */
	private static final int HEADER_H = 24;
	private static final int TOP_INFO_H = 56;
	private static final int FOOTER_H = 32;

	private static final int CTRL_H = 26;
	private static final int SLOT_W = 49;
	private static final int SLOT_H_PREF = 32;
	private static final int PRIZE_COL_W = 132;
	private static final int TWO_COL_MIN_W = 500;
	private static final int STACKED_MIN_W = 320;

	/**
	 * Fixed Fight Arena sizes consumed by FaBundleGeometry: a compact 500×276 modal with one row
	 * of four cells per place, or a narrow modal up to 348×400 with each place as a 2×2 grid of 36
	 * px cells.
	 */
	private static final int FA_COMPACT_W = 500;
	private static final int FA_COMPACT_H = 276;
	private static final int FA_NARROW_W = 348;
	private static final int FA_NARROW_H = 400;
	private static final int FA_INV_W = 245;
	private static final int FA_INV_H = 192;
	private static final int FA_PRIZE_PANEL_W = 227;
	private static final int FA_NARROW_CELL = 36;
	private static final int FA_CELL_PREF = 48;
	private static final int FA_CELL_SIDE_MIN = 36;
	private static final int FA_CELL_GAP = 6;
	private static final int FA_CELL_TOP_INSET = 20;
	private static final int FA_INV_X = 8;
	private static final int FA_INV_Y = 40;
	private static final int FA_PRIZE_X = 265;
	private static final int FA_PANEL_INSET = 8;
	private static final int FA_HEADER_H = 20;
	private static final int FA_HEADING_BASELINE = 14;
	private static final int FA_CTRL_H = 19;
	private static final int FA_FOOTER_H = 23;
	private static final int FA_GROUP_GAP = 12;
	private static final int FA_PANEL_BOTTOM_PAD = 8;

	private final mudclient mc;
	private boolean visible;
	/**
	 * Set to 3 when the modal goes from hidden to shown; updateGesture spends one frame per count
	 * swallowing clicks, so the click that opened the modal is not handled as input inside it.
	 */
	private int openClickGuard;

	/**
	 * One of "fa", "dm" or "wre"; the isFightArena / isDeathmatch / isWildernessRareEscape checks
	 * and the command prefix in setupCommand all read it.
	 */
	private String eventKind = "fa";
	/**
	 * Number of paid places, 1–4, or 1–2 in Fight Arena and fixed at 1 for WRE after parsing;
	 * assignSlot also raises it locally when a prize is assigned to a higher place.
	 */
	private int paidPlaces = 1;
	private String placesLabel = "winner only (1st)";
	private String hostName = "";
	private String formatLine = "";
	private String reviewLine = "";
	private int eligiblePlayers;
	private boolean suggestFour;
	private boolean registrationLocked;
	private boolean canStartEvent;
	private boolean eventOfficiallyStarted;
	private int startMinutes = 10;
	/**
	 * Filled from the S record; an empty pendingModeLabel is what makes the Start Event button
	 * report that no mode has been chosen.
	 */
	private String pendingModeKey = "";
	private String pendingModeLabel = "";
	private String errorLine = "";

	/**
	 * Per-place prizes for the column layout, indexed by place - 1. An id of -1 marks an empty
	 * place, and the name then reads "(none)".
	 */
	private final String[] prizeNames = { "(none)", "(none)", "(none)", "(none)" };
	private final long[] prizeAmts = new long[PRIZE_COUNT];
	private final int[] prizeIds = { -1, -1, -1, -1 };
	/**
	 * Fight Arena bundle cells, indexed [place - 1][cell]. The constructor must run
	 * clearBundleCells because a fresh int array holds 0, which would read as a filled cell with
	 * item id 0.
	 */
	private final String[][] bundleNames = new String[FA_PLACES][FA_CELLS];
	private final long[][] bundleAmts = new long[FA_PLACES][FA_CELLS];
	private final int[][] bundleIds = new int[FA_PLACES][FA_CELLS];
	/**
	 * selectedPlace is 1-based and selectedCell is 0-based; both are the target when Assign is
	 * pressed or a tap assigns.
	 */
	private int selectedPlace = 1;
	private int selectedCell;

	/**
	 * The item id and noted flag are captured at selection time so assignSlot can detect that the
	 * inventory slot now holds a different item.
	 */
	private int selectedInvSlot = -1;
	private int selectedInvId = -1;
	private boolean selectedInvNoted;
	/**
	 * 0–4 map to 1, 5, 10, X and All (see amountModeLabel); cycleAmountMode wraps modulo 5, and
	 * mode 3 makes every assignment ask for a quantity.
	 */
	private int amountMode;
	private long customAmount;
	private boolean faBundleMode;
	/**
	 * An assignment held back while the amount prompt is open; onCustomAmountEntered replays it
	 * and clearPendingAssign resets all of these together.
	 */
	private int pendingAssignSlot = -1;
	private int pendingAssignCatalogId = -1;
	private boolean pendingAssignNoted;
	private boolean pendingAssignEquipped;
	private int pendingAssignPlace = 1;
	private int pendingAssignCell = 0;
	private boolean pendingAssignAfterAmount;
	/** Skip one qty prompt after user OK's; next assign trusts inventory or amt X. */
	private boolean skipNextAmountPrompt;
	/**
	 * Equipped flag captured with the dragged item, passed to assignSlot on drop so equipped items
	 * are refused.
	 */
	private boolean dragEquipped;

	/**
	 * Initial modal size; layoutZones or applyFaGeometry overwrites width, height, x and y on
	 * every drawn frame.
	 */
	private int width = 560;
	private int height = 420;
	private int x;
	private int y;

	/**
	 * Layout results shared between drawing and hit testing; they are only valid after the layout
	 * step at the start of drawStatic.
	 */
	private int invX;
	private int invY;
	private int invH;
	private int prizeX;
	private int prizeY;
	private int ctrlY;
	private int footerY;
	private int slotH = 32;

	private int closeBtnX;
	private int closeBtnY;
	private int closeBtnW = 54;
	private int closeBtnH = 18;

	private int prizeW;
	private int prizeBoxH = 40;
	private int prizeGap = 4;

	/**
	 * In the column layout, true when the prize column sits below the inventory rather than beside
	 * it; in Fight Arena, true for the narrow geometry.
	 */
	private boolean stackedLayout;
	private boolean faCompactDesktop;
	private boolean faWrap2x2;
	private int faCellSize = 48;
	private int faPanelH;
	/**
	 * Screen positions of every Fight Arena cell and place panel, copied from FaBundleGeometry;
	 * drawFightArenaPrizePanel and fightArenaCellAt both read these arrays, so a cell is drawn
	 * where it is hit.
	 */
	private final int[][] faCellX = new int[FA_PLACES][FA_CELLS];
	private final int[][] faCellY = new int[FA_PLACES][FA_CELLS];
	private final int[] faPlacePanelX = new int[FA_PLACES];
	private final int[] faPlacePanelY = new int[FA_PLACES];
	private final int[] faPlacePanelW = new int[FA_PLACES];
	private final int[] faPlacePanelH = new int[FA_PLACES];

	private int faModeLabelX;
	private int faModeLabelMaxW;

	/**
	 * Top of the 1st/1-2/1-3/1-4 payout buttons; drawPayoutButtons and the payout hit test in
	 * handleMouseAt both use it.
	 */
	private int placesBtnY;

	private int startEventBtnX;
	private int startEventBtnY;
	private int startEventBtnW = 92;
	private int startEventBtnH = 20;

	/**
	 * Six Fight Arena footer buttons in the order Assign, Clear, Amt, Refresh, Close, Start Event;
	 * index 5 also supplies the Start Event hit box.
	 */
	private int faFootY;
	private int faFootH = 18;
	private final int[] faFootX = new int[6];
	private final int[] faFootW = new int[6];
	private int faHelpX;
	private int faHelpY;
	private int faHelpMaxW;
	private int autoBtnY;
	private int autoOnX;
	private int autoOffX;
	private int autoBtnW = 44;
	private int autoBtnH = 16;

	/**
	 * Five timer buttons labelled -1, -5, +1, +5 and 10, drawn by drawControls and matched by
	 * index to the deltas array in handleMouseAt.
	 */
	private int startBtnY;
	private final int[] startBtnX = new int[5];
	private int startBtnW = 28;
	private int startBtnH = 16;

	private boolean serverRewardAutoPayout;
	private boolean isOwner;

	private boolean prayerAllowed;
	private boolean magicAllowed;
	private boolean combatRulesLocked;
	private String combatRulesLine = "Prayer/magic: mode defaults";

	/**
	 * Seconds left on a live countdown from the D record, or -1 when none; reset to -1 at the
	 * start of each server message.
	 */
	private int liveRemainingSec = -1;

	/**
	 * contentScrollY is kept in [0, contentMaxScroll]; middleClipTop and middleClipBottom bound
	 * the band where inventory and prizes are drawn and hit-tested, so anything scrolled out of it
	 * is skipped.
	 */
	private int contentScrollY;
	private int contentMaxScroll;
	private int middleClipTop;
	private int middleClipBottom;

	/**
	 * Once true, the server's suggested place from the N record no longer overrides the selected
	 * place; close resets it.
	 */
	private boolean placePickedByUser;
	/**
	 * Button state seen on the previous frame; updateGesture compares it with the current state to
	 * find press and release edges.
	 */
	private int prevMouseDown;

	/**
	 * Gesture phases: an inventory press can become hold-armed and then dragging, while a press
	 * anywhere else is a UI press that may scroll or end as a tap.
	 */
	private static final int GESTURE_IDLE = 0;
	private static final int GESTURE_PRESS_INV = 1;
	private static final int GESTURE_HOLD_ARMED = 2;
	private static final int GESTURE_DRAGGING = 3;
	private static final int GESTURE_PRESS_UI = 4;

	/**
	 * Hold time before an inventory press becomes a drag, pointer slop that still counts as a tap,
	 * and the extra margin around prize boxes accepted on drop; Android uses larger values for
	 * finger input.
	 */
	private static final int HOLD_MS_ANDROID = 120;
	private static final int HOLD_MS_DESKTOP = 0;
	private static final int TAP_SLOP_DESKTOP = 6;
	private static final int TAP_SLOP_ANDROID = 16;
	private static final int DRAG_DROP_PAD_DESKTOP = 12;
	private static final int DRAG_DROP_PAD_ANDROID = 28;
	/**
	 * Set when a gesture ends; updateGesture then swallows clicks until the button is up, so the
	 * release that finished a drag is not handled again as a click.
	 */
	private boolean gestureConsumedClick;
	private int gesturePhase = GESTURE_IDLE;
	private long pressStartMs;
	private int pressStartX;
	private int pressStartY;
	private int dragInvSlot = -1;
	private int dragItemId = -1;
	private int dragHoverPlace = -1;
	private int dragHoverCell = -1;
	private boolean dragNoted;
	private boolean uiPressScrolled;
	/**
	 * Set when a gesture ended outside the modal, so the click produced by that release is
	 * swallowed instead of closing the modal.
	 */
	private boolean suppressOutsideClose;
	/**
	 * True between androidPointerDown and androidPointerUp or Cancel; while set, updateGesture
	 * leaves the desktop edge detection alone.
	 */
	private boolean androidPointerActive;

	private static final int BLUE = 0x5876B8;
	private static final int GOLD = 0xF2C14E;
	private static final int FA_SILVER = 0xC0C8D0;
	private static final int MUTED = 0xB9C0CC;
	private static final int PANEL = 0x111820;
	private static final int HEADER = 0x1C2531;
	private static final int GREEN = 0x3D8B5A;
	private static final int PANEL_ALPHA = 220;
	private static final int HEADER_ALPHA = 230;

	public FightArenaSetupInterface(mudclient mc) {
		this.mc = mc;
		// Marks every bundle cell empty; a new int array would otherwise read as filled with item
		// id 0.
		clearBundleCells();
	}

	private void clearBundleCells() {
		for (int p = 0; p < FA_PLACES; p++) {
			for (int c = 0; c < FA_CELLS; c++) {
				bundleNames[p][c] = "(none)";
				bundleAmts[p][c] = 0;
				bundleIds[p][c] = -1;
			}
		}
	}

	public boolean isVisible() {
		return visible;
	}

	/**
	 * Hides the modal and drops selection, pending assignment and gesture state; prize data stays
	 * until the next server message rebuilds it.
	 */
	public void close() {
		visible = false;
		selectedInvSlot = -1;
		placePickedByUser = false;
		clearPendingAssign();
		clearGesture();
	}

	/**
	 * Draws the panel without handling input while an amount prompt is open;
	 * the pending click is restored afterwards.
	 */
	public void drawUnderModal() {
		// Clicks are zeroed while drawing so nothing in the draw path reacts to them.
		// prevMouseDown is synced so no false press or release edge appears once the prompt
		// closes, and the finally block hands the original click back even if drawing throws.
		if (!visible || mc == null) return;
		int mclick = mc.getMouseClick();
		try {
			mc.setMouseClick(0);
			prevMouseDown = mc.getMouseButtonDown();
			clearGestureKeepSelection();
			drawStatic();
		} finally {
			mc.setMouseClick(mclick);
		}
	}

	/** Called when the amount prompt is confirmed. */
	public void onCustomAmountEntered(long amount) {
		// A zero or negative entry drops any held-back assignment, so nothing is sent.
		if (amount < 1L) {
			errorLine = "Enter a positive amount (e.g. 1m or 500k).";
			clearPendingAssign();
			return;
		}
		// Storing the amount and switching to mode 3 means later assignments prompt again with
		// this value pre-filled.
		customAmount = amount;
		amountMode = 3;
		errorLine = "";
		// The pending fields are copied to locals before clearPendingAssign wipes them.
		// skipNextAmountPrompt is set after that call, because clearPendingAssign also resets it,
		// so the replayed assignSlot sends straight away instead of reopening the prompt.
		if (pendingAssignAfterAmount) {
			int slot = pendingAssignSlot;
			int catalogId = pendingAssignCatalogId;
			boolean noted = pendingAssignNoted;
			boolean equipped = pendingAssignEquipped;
			int place = pendingAssignPlace;
			int cell = pendingAssignCell;
			clearPendingAssign();
			skipNextAmountPrompt = true;
			assignSlot(slot, catalogId, noted, equipped, place, cell);
		}
	}

	/**
	 * Cancelling drops the held-back assignment and any gesture; the error hint is only set when
	 * mode X is active with no usable amount yet.
	 */
	public void onCustomAmountCancelled() {
		clearPendingAssign();
		clearGesture();
		if (amountMode == 3 && customAmount < 1L) {
			errorLine = "Amt X cancelled — tap Amt again or pick 1/5/10/All.";
		}
	}

	/**
	 * Parses a full setup snapshot. Carriage returns and '%' are all turned into line breaks, so a
	 * record field cannot contain '%'. Each following line is one record keyed by its first
	 * character and a tab, for example "H\t…\t…\t2\t1st and 2nd" sets two paid places with that
	 * label.
	 */
	public void applyServerMessage(String message) {
		if (message == null) return;
		String normalized = message.replace("\r\n", "\n")
			.replace('\r', '\n')
			.replace('%', '\n');
		faBundleMode = false;
		liveRemainingSec = -1;
		// Deathmatch and WRE markers are tested before the Fight Arena ones; both Fight Arena
		// markers switch on bundle mode.
		if (normalized.startsWith(MARKER_DEATHMATCH)) {
			eventKind = "dm";
		} else if (normalized.startsWith(MARKER_WRE)) {
			eventKind = "wre";
		} else if (normalized.startsWith(MARKER_V2)) {
			eventKind = "fa";
			faBundleMode = true;
		} else if (normalized.startsWith(MARKER)) {
			eventKind = "fa";
			faBundleMode = true;
		} else {
			return;
		}

		// Each message is a complete snapshot: every prize and cell is cleared first, so anything
		// the message does not list in a Z record shows as empty.
		for (int i = 0; i < PRIZE_COUNT; i++) {
			prizeNames[i] = "(none)";
			prizeAmts[i] = 0;
			prizeIds[i] = -1;
		}
		clearBundleCells();
		hostName = "";
		suggestFour = false;
		eligiblePlayers = 0;
		registrationLocked = false;

		int suggestedPlaces = -1;
		String[] lines = normalized.split("\n");
		// Index 0 is the marker line, so records start at index 1.
		for (int li = 1; li < lines.length; li++) {
			String raw = lines[li];
			if (raw.startsWith("H\t")) {
				// The -1 limit keeps trailing empty fields, so field positions stay fixed even
				// when the last values are blank.
				String[] hp = raw.split("\t", -1);
				if (hp.length >= 5) {
					// Field 3 is the place count (default 4 when unparsable) and field 4 its
					// label; for example a count of 7 clamps to 4, then to 2 in Fight Arena.
					paidPlaces = clamp(parseInt(hp[3], 4), 1, PRIZE_COUNT);
					placesLabel = hp[4];
					if (isFightArena()) {
						paidPlaces = clamp(paidPlaces, 1, FA_PLACES);
					}
				}
			} else if (raw.startsWith("K\t")) {
				// "-" stands for no host, which the status line shows as "(you)".
				hostName = raw.length() > 2 ? raw.substring(2) : "";
				if ("-".equals(hostName)) hostName = "";
			} else if (raw.startsWith("F\t")) {
				formatLine = raw.length() > 2 ? raw.substring(2) : "";
			} else if (raw.startsWith("E\t")) {
				String[] ep = raw.split("\t", -1);
				if (ep.length >= 3) {
					// Field 1 is the eligible player count, floored at 0; field 2 equal to "1"
					// sets the four-place suggestion flag.
					eligiblePlayers = Math.max(0, parseInt(ep[1], 0));
					suggestFour = "1".equals(ep[2]);
				}
			} else if (raw.startsWith("Z\t")) {
				String[] zp = raw.split("\t", -1);
				// Bundle record with at least seven fields: place, cell, item id or "-", an unread
				// field, amount, name. For example "Z\t2\t1\t42\tx\t1000\tName" fills bundle
				// [1][1] with id 42 and amount 1000. Out-of-range places or cells are ignored.
				if (faBundleMode && zp.length >= 7) {
					int place = parseInt(zp[1], 0);
					int cell = parseInt(zp[2], 0);
					if (place >= 1 && place <= FA_PLACES && cell >= 0 && cell < FA_CELLS) {
						if ("-".equals(zp[3])) {
							bundleNames[place - 1][cell] = "(none)";
							bundleAmts[place - 1][cell] = 0;
							bundleIds[place - 1][cell] = -1;
						} else {
							bundleIds[place - 1][cell] = parseInt(zp[3], -1);
							bundleAmts[place - 1][cell] = parseLong(zp[5], 0);
							bundleNames[place - 1][cell] = zp[6];
						}
					}
				} else if (zp.length >= 6) {
					int place = parseInt(zp[1], 0);
					if (place >= 1 && place <= PRIZE_COUNT) {
						if ("-".equals(zp[2])) {
							prizeNames[place - 1] = "(none)";
							prizeAmts[place - 1] = 0;
							prizeIds[place - 1] = -1;
						} else {
							prizeIds[place - 1] = parseInt(zp[2], -1);
							prizeAmts[place - 1] = parseLong(zp[4], 0);
							prizeNames[place - 1] = zp[5];
						}
						if (faBundleMode && place >= 1 && place <= FA_PLACES) {
							bundleIds[place - 1][0] = prizeIds[place - 1];
							bundleAmts[place - 1][0] = prizeAmts[place - 1];
							bundleNames[place - 1][0] = prizeNames[place - 1];
						}
					}
				}
			} else if (raw.startsWith("R\t")) {
				reviewLine = raw.length() > 2 ? raw.substring(2) : "";
			} else if (raw.startsWith("C\t")) {
				// Combat rule flags are "1" or anything else; a "-" summary falls back to the
				// mode-defaults text.
				String[] cp = raw.split("\t", -1);
				if (cp.length >= 5) {
					prayerAllowed = "1".equals(cp[1]);
					magicAllowed = "1".equals(cp[2]);
					combatRulesLocked = "1".equals(cp[3]);
					combatRulesLine = "-".equals(cp[4]) ? "Prayer/magic: mode defaults" : cp[4];
				}
			} else if (raw.startsWith("A\t")) {
				// A and O are single flags: "1" turns on automatic reward payout and owner rights
				// respectively.
				String av = raw.length() > 2 ? raw.substring(2).trim() : "0";
				serverRewardAutoPayout = "1".equals(av);
			} else if (raw.startsWith("O\t")) {
				String ov = raw.length() > 2 ? raw.substring(2).trim() : "0";
				isOwner = "1".equals(ov);
			} else if (raw.startsWith("T\t")) {
				// For WRE the value is seconds, rounded up to whole minutes: 90 gives (90 + 59) /
				// 60 = 2. Other kinds send minutes directly. Both are clamped to 1–60.
				if (isWildernessRareEscape()) {
					String[] tp = raw.split("\t", -1);
					int minutes = 60;
					if (tp.length > 1) minutes = parseInt(tp[1], 60);
					startMinutes = clamp(Math.max(1, (minutes + 59) / 60), 1, 60);
				} else {
					startMinutes = clamp(parseInt(raw.length() > 2 ? raw.substring(2).trim() : "10", 10), 1, 60);
				}
			} else if (raw.startsWith("D\t")) {
				String dv = raw.length() > 2 ? raw.substring(2).trim() : "-1";
				// Any D record starts the countdown display: an unparsable value falls back to -1
				// and is then raised to 0, which shows "0s".
				liveRemainingSec = Math.max(0, parseInt(dv, -1));
			} else if (raw.startsWith("L\t")) {
				String lv = raw.length() > 2 ? raw.substring(2).trim() : "0";
				registrationLocked = "1".equals(lv);
			} else if (raw.startsWith("N\t")) {
				// Only used after the loop, and only for Deathmatch, when the user has not picked
				// a place yet.
				suggestedPlaces = parseInt(raw.length() > 2 ? raw.substring(2).trim() : "1", 1);
			} else if (raw.startsWith("M\t")) {
				// "-" clears the error line; any other text is shown in red in the footer.
				errorLine = raw.length() > 2 ? raw.substring(2) : "";
				if ("-".equals(errorLine)) errorLine = "";
			} else if (raw.startsWith("S\t")) {
				String[] modePayload = raw.split("\t", -1);
				// For WRE the payload is meet coordinates and a wilderness level, shown as the
				// mode label; other kinds send a mode key and label, with "-" meaning none.
				if (isWildernessRareEscape()) {
					String meetX = modePayload.length > 1 ? modePayload[1] : "?";
					String meetY = modePayload.length > 2 ? modePayload[2] : "?";
					String wild = modePayload.length > 3 ? modePayload[3] : "?";
					pendingModeKey = "meet";
					pendingModeLabel = "Meet " + meetX + "," + meetY + " (wild " + wild + ")";
				} else {
					pendingModeKey = modePayload.length > 1 ? modePayload[1] : "";
					pendingModeLabel = modePayload.length > 2 ? modePayload[2] : "";
					if ("-".equals(pendingModeKey)) pendingModeKey = "";
					if ("-".equals(pendingModeLabel)) pendingModeLabel = "";
				}
			} else if (raw.startsWith("G\t")) {
				String[] gp = raw.split("\t", -1);
				// G carries two flags: the event may be started, and it has already started; both
				// feed the Start Event button.
				canStartEvent = gp.length > 1 && "1".equals(gp[1]);
				eventOfficiallyStarted = gp.length > 2 && "1".equals(gp[2]);
			}
		}
		// Selection is normalized after all records: WRE has one place, Fight Arena keeps the
		// place and cell in range, and Deathmatch takes the server's suggestion unless the user
		// already chose.
		if (isWildernessRareEscape()) {
			paidPlaces = 1;
			selectedPlace = 1;
			selectedCell = 0;
		} else if (isFightArena()) {
			paidPlaces = clamp(paidPlaces, 1, FA_PLACES);
			if (selectedPlace < 1 || selectedPlace > FA_PLACES) selectedPlace = 1;
			if (selectedCell < 0 || selectedCell >= FA_CELLS) selectedCell = 0;
		} else if (suggestedPlaces >= 1 && suggestedPlaces <= PRIZE_COUNT && !placePickedByUser) {
			selectedPlace = suggestedPlaces;
		} else if (selectedPlace < 1 || selectedPlace > PRIZE_COUNT) {
			selectedPlace = 1;
		}
		// The click guard is only armed when the modal was hidden, so refresh messages while it is
		// open do not eat clicks.
		if (!visible) {
			openClickGuard = 3;
		}
		// Any gesture in progress is dropped and the current click swallowed, since the layout and
		// contents may have changed under the pointer.
		clearGesture();
		gestureConsumedClick = true;
		swallowClick();
		visible = true;
	}

	public void draw() {
		if (!visible || mc == null) return;
		// While an amount prompt owns input (inputX_Action is not ACT_0) the panel is only drawn,
		// not interacted with.
		if (mc.inputX_Action != InputXAction.ACT_0) {
			drawUnderModal();
			return;
		}
		// Drawing first lays out this frame's geometry, which updateGesture then hit-tests
		// against; the drag ghost is drawn last so it sits on top.
		drawStatic();
		updateGesture();
		if (gesturePhase == GESTURE_DRAGGING || gesturePhase == GESTURE_HOLD_ARMED) {
			drawDragGhost(mc.getSurface());
		}
	}

	/** Android-only touch hooks — mirrors desktop press / hold-drag / drop flow. */
	public void androidPointerDown(int mx, int my) {
		// prevMouseDown is forced to 1 so the desktop path in updateGesture sees no separate press
		// edge for the same touch.
		if (!visible || mc == null) return;
		androidPointerActive = true;
		gestureConsumedClick = false;
		prevMouseDown = 1;
		beginPress(mx, my);
	}

	public void androidPointerMove(int mx, int my) {
		if (!visible || !androidPointerActive) return;
		// Moves during an inventory press drive the hold-to-drag logic; moves during a UI press
		// scroll the stacked content.
		if (gesturePhase == GESTURE_PRESS_INV || gesturePhase == GESTURE_HOLD_ARMED || gesturePhase == GESTURE_DRAGGING) {
			advanceHeldGesture(mx, my);
		} else if (gesturePhase == GESTURE_PRESS_UI) {
			advanceUiScroll(mx, my);
		}
	}

	/**
	 * A release with the modal hidden only clears the pointer flag. Otherwise the gesture is
	 * finished at the release point, or the click is swallowed if no gesture was in progress.
	 */
	public void androidPointerUp(int mx, int my) {
		if (!visible) {
			androidPointerActive = false;
			return;
		}
		if (!androidPointerActive) return;
		androidPointerActive = false;
		prevMouseDown = 0;
		if (gesturePhase == GESTURE_PRESS_INV || gesturePhase == GESTURE_HOLD_ARMED || gesturePhase == GESTURE_DRAGGING) {
			finishInvGesture(mx, my);
		} else if (gesturePhase == GESTURE_PRESS_UI) {
			finishUiPress(mx, my);
		} else {
			clearGesture();
			gestureConsumedClick = true;
			swallowClick();
		}
	}

	/**
	 * A cancelled touch drops the gesture without assigning anything and swallows the pending
	 * click.
	 */
	public void androidPointerCancel() {
		androidPointerActive = false;
		prevMouseDown = 0;
		clearGestureKeepSelection();
		gestureConsumedClick = true;
		swallowClick();
	}

	private void drawStatic() {
		// layoutZones runs first, so every geometry field read below and by this frame's hit tests
		// is fresh.
		MudClientGraphics g = mc.getSurface();

		layoutZones();
		g.drawBoxAlpha(x, y, width, height, PANEL, PANEL_ALPHA);
		g.drawBoxBorder(x, width, y, height, BLUE);
		int headerH = isFightArena() ? FA_HEADER_H : HEADER_H;
		g.drawBoxAlpha(x, y, width, headerH, HEADER, HEADER_ALPHA);
		String title = isWildernessRareEscape()
			? "Wilderness Rare Escape Prize"
			: (isDeathmatch() ? "Deathmatch Prize Selector" : "Fight Arena Prize Selector");
		g.drawString(title, x + 8, y + (isFightArena() ? 14 : 16), GOLD, 1);
		// Only the column layout positions Close here; in Fight Arena its box comes from
		// FaBundleGeometry.
		if (!isFightArena()) {
			closeBtnW = Config.isAndroid() ? 64 : 56;
			closeBtnH = Config.isAndroid() ? 20 : 16;
			closeBtnX = x + width - closeBtnW - 6;
			closeBtnY = y + 4;
		}
		drawBtn(g, closeBtnX, closeBtnY, closeBtnW, closeBtnH, "Close", true);

		if (isFightArena()) {
			String hostLabel = hostName.length() != 0 ? "Host: " + hostName : "Host: (you)";
			String status = hostLabel + "  Players: " + eligiblePlayers
				+ (registrationLocked ? "  [LOCKED]" : "");
			// The status line width is fixed to the compact modal's spare room even in the narrow
			// layout.
			g.drawString(fit(g, status, FA_COMPACT_W - 251), x + 8, y + 33, 0xE0D8C0, 0);
			String help = fit(g, Config.isAndroid() ? "Tap item, then prize slot" : "Drag item to a prize slot", faHelpMaxW);
			g.drawString(help, faHelpX, faHelpY, GOLD, 0);
		} else {
			int tx = x + 10;
			int ty = y + TOP_INFO_H - 19;
			String hostLabel = hostName.length() != 0 ? "Host: " + hostName : "Host: (you)";
			String line1 = fit(g, hostLabel + "  Players: " + eligiblePlayers
				+ (registrationLocked ? "  [LOCKED]" : ""), width - 24);
			g.drawString(line1, tx, ty, 0xE0D8C0, 0);
			if (!isWildernessRareEscape()) {
				g.drawString("Places:", x + 10, placesBtnY + (Config.isAndroid() ? 20 : 16), MUTED, 0);
				drawPayoutButtons(g, x + 58, placesBtnY);
				String hint = Config.isAndroid()
					? "Tap item, then tap place — or hold-drag"
					: "Drag item onto 1st–4th (qty asks for stacks)";
				// The drag hint is drawn only on modals at least 420 px wide; its position depends
				// on whether the prize column is stacked.
				if (width >= 420) {
					hint = fit(g, hint, width - (stackedLayout ? 70 : 280));
					int hx = stackedLayout ? x + 10 : x + 270;
					int hy = stackedLayout ? placesBtnY + payoutBtnH() + 14 : placesBtnY + 16;
					g.drawString(hint, hx, hy, GOLD, 0);
				}
			}
		}

		// Inventory, prize area, timer controls and footer are drawn in that order, each reading
		// the layout computed above.
		drawInventoryGrid(g);
		if (isFightArena()) {
			drawFightArenaPrizePanel(g);
		} else {
			drawPrizeColumn(g);
		}
		drawControls(g);
		drawFooter(g);
	}

	public boolean keyDown(int keyCode) {
		if (!visible) return false;
		// 27 is the Escape key code; returning true tells the caller the key was consumed.
		if (keyCode == 27) {
			close();
			return true;
		}
		return false;
	}

	/**
	 * Computes the modal and its inner zones from the game size. Example on desktop with a 512×346
	 * game: two-column, height = min(286, max(280, 286)) = 286, width 500, x 6, y 2, ctrlY 230,
	 * inner band 82–228 (clipH 146), slotH 24, prizeBoxH 33, prizeY 83.
	 */
	private void layoutZones() {
		int sw = mc.getGameWidth();
		int sh = mc.getGameHeight();
		int maxw = Math.max(STACKED_MIN_W, sw);
		int maxh = Math.max(240, sh);
		int chrome = Config.isAndroid() ? 78 : 58;

		if (isFightArena()) {
			layoutFightArenaExact(maxw, maxh, chrome, 6, 2);
			return;
		}

		// Stacks when the game is narrower than 500 px, or when the prize column plus the 281 px
		// taken by the inventory does not fit beside it.
		stackedLayout = maxw < TWO_COL_MIN_W || (PRIZE_COL_W + 281) > maxw - 12;
		int baseH = stackedLayout ? 376 : 192;
		int extra = stackedLayout ? (Config.isAndroid() ? 152 : 138) : 138;
		int avail = maxh - chrome;
		int maxBand = Math.max(260, avail - 2);
		int minBand = stackedLayout ? 300 : 280;
		height = Math.min(maxBand, Math.max(minBand, Math.min(baseH + extra, maxBand)));

		int maxw2 = maxw - 12;
		int minw = stackedLayout ? STACKED_MIN_W : 460;
		width = Math.min(600, Math.max(minw, maxw2));
		x = Math.max(6, (maxw - width) / 2);
		// The modal sits 2–6 px from the top, and is moved up further if its bottom would go past
		// the available height.
		y = Math.max(2, Math.min(6, avail - height));
		if (y + height > avail) y = Math.max(2, avail - height);

		placesBtnY = y + TOP_INFO_H - 16;
		ctrlY = y + height - CTRL_H - FOOTER_H;
		footerY = y + height - FOOTER_H;

		// The scrollable middle band runs from below the header and info strip to just above the
		// timer controls; Android stacked layouts add 12 px for the taller payout buttons.
		int innerTop = y + HEADER_H + TOP_INFO_H;
		if (stackedLayout && Config.isAndroid()) {
			innerTop += 12;
		}
		int innerBot = ctrlY - 2;
		middleClipTop = innerTop;
		middleClipBottom = innerBot;

		int clipH = Math.max(80, innerBot - innerTop);
		prizeGap = Config.isAndroid() ? 6 : 4;
		int desiredPrizeH = Config.isAndroid() ? 44 : 30;

		if (stackedLayout) {
			invX = x + 8;
			prizeW = width - 16;
			prizeX = x + 8;
			prizeBoxH = desiredPrizeH;
			// On desktop the prize stack needs 30 × 4 + 4 × 3 + 16 = 148 px; the inventory gets
			// what remains, but at least 96–108 px.
			int prizeNeed = prizeBoxH * PRIZE_COUNT + prizeGap * (PRIZE_COUNT - 1) + 16;
			int invTarget = Math.max(108, clipH - prizeNeed);
			if (invTarget + prizeNeed > clipH) {
				invTarget = Math.max(96, clipH - prizeNeed);
			}
			// Row height starts from the target divided by six rows and shrinks one pixel at a
			// time, down to 16, until inventory and prizes fit; anything still too tall becomes
			// scroll range.
			slotH = Math.min(SLOT_H_PREF, Math.max(16, invTarget / ROWS));
			invH = slotH * ROWS;
			while (invH + prizeNeed > clipH && slotH > 16) {
				slotH--;
				invH = slotH * ROWS;
			}
			int natural = invH + prizeNeed;
			contentMaxScroll = Math.max(0, natural - clipH);
			if (contentScrollY > contentMaxScroll) contentScrollY = contentMaxScroll;
			if (contentScrollY < 0) contentScrollY = 0;
			invY = innerTop - contentScrollY;
			prizeY = invY + invH + 16;
		} else {
			contentScrollY = 0;
			contentMaxScroll = 0;
			// Two-column layout never scrolls; rows shrink to fit the band, for example clipH 146
			// gives 146 / 6 = 24 px rows.
			slotH = Math.min(SLOT_H_PREF, Math.max(16, clipH / ROWS));
			invH = slotH * ROWS;
			while (invH > clipH && slotH > 16) {
				slotH--;
				invH = slotH * ROWS;
			}
			invX = x + 8;
			invY = innerTop;
			// Example with x = 6 and width 500: 500 - (14 + 245) - 20 = 221, capped to 132, so the
			// column starts at x + 500 - 140.
			prizeW = Math.min(PRIZE_COL_W, Math.max(118, width - (invX + SLOT_W * COLS) - 20));
			prizeX = x + width - prizeW - 8;
			// Boxes share the band evenly, 16–48 px each; the preferred height is used when it
			// fits, and the stack is then centred vertically.
			prizeBoxH = Math.max(16, Math.min(48, (clipH - prizeGap * (PRIZE_COUNT - 1)) / PRIZE_COUNT));
			if (prizeBoxH < desiredPrizeH && clipH >= desiredPrizeH * PRIZE_COUNT + prizeGap * (PRIZE_COUNT - 1)) {
				prizeBoxH = desiredPrizeH;
			}
			int prizeStack = prizeBoxH * PRIZE_COUNT + prizeGap * (PRIZE_COUNT - 1);
			while (prizeStack > clipH && prizeBoxH > 16) {
				prizeBoxH--;
				prizeStack = prizeBoxH * PRIZE_COUNT + prizeGap * (PRIZE_COUNT - 1);
			}
			prizeY = innerTop + Math.max(0, (clipH - prizeStack) / 2);
		}

		// Timer buttons start 112 px in and are 31 px apart; the two auto-pay buttons follow 18 px
		// after the last one.
		startBtnY = ctrlY + 5;
		autoBtnY = ctrlY + 5;
		int sx = x + 112;
		for (int i = 0; i < 5; i++) {
			startBtnX[i] = sx + i * (startBtnW + 3);
		}
		autoOnX = startBtnX[4] + startBtnW + 18;
		autoOffX = autoOnX + autoBtnW + 4;
	}

	private void layoutFightArenaExact(int gameW, int gameH, int chromeH, int sideMargin, int topOffset) {
		// Fight Arena ignores the column layout and copies a complete geometry computed for the
		// game size.
		applyFaGeometry(FaBundleGeometry.forGameSize(gameW, gameH, chromeH, sideMargin, topOffset));
	}

	/**
	 * Copies the geometry into the shared layout fields every frame. slotH is fixed at 32 to match
	 * Fight Arena's 32 px inventory rows, placesBtnY is derived from the help baseline, and the
	 * Start Event box is taken from footer button 5.
	 */
	private void applyFaGeometry(FaBundleGeometry geo) {
		x = geo.modalX;
		y = geo.modalY;
		width = geo.modalW;
		height = geo.modalH;
		stackedLayout = geo.narrow;
		faCompactDesktop = geo.compactDesktop;
		faWrap2x2 = geo.wrap2x2;
		faCellSize = geo.cellSize;
		slotH = 32;
		contentScrollY = clamp(contentScrollY, 0, geo.contentMaxScroll);
		invX = geo.invX;
		invY = geo.invY - contentScrollY;
		invH = geo.invH;
		prizeX = geo.prizeX;
		prizeY = geo.prizeY - contentScrollY;
		prizeW = geo.prizeW;
		faPanelH = geo.panelH;
		contentMaxScroll = geo.contentMaxScroll;
		middleClipTop = geo.middleClipTop;
		middleClipBottom = geo.middleClipBottom;
		ctrlY = geo.ctrlY;
		footerY = geo.footerY;
		placesBtnY = geo.helpBaselineY - 14;
		faHelpX = geo.helpX;
		faHelpY = geo.helpBaselineY;
		faHelpMaxW = geo.helpMaxW;
		closeBtnX = geo.closeX;
		closeBtnY = geo.closeY;
		closeBtnW = geo.closeW;
		closeBtnH = geo.closeH;
		startBtnW = geo.timerBtnW;
		startBtnH = geo.timerBtnH;
		startBtnY = geo.timerBtnY;
		for (int i = 0; i < 5; i++) {
			startBtnX[i] = geo.timerBtnX[i];
		}
		faFootY = geo.footY;
		faFootH = geo.footH;
		for (int i = 0; i < 6; i++) {
			faFootX[i] = geo.footX[i];
			faFootW[i] = geo.footW[i];
		}
		startEventBtnX = faFootX[5];
		startEventBtnY = faFootY;
		startEventBtnW = faFootW[5];
		startEventBtnH = faFootH;
		faModeLabelX = geo.modeLabelX;
		faModeLabelMaxW = geo.modeLabelMaxW;
		for (int p = 0; p < FA_PLACES; p++) {
			faPlacePanelX[p] = geo.placePanelX[p];
			faPlacePanelY[p] = geo.placePanelY[p] - contentScrollY;
			faPlacePanelW[p] = geo.placePanelW[p];
			faPlacePanelH[p] = geo.placePanelH[p];
			for (int c = 0; c < FA_CELLS; c++) {
				faCellX[p][c] = geo.cellX[p][c];
				faCellY[p][c] = geo.cellY[p][c] - contentScrollY;
			}
		}
	}

	/**
	 * The button whose index + 1 equals paidPlaces is highlighted. handleMouseAt repeats the same
	 * x + 58 + i * (width + gap) positions, so the two must change together.
	 */
	private void drawPayoutButtons(MudClientGraphics g, int bx, int by) {
		String[] labels = { "1st", "1-2", "1-3", "1-4" };
		int bw = payoutBtnW();
		int bh = payoutBtnH();
		int gap = payoutBtnGap();
		for (int i = 0; i < PRIZE_COUNT; i++) {
			int x0 = bx + i * (bw + gap);
			boolean on = paidPlaces == i + 1;
			g.drawBoxAlpha(x0, by, bw, bh, on ? 0x596B42 : 0x30343B, 210);
			g.drawBoxBorder(x0, bw, by, bh, on ? GOLD : BLUE);
			g.drawString(labels[i], x0 + 8, by + bh - 8, 0xFFFFFF, 0);
		}
	}

	private int payoutBtnW() {
		return Config.isAndroid() ? 56 : 48;
	}

	private int payoutBtnH() {
		return Config.isAndroid() ? 28 : 22;
	}

	private int payoutBtnGap() {
		return Config.isAndroid() ? 6 : 4;
	}

	private void drawFightArenaPrizePanel(MudClientGraphics g) {
		// Each place panel is skipped when it lies wholly outside the middle band; the header
		// shows how many of its four cells are filled.
		for (int place = 1; place <= FA_PLACES; place++) {
			int p = place - 1;
			int px = faPlacePanelX[p];
			int py = faPlacePanelY[p];
			int pw = faPlacePanelW[p];
			int ph = faPlacePanelH[p];
			if (py + ph < middleClipTop || py > middleClipBottom) continue;

			g.drawBoxAlpha(px, py, pw, ph, 0x151C26, 200);
			g.drawBoxBorder(px, pw, py, ph, BLUE);
			int headingY = py + FA_HEADING_BASELINE;
			g.drawString(place == 1 ? "1st place" : "2nd place", px + 8,
				headingY, place == 1 ? GOLD : FA_SILVER, 0);
			g.drawString(filledCells(place) + "/" + FA_CELLS, faCompactDesktop ? x + 461 : px + pw - 28,
				headingY, MUTED, 0);

			for (int c = 0; c < FA_CELLS; c++) {
				int cx = faCellX[p][c];
				int cy = faCellY[p][c];
				int sz = faCellSize;
				boolean selected = selectedPlace == place && selectedCell == c;
				boolean hasItem = bundleIds[p][c] >= 0;
				// Drop-target highlight outranks selection, so the cell under a dragged item reads
				// as the target.
				boolean dragHover = (gesturePhase == GESTURE_DRAGGING || gesturePhase == GESTURE_HOLD_ARMED)
					&& dragHoverPlace == place && dragHoverCell == c;
				int fill = dragHover ? 0x6A7E4A : (selected ? 0x596B42 : 0x252B34);
				g.drawBoxAlpha(cx, cy, sz, sz, fill, 240);
				g.drawBoxBorder(cx, sz, cy, sz, (dragHover || selected) ? GOLD : BLUE);
				if (hasItem) {
					// Icons are looked up by catalog id; if drawing throws, a green "OK" is shown
					// instead so the cell still reads as filled.
					try {
						ItemDef def = EntityHandler.getItemDef(bundleIds[p][c]);
						if (def != null) {
							int iconSz = Math.max(20, sz - 2);
							g.drawSpriteClipping(mc.spriteSelect(def), cx + 1, cy + 1, iconSz, iconSz, def.getPictureMask(), 0, def.getBlueMask(), false, 0, 1);
						}
					} catch (Exception ignored) {
						g.drawString("OK", cx + 6, cy + sz / 2, GREEN, 0);
					}
					long amt = bundleAmts[p][c];
					// Amounts are drawn only above 1, in compact form.
					if (amt > 1) {
						g.drawString(StringUtil.formatCompactAmount(amt), cx + 2, cy + 10, 0xFFFF00, 0);
					}
				}
			}
		}
	}

	private void drawPrizeColumn(MudClientGraphics g) {
		// The heading sits 10 px above the first box but at least 36 px below the modal top, and
		// only inside the band.
		int pby = Math.max(y + 36, prizeY - 10);
		if (pby >= middleClipTop && pby < middleClipBottom) {
			g.drawString("PRIZES", prizeX + 4, pby, GOLD, 1);
		}
		for (int i = 0; i < PRIZE_COUNT; i++) {
			int place = i + 1;
			// Box i starts at prizeY + i * (prizeBoxH + prizeGap), for example 83, 120, 157, 194
			// with 33 px boxes and a 4 px gap; prizePlaceAtStrict uses the same formula.
			int py = prizeY + i * (prizeBoxH + prizeGap);
			if (py + prizeBoxH < middleClipTop || py > middleClipBottom) continue;
			boolean selected = selectedPlace == place;
			boolean dragHover = (gesturePhase == GESTURE_DRAGGING || gesturePhase == GESTURE_HOLD_ARMED) && dragHoverPlace == place;
			boolean hasItem = prizeIds[i] >= 0;
			int boxBg = dragHover ? 0x6A7E4A : (selected ? 0x596B42 : 0x252B34);
			g.drawBoxAlpha(prizeX, py, prizeW, prizeBoxH, boxBg, 235);
			g.drawBoxBorder(prizeX, prizeW, py, prizeBoxH, (dragHover || selected) ? GOLD : BLUE);
			g.drawString(placeLabel(place), prizeX + 4, py + 11, GOLD, 0);
			if (hasItem) {
				try {
					ItemDef def = EntityHandler.getItemDef(prizeIds[i]);
					if (def != null) {
						g.drawSpriteClipping(mc.spriteSelect(def), prizeX + prizeW - 42, py + 3, 38, 26, def.getPictureMask(), 0, def.getBlueMask(), false, 0, 1);
					}
				} catch (Exception ignored) {
					g.drawString("OK", prizeX + prizeW - 26, py + 20, GREEN, 0);
				}
				String line = prizeAmts[i] + " x " + prizeNames[i];
				g.drawString(fit(g, line, prizeW - 46), prizeX + 4, py + Math.min(prizeBoxH - 5, 26), 0xFFFFFF, 0);
			} else {
				// Empty boxes show the drop hint while hovered during a drag, a tap hint on the
				// selected place, and "empty" elsewhere.
				String hint = dragHover ? "release to assign"
					: (place == selectedPlace && selectedInvSlot >= 0 ? "tap to place" : (place == selectedPlace ? "tap / drop here" : "empty"));
				if (hint.length() > 0) {
					g.drawString(hint, prizeX + 4, py + Math.min(prizeBoxH - 5, 26), MUTED, 0);
				}
			}
		}
	}

	private void drawInventoryGrid(MudClientGraphics g) {
		// All 30 cells are drawn even when the inventory holds fewer items; only indexes below the
		// item count get contents.
		int invCount = mc.getInventoryItemCount();
		int cellH = isFightArena() ? 32 : slotH;
		for (int i = 0; i < 30; i++) {
			int col = i % COLS;
			int row = i / COLS;
			int sx = invX + col * SLOT_W;
			int sy = invY + row * cellH;
			if (sy + cellH < middleClipTop || sy > middleClipBottom) continue;
			boolean hover = inBox(sx, sy, SLOT_W, cellH);
			boolean held = gesturePhase == GESTURE_PRESS_INV || gesturePhase == GESTURE_HOLD_ARMED
				|| gesturePhase == GESTURE_DRAGGING;
			// The selected slot and the slot being pressed share the armed colour; the hold-armed
			// slot gets the drag colour.
			boolean armed = i == selectedInvSlot || (held && i == dragInvSlot);
			boolean dragging = gesturePhase == GESTURE_HOLD_ARMED && i == dragInvSlot;
			int cellBg = dragging ? 0x6A7E4A : (armed ? 0x596B42 : (hover ? 0x454C57 : 0x30343B));
			g.drawBoxAlpha(sx, sy, SLOT_W, cellH, cellBg, 210);
			g.drawBoxBorder(sx, SLOT_W, sy, cellH, (dragging || armed) ? GOLD : BLUE);
			if (i < invCount) {
				Item item = mc.getInventoryItem(i);
				if (item != null && item.getItemDef() != null) {
					ItemDef def = item.getItemDef();
					boolean equipped = item.getEquipped();
					try {
						// Sprite drawing failures fall back to a "?" rather than aborting the
						// frame.
						if (isFightArena()) {
							g.drawSpriteClipping(mc.spriteSelect(def), sx + 1, sy + 1, 47, 30, def.getPictureMask(), 0, def.getBlueMask(), false, 0, 1);
						} else {
							int iconSz = Math.max(20, cellH - 4);
							g.drawSpriteClipping(mc.spriteSelect(def), sx, sy + 1, 48, iconSz, def.getPictureMask(), 0, def.getBlueMask(), false, 0, 1);
						}
					} catch (RuntimeException ignored) {
						g.drawString("?", sx + 18, sy + cellH / 2, 0xFFFFFF, 0);
					}
					// A count is drawn for stackable or noted items; N marks noted and E marks
					// equipped items, which assignSlot refuses.
					if (def.isStackable() || item.getNoted()) {
						g.drawString(StringUtil.formatCompactAmount(Math.max(0, item.getAmount())), sx + 2, sy + 10, 0xFFFF00, 0);
					}
					if (item.getNoted()) {
						g.drawString("N", sx + SLOT_W - 10, sy + 10, 0x67C8FF, 1);
					}
					if (equipped) {
						g.drawString("E", sx + SLOT_W - 10, sy + cellH - 4, 0xFF6A6A, 1);
					}
				}
			}
		}
	}

	private void drawControls(MudClientGraphics g) {
		// Fight Arena uses a shorter control bar and its timer buttons are drawn enabled even when
		// registration is locked, matching the handler, which lets Fight Arena adjust the timer
		// regardless of the lock.
		int ctrlH = isFightArena() ? FA_CTRL_H : CTRL_H;
		g.drawBoxAlpha(x + 1, ctrlY, width - 2, ctrlH - 1, 0x0C121A, 220);

		if (isFightArena()) {
			int simpleY = faCompactDesktop ? y + 247 : startBtnY + 12;
			g.drawString("Start in:", x + 8, simpleY, 0xE0D8C0, 0);
			g.drawString(formatLiveTimerLabel(), x + 64, simpleY, GOLD, 0);
			String[] starts = { "-1", "-5", "+1", "+5", "10" };
			for (int i = 0; i < 5; i++) {
				drawBtn(g, startBtnX[i], startBtnY, startBtnW, startBtnH, starts[i], true);
			}
			return;
		}

		// The column layout shows the configured minutes; its timer buttons are disabled while
		// registration is locked.
		g.drawString("Start:", x + 8, startBtnY + 12, 0xE0D8C0, 0);
		g.drawString(String.valueOf(startMinutes), x + 48, startBtnY + 12, GOLD, 0);

		String[] starts = { "-1", "-5", "+1", "+5", "10" };
		for (int i = 0; i < 5; i++) {
			drawBtn(g, startBtnX[i], startBtnY, startBtnW, startBtnH, starts[i], !registrationLocked);
		}

		if (!isWildernessRareEscape()) {
			// Owners get ON/OFF buttons, with the active state bordered green or gold; everyone
			// else sees read-only text.
			if (isOwner) {
				g.drawString("Auto-pay", autoOnX - 52, autoBtnY + 12, GOLD, 0);
				drawBtn(g, autoOnX, autoBtnY, autoBtnW, autoBtnH, "ON", true);
				if (serverRewardAutoPayout) g.drawBoxBorder(autoOnX, autoBtnW, autoBtnY, autoBtnH, GREEN);
				drawBtn(g, autoOffX, autoBtnY, autoBtnW, autoBtnH, "OFF", true);
				if (!serverRewardAutoPayout) g.drawBoxBorder(autoOffX, autoBtnW, autoBtnY, autoBtnH, GOLD);
			} else {
				g.drawString(fit(g, "Auto-pay: " + (serverRewardAutoPayout ? "ON" : "OFF") + " (Owner)", width - (autoOnX - x) - 8),
					autoOnX - 52, autoBtnY + 12, MUTED, 0);
			}
		}
	}

	private void drawFooter(MudClientGraphics g) {
		if (isFightArena()) {
			drawFightArenaFooter(g);
			return;
		}

		// Footer buttons are laid out left to right with 8 px gaps: Assign (56, or 72 on Android),
		// Clear 48, Amt 44, Refresh 52, Close 52. The footer hit tests in handleMouseAt step
		// through the same offsets.
		g.drawBoxAlpha(x + 1, footerY, width - 2, FOOTER_H - 1, 0x0C121A, 220);
		int fx = x + 8;
		int fy = footerY + 6;
		int assignW = Config.isAndroid() ? 72 : 56;
		String assignLabel = "Assign";
		drawBtn(g, fx, fy, assignW, 20, assignLabel, selectedInvSlot >= 0 && !registrationLocked);
		fx += assignW + 8;
		drawBtn(g, fx, fy, 48, 20, "Clear", !registrationLocked);
		fx += 56;
		drawBtn(g, fx, fy, 44, 20, "Amt", true);
		fx += 52;
		drawBtn(g, fx, fy, 52, 20, "Refresh", true);
		fx += 60;
		drawBtn(g, fx, fy, 52, 20, "Close", true);

		// The Start Event box is recorded here during drawing and read by handleMouseAt later in
		// the frame, so drawing must run before input handling.
		startEventBtnY = fy;
		startEventBtnX = x + width - startEventBtnW - 8;
		boolean canStart = canStartEvent && !eventOfficiallyStarted && !registrationLocked;
		drawBtn(g, startEventBtnX, fy, startEventBtnW, startEventBtnH,
			eventOfficiallyStarted ? "Started" : "Start Event", canStart);
		if (canStart) {
			g.drawBoxBorder(startEventBtnX, startEventBtnW, startEventBtnY, startEventBtnH, GREEN);
		}

		// Footer text priority: server or local error, then the chosen mode, then the review line,
		// then a hint that follows the current gesture or selection.
		String err;
		int errColor = GOLD;
		if (errorLine.length() > 0) {
			err = errorLine;
			errColor = 0xA31616;
		} else if (pendingModeLabel.length() > 0 && !eventOfficiallyStarted) {
			err = "Selected: " + pendingModeLabel + " — assign prizes, then Start Event";
		} else if (reviewLine.length() > 0) {
			err = reviewLine;
		} else {
			if (gesturePhase == GESTURE_DRAGGING || gesturePhase == GESTURE_HOLD_ARMED) {
				err = "Item picked up — release on 1st / 2nd / 3rd / 4th";
			} else if (gesturePhase == GESTURE_PRESS_INV && Config.isAndroid()) {
				err = "Keep holding to pick up, then drag to a prize place";
			} else if (selectedInvSlot >= 0) {
				err = "Tap a prize place or Assign — Amt: " + amountModeLabel();
			} else {
				err = "Amt: " + amountModeLabel() + "   Unequip (E) items before assigning";
				errColor = MUTED;
			}
		}
		// The message is drawn only if at least 40 px remain before the Start Event button.
		int modeLabelX = fx + 60;
		int maxLabelW = startEventBtnX - modeLabelX - 8;
		if (maxLabelW >= 40) {
			g.drawString(fit(g, err, maxLabelW), modeLabelX, footerY + 19, errColor, 0);
		}
	}

	private void drawFightArenaFooter(MudClientGraphics g) {
		// In the narrow layout the footer is taller and Start Event moves down 18 px;
		// hitFightArenaFooter applies the same offset.
		int footerH = stackedLayout ? 36 : FA_FOOTER_H;
		g.drawBoxAlpha(x + 1, footerY, width - 2, footerH - 1, 0x0C121A, 220);

		String[] labels = { "Assign", "Clear", "Amt", "Refresh", "Close", "Start Event" };
		boolean canStart = canStartEvent && !eventOfficiallyStarted && !registrationLocked;
		for (int i = 0; i < 6; i++) {
			boolean enabled = true;
			if (i == 0) enabled = selectedInvSlot >= 0 && !registrationLocked;
			else if (i == 1) enabled = !registrationLocked;
			else if (i == 5) enabled = canStart;
			int btnY = faFootY;
			if (stackedLayout && i == 5) {
				btnY += 18;
			}
			drawBtn(g, faFootX[i], btnY, faFootW[i], faFootH, labels[i], enabled);
			if (i == 5 && canStart) {
				g.drawBoxBorder(faFootX[i], faFootW[i], btnY, faFootH, GREEN);
			}
		}
		startEventBtnX = faFootX[5];
		startEventBtnY = stackedLayout ? faFootY + 18 : faFootY;
		startEventBtnW = faFootW[5];
		startEventBtnH = faFootH;

		// Unlike the column footer, no hint is shown when there is nothing to report.
		String err = "";
		int errColor = GOLD;
		if (errorLine.length() > 0) {
			err = errorLine;
			errColor = 0xA31616;
		} else if (pendingModeLabel.length() > 0 && !eventOfficiallyStarted) {
			err = pendingModeLabel;
		} else if (reviewLine.length() > 0) {
			err = reviewLine;
		} else {
			errColor = MUTED;
		}
		if (err.length() > 0 && faModeLabelMaxW >= 40) {
			int labelY = stackedLayout ? faFootY + 30 : y + 268;
			g.drawString(fit(g, err, faModeLabelMaxW), faModeLabelX, labelY, errColor, 0);
		}
	}

	private void drawDragGhost(MudClientGraphics g) {
		// The ghost is a 40×28 icon centred on the pointer; any failure just skips it for that
		// frame.
		if (dragItemId < 0) return;
		try {
			ItemDef def = EntityHandler.getItemDef(dragItemId);
			if (def == null) return;
			int gx = mc.getMouseX();
			int gy = mc.getMouseY();
			int gw = 40;
			int gh = 28;
			g.drawBoxAlpha(gx - gw / 2 - 2, gy - gh / 2 - 2, gw + 4, gh + 4, PANEL, 200);
			g.drawBoxBorder(gx - gw / 2 - 2, gw + 4, gy - gh / 2 - 2, gh + 4, GOLD);
			g.drawSpriteClipping(mc.spriteSelect(def), gx - gw / 2, gy - gh / 2, gw, gh, def.getPictureMask(), 0, def.getBlueMask(), false, 0, 1);
		} catch (Exception ignored) {
		}
	}

	private void drawBtn(MudClientGraphics g, int bx, int by, int bw, int bh, String label, boolean enabled) {
		// Hover follows the live pointer; disabled buttons keep the plain background and a grey
		// border whether hovered or not.
		boolean hover = inBox(bx, by, bw, bh);
		int bg = enabled ? (hover ? 0x394453 : 0x30343B) : 0x30343B;
		g.drawBoxAlpha(bx, by, bw, bh, bg, 220);
		g.drawBoxBorder(bx, bw, by, bh, enabled ? (hover ? GOLD : BLUE) : 0x555555);
		g.drawString(label, bx + 5, by + bh - 4, enabled ? 0xFFFFFF : MUTED, 0);
	}

	private void updateGesture() {
		// While the open guard is counting down, clicks are eaten and the button state tracked, so
		// no edge is seen when the guard ends.
		if (openClickGuard > 0) {
			openClickGuard--;
			swallowClick();
			prevMouseDown = mc.getMouseButtonDown();
			return;
		}

		// During an Android touch, the pointer hooks drive the gesture; this path only refreshes
		// the drag from the current pointer and keeps clicks away from the game.
		if (androidPointerActive) {
			if (gesturePhase == GESTURE_PRESS_INV || gesturePhase == GESTURE_HOLD_ARMED || gesturePhase == GESTURE_DRAGGING) {
				advanceHeldGesture(mc.getMouseX(), mc.getMouseY());
			}
			swallowClick();
			return;
		}

		int down = mc.getMouseButtonDown();
		int click = mc.getMouseClick();
		// On Android the last button-down value stands in for a click when none is reported.
		if (click == 0 && Config.isAndroid()) {
			click = mc.getLastMouseDown();
		}
		// Example desktop drag: the frame where the button goes down calls beginPress, later
		// frames with it held call advanceHeldGesture, and the release frame calls
		// finishInvGesture, which sets gestureConsumedClick so the next frame swallows the click.
		boolean clickEdge = click != 0;
		boolean justPressed = prevMouseDown == 0 && down != 0;
		boolean justReleased = prevMouseDown != 0 && down == 0;
		prevMouseDown = down;

		// A new press while a gesture is still active is swallowed rather than starting a second
		// gesture.
		if (gesturePhase != GESTURE_IDLE && justPressed) {
			swallowClick();
			return;
		}

		if (gestureConsumedClick) {
			swallowClick();
			if (down == 0) {
				gestureConsumedClick = false;
			}
			return;
		}

		if (justPressed) {
			beginPress(mc.getMouseX(), mc.getMouseY());
			return;
		}

		if (gesturePhase == GESTURE_PRESS_INV || gesturePhase == GESTURE_HOLD_ARMED
			|| gesturePhase == GESTURE_DRAGGING) {
			if (down != 0) {
				advanceHeldGesture(mc.getMouseX(), mc.getMouseY());
			}
			if (justReleased) {
				finishInvGesture(mc.getMouseX(), mc.getMouseY());
			}
			return;
		}

		if (gesturePhase == GESTURE_PRESS_UI) {
			if (down != 0) {
				advanceUiScroll(mc.getMouseX(), mc.getMouseY());
			}
			if (justReleased) {
				finishUiPress(mc.getMouseX(), mc.getMouseY());
			}
			return;
		}

		// Plain clicks reach handleMouse only after the button is up and no gesture is running.
		if (down == 0 && clickEdge) {
			handleMouse();
		}
	}

	private void beginPress(int mx, int my) {
		suppressOutsideClose = false;
		uiPressScrolled = false;
		// Pressing an occupied inventory slot starts an item press and selects it at once, so a
		// short tap behaves like tap-to-select. A locked event falls through to a UI press, which
		// can still scroll or tap buttons.
		int slot = invSlotAt(mx, my);
		if (slot >= 0 && !registrationLocked) {
			Item item = mc.getInventoryItem(slot);
			if (item != null && item.getItemDef() != null) {
				gesturePhase = GESTURE_PRESS_INV;
				pressStartMs = System.currentTimeMillis();
				pressStartX = mx;
				pressStartY = my;
				dragInvSlot = slot;
				dragItemId = item.getCatalogID();
				dragNoted = item.getNoted();
				dragEquipped = item.getEquipped();
				dragHoverPlace = -1;
				selectedInvSlot = slot;
				selectedInvId = dragItemId;
				selectedInvNoted = dragNoted;
				if (item.getEquipped()) {
					errorLine = "Unequip that item first (marked E), then assign.";
				} else {
					errorLine = "";
				}
				swallowClick();
				return;
			}
		}
		// Every other press is a UI press, measured from this point for scrolling and tap
		// detection.
		gesturePhase = GESTURE_PRESS_UI;
		pressStartMs = System.currentTimeMillis();
		pressStartX = mx;
		pressStartY = my;
		swallowClick();
	}

	private void advanceHeldGesture(int mx, int my) {
		// On desktop the hold time is 0, so the press stays a press, and its release a tap, until
		// it moves at least 6 px and becomes dragging. On Android nothing happens for 120 ms, then
		// the press goes straight to dragging.
		int slop = tapSlopPx();
		boolean moved = Math.abs(mx - pressStartX) >= slop || Math.abs(my - pressStartY) >= slop;
		long held = System.currentTimeMillis() - pressStartMs;
		int holdMs = Config.isAndroid() ? HOLD_MS_ANDROID : HOLD_MS_DESKTOP;
		if (gesturePhase == GESTURE_PRESS_INV) {
			if (held >= holdMs && holdMs > 0) {
				if (Config.isAndroid() || moved) {
					gesturePhase = GESTURE_DRAGGING;
				} else {
					gesturePhase = GESTURE_HOLD_ARMED;
				}
			} else if (moved && holdMs == 0) {
				gesturePhase = GESTURE_DRAGGING;
			}
		}
		if (gesturePhase == GESTURE_HOLD_ARMED && moved) {
			gesturePhase = GESTURE_DRAGGING;
		}
		if (gesturePhase == GESTURE_DRAGGING || gesturePhase == GESTURE_HOLD_ARMED) {
			// The hover target is recomputed from the pointer each call; drawing uses it for the
			// highlight and the release uses its own hit test.
			if (isFightArena()) {
				int[] cell = fightArenaCellAt(mx, my);
				if (cell != null) {
					dragHoverPlace = cell[0];
					dragHoverCell = cell[1];
				} else {
					dragHoverPlace = -1;
					dragHoverCell = -1;
				}
			} else {
				dragHoverPlace = prizePlaceAtDrag(mx, my);
				dragHoverCell = -1;
			}
			// Dragging near the clip edges scrolls the stacked layout.
			if (gesturePhase == GESTURE_DRAGGING && stackedLayout && contentMaxScroll > 0) {
				// Holding a dragged item within 12 px of the band edge scrolls 4 px per call
				// toward that edge, within [0, contentMaxScroll].
				if (my < middleClipTop + 12 && contentScrollY > 0) {
					contentScrollY = Math.max(0, contentScrollY - 4);
				} else if (my > middleClipBottom - 12 && contentScrollY < contentMaxScroll) {
					contentScrollY = Math.min(contentMaxScroll, contentScrollY + 4);
				}
			}
		}
	}

	private void finishInvGesture(int mx, int my) {
		// Gesture fields are snapshotted before clearGesture wipes them.
		int phase = gesturePhase;
		int invSlot = dragInvSlot;
		int itemId = dragItemId;
		boolean noted = dragNoted;
		boolean equipped = dragEquipped;
		boolean insideModal = inBox(x, y, width, height);

		// Releasing before a drag began is a tap on the item: the selection made in beginPress is
		// kept, so the next tap on a prize slot assigns it.
		if (phase != GESTURE_DRAGGING && phase != GESTURE_HOLD_ARMED) {
			clearGestureKeepSelection();
			gestureConsumedClick = true;
			swallowClick();
			if (!insideModal) {
				suppressOutsideClose = true;
			}
			return;
		}

		int place;
		int cell = 0;
		if (isFightArena()) {
			int[] hit = fightArenaCellAt(mx, my);
			if (hit != null) {
				place = hit[0];
				cell = hit[1];
			} else {
				place = -1;
			}
		} else {
			place = prizePlaceAtDrag(mx, my);
		}
		clearGesture();
		gestureConsumedClick = true;
		swallowClick();
		if (!insideModal) {
			suppressOutsideClose = true;
		}
		// A drop off any target, or while registration is locked, assigns nothing; the hint is
		// only shown when the release was inside the modal.
		if (place < 1 || registrationLocked) {
			dragHoverPlace = -1;
			dragHoverCell = -1;
			if (insideModal) {
				errorLine = isFightArena()
					? "Drop cancelled — release on a 1st/2nd prize cell."
					: "Drop cancelled — release on 1st–4th to assign.";
			}
			return;
		}

		// The drop target becomes the selection before assigning, so a quantity prompt replays
		// into the same place and cell.
		selectPlace(place);
		selectedCell = cell;
		assignSlot(invSlot, itemId, noted, equipped, place, cell);
	}

	private void advanceUiScroll(int mx, int my) {
		// Scrolling applies only to stacked content with range and to presses inside the band.
		// Content moves opposite to the finger: pressing at y 200 and moving to 180 adds 20 to the
		// scroll. The start point is reset after each applied step, and uiPressScrolled stops the
		// release from counting as a tap.
		if (!stackedLayout || contentMaxScroll <= 0) return;
		if (my < middleClipTop || my >= middleClipBottom) return;
		int dy = my - pressStartY;
		if (Math.abs(dy) < tapSlopPx()) return;
		int next = contentScrollY - dy;
		if (next < 0) next = 0;
		if (next > contentMaxScroll) next = contentMaxScroll;
		if (next != contentScrollY) {
			contentScrollY = next;
			pressStartY = my;
			pressStartX = mx;
			uiPressScrolled = true;
		}
	}

	private void finishUiPress(int mx, int my) {
		// A tap must not have scrolled and must end within the slop of where it began; only then
		// is it handled at the release point.
		boolean tap = !uiPressScrolled
			&& Math.abs(mx - pressStartX) < tapSlopPx()
			&& Math.abs(my - pressStartY) < tapSlopPx();
		boolean insideModal = inBox(x, y, width, height);
		clearGesture();
		gestureConsumedClick = true;
		swallowClick();
		if (tap) {
			handleMouseAt(mx, my);
		} else if (!insideModal) {
			suppressOutsideClose = true;
		}
	}

	private void swallowClick() {
		// Zeroes both of mc's click fields so the game behind the modal does not also act on the
		// input.
		mc.setMouseClick(0);
		mc.lastMouseButtonDown = 0;
	}

	private void handleMouse() {
		handleMouseAt(mc.getMouseX(), mc.getMouseY());
	}

	/**
	 * Hit tests run in a fixed order and the first match returns: outside area, Close, payout
	 * buttons, prize cells, inventory, timer buttons, auto-pay, footer, Start Event.
	 */
	private void handleMouseAt(int mx, int my) {
		if (!visible) return;

		if (!inBox(x, y, width, height, mx, my)) {
			// Outside clicks that end a gesture are swallowed. On Android a 24 px margin around
			// the modal swallows stray taps without closing; anything further out closes the
			// modal.
			if (suppressOutsideClose || gesturePhase == GESTURE_DRAGGING) {
				suppressOutsideClose = false;
				swallowClick();
				return;
			}
			int pad = Config.isAndroid() ? 24 : 0;
			if (!inBox(x - pad, y - pad, width + pad * 2, height + pad * 2, mx, my)) {
				swallowClick();
				close();
				return;
			}
			swallowClick();
			return;
		}

		swallowClick();
		suppressOutsideClose = false;

		if (inBox(closeBtnX, closeBtnY, closeBtnW, closeBtnH, mx, my)) {
			close();
			return;
		}

		if (!isFightArena() && !isWildernessRareEscape()) {
			int payoutW = payoutBtnW();
			int payoutH = payoutBtnH();
			int payoutGap = payoutBtnGap();
			for (int i = 0; i < PRIZE_COUNT; i++) {
				// Picking a payout count also selects that place and sends the new count; while
				// locked the tap is consumed without effect.
				int bx = x + 58 + i * (payoutW + payoutGap);
				if (inBox(bx, placesBtnY, payoutW, payoutH, mx, my)) {
					if (!registrationLocked) {
						paidPlaces = i + 1;
						selectPlace(paidPlaces);
						mc.sendCommandString(setupCommand("places " + paidPlaces));
					}
					return;
				}
			}
		}

		if (isFightArena()) {
			int[] faCell = fightArenaCellAt(mx, my);
			if (faCell != null) {
				selectPlace(faCell[0]);
				selectedCell = faCell[1];
				// With an item already selected, tapping a cell assigns it there; the equipped
				// flag is re-read from the inventory at tap time.
				if (selectedInvSlot >= 0 && !registrationLocked) {
					Item item = mc.getInventoryItem(selectedInvSlot);
					boolean equipped = item != null && item.getEquipped();
					assignSlot(selectedInvSlot, selectedInvId, selectedInvNoted, equipped, faCell[0], faCell[1]);
				}
				return;
			}
		} else {
			int tappedPrize = prizePlaceAtStrict(mx, my);
			if (tappedPrize >= 1) {
				selectPlace(tappedPrize);
				if (selectedInvSlot >= 0 && !registrationLocked) {
					Item item = mc.getInventoryItem(selectedInvSlot);
					boolean equipped = item != null && item.getEquipped();
					assignSlot(selectedInvSlot, selectedInvId, selectedInvNoted, equipped, tappedPrize);
				}
				return;
			}
		}

		// Tapping an inventory item selects it and records its id and noted flag for the later
		// slot check in assignSlot.
		int slot = invSlotAt(mx, my);
		if (slot >= 0) {
			Item item = mc.getInventoryItem(slot);
			if (item == null || item.getItemDef() == null) return;
			selectedInvSlot = slot;
			selectedInvId = item.getCatalogID();
			selectedInvNoted = item.getNoted();
			if (item.getEquipped()) {
				errorLine = "Unequip that item first (marked E), then assign.";
			} else {
				errorLine = "";
			}
			return;
		}

		// deltas[i] matches the button labels; index 4 resets to 10 minutes. Fight Arena sends
		// relative "startdelta" commands, the other kinds send the absolute "startmin" value.
		int[] deltas = { -1, -5, 1, 5, 0 };
		for (int i = 0; i < 5; i++) {
			if (inBox(startBtnX[i], startBtnY, startBtnW, startBtnH, mx, my)) {
				if (isFightArena() || !registrationLocked) {
					if (i == 4) {
						startMinutes = 10;
						liveRemainingSec = -1;
						mc.sendCommandString(setupCommand("startmin " + startMinutes));
					} else if (isFightArena()) {
						// With a live countdown, Fight Arena adjusts the shown seconds right away,
						// for example 125 s with -1 becomes 65 s, until the next server message
						// replaces it.
						if (liveRemainingSec >= 0) {
							liveRemainingSec = Math.max(0, liveRemainingSec + deltas[i] * 60);
						} else {
							startMinutes = clamp(startMinutes + deltas[i], 1, 60);
						}
						mc.sendCommandString(setupCommand("startdelta " + deltas[i]));
					} else {
						startMinutes = clamp(startMinutes + deltas[i], 1, 60);
						mc.sendCommandString(setupCommand("startmin " + startMinutes));
					}
				}
				return;
			}
		}

		// Auto-pay clicks are acted on here for Deathmatch owners only.
		if (isOwner && isDeathmatch()) {
			if (inBox(autoOnX, autoBtnY, autoBtnW, autoBtnH, mx, my)) {
				mc.sendCommandString(setupCommand("autopayout on"));
				return;
			}
			if (inBox(autoOffX, autoBtnY, autoBtnW, autoBtnH, mx, my)) {
				mc.sendCommandString(setupCommand("autopayout off"));
				return;
			}
		}

		if (isFightArena()) {
			if (hitFightArenaFooter(mx, my)) return;
		} else {
			// These offsets mirror drawFooter's layout; changing one without the other
			// desynchronizes what is drawn and what is clicked.
			int fbtnY = footerY + 6;
			int abtnW = Config.isAndroid() ? 72 : 56;
			int fx = x + 8;
			if (inBox(fx, fbtnY, abtnW, 20, mx, my)) {
				// Assign in the column layout targets the selected place; assignSlot itself
				// refuses when locked.
				if (selectedInvSlot >= 0) {
					Item item = mc.getInventoryItem(selectedInvSlot);
					boolean equipped = item != null && item.getEquipped();
					assignSlot(selectedInvSlot, selectedInvId, selectedInvNoted, equipped, selectedPlace);
				} else {
					errorLine = "Tap an inventory item, then Assign or a prize place.";
				}
				return;
			}
			fx += abtnW + 8;
			if (inBox(fx, fbtnY, 48, 20, mx, my)) {
				if (!registrationLocked) {
					mc.sendCommandString(setupCommand("clearprize " + selectedPlace));
				}
				return;
			}
			fx += 56;
			if (inBox(fx, fbtnY, 44, 20, mx, my)) {
				cycleAmountMode();
				return;
			}
			fx += 52;
			if (inBox(fx, fbtnY, 52, 20, mx, my)) {
				mc.sendCommandString(setupCommand("review"));
				return;
			}
			fx += 60;
			if (inBox(fx, fbtnY, 52, 20, mx, my)) {
				close();
				return;
			}
		}

		// The button's reason text follows the same checks as canStart: already started, no mode
		// chosen, otherwise prizes still missing.
		if (inBox(startEventBtnX, startEventBtnY, startEventBtnW, startEventBtnH, mx, my)) {
			boolean canStart = canStartEvent && !eventOfficiallyStarted && !registrationLocked;
			if (canStart) {
				mc.sendCommandString(setupCommand("startevent"));
			} else if (eventOfficiallyStarted) {
				errorLine = "Event already started.";
			} else if (pendingModeLabel.length() == 0) {
				errorLine = "Select an event mode first.";
			} else {
				errorLine = "Assign prizes before Start Event.";
			}
		}
	}

	private boolean assignSlot(int invSlot, int itemId, boolean noted, boolean equipped, int place) {
		// Column layouts pass no cell; the current selectedCell is used, and it only matters in
		// Fight Arena.
		return assignSlot(invSlot, itemId, noted, equipped, place, selectedCell);
	}

	private boolean assignSlot(int invSlot, int itemId, boolean noted, boolean equipped, int place, int cell) {
		// Validation order: lock and range checks, then Fight Arena cell resolution, then the
		// equipped flag, then a fresh inventory read. Returns true only when a command was sent.
		int maxPlace = isFightArena() ? FA_PLACES : PRIZE_COUNT;
		if (registrationLocked || invSlot < 0 || itemId < 0 || place < 1 || place > maxPlace) return false;
		if (isFightArena() && (cell < 0 || cell >= FA_CELLS)) cell = 0;
		if (isFightArena()) {
			// Cells fill in order: with only cell 0 filled, a request for cell 3 resolves to cell
			// 1 and the user is told it went into slot 2; a request for a filled cell replaces it
			// in place.
			int resolved = resolveContiguousAssignCell(place, cell);
			if (resolved < 0) {
				errorLine = "All " + FA_CELLS + " " + placeLabel(place)
					+ " slots are full — clear the last slot or replace a filled one.";
				return false;
			}
			if (resolved != cell) {
				errorLine = "Slots fill in order — placed in " + placeLabel(place)
					+ " slot " + (resolved + 1) + ".";
				cell = resolved;
			}
		}
		if (equipped) {
			errorLine = "Unequip that item first (marked E), then assign.";
			return false;
		}
		// The slot is re-read because the inventory may have shifted since selection; a different
		// item id or noted state drops the selection instead of sending the wrong item.
		Item item = mc.getInventoryItem(invSlot);
		if (item == null || item.getCatalogID() != itemId || item.getNoted() != noted) {
			errorLine = "That inventory slot changed. Select the item again.";
			selectedInvSlot = -1;
			return false;
		}
		if (item.getEquipped()) {
			errorLine = "Unequip that item first (marked E), then assign.";
			return false;
		}
		long amount = Math.max(1, item.getAmount());
		long qty = resolveAmount(amount);
		// Mode X always needs a quantity; in mode 1, noted items, stacks larger than one and
		// stackable items do too. skipNextAmountPrompt is a one-shot set by onCustomAmountEntered
		// so the replayed call goes through.
		boolean askQty = amountMode == 3 || (amountMode == 0 && needsQuantityPrompt(item));
		// The assignment is parked in the pending fields and the target selected, then the prompt
		// opens pre-filled with the stack size; false means nothing was sent yet.
		if (askQty && !skipNextAmountPrompt) {
			pendingAssignAfterAmount = true;
			pendingAssignSlot = invSlot;
			pendingAssignCatalogId = itemId;
			pendingAssignNoted = noted;
			pendingAssignEquipped = equipped;
			pendingAssignPlace = place;
			pendingAssignCell = cell;
			selectPlace(place);
			selectedCell = cell;
			clearGesture();
			promptPrizeQuantity(amount);
			return false;
		}
		skipNextAmountPrompt = false;
		// After a prompt, the entered amount is used, or the whole stack if none; items without a
		// prompt send the amount chosen by the Amt mode.
		if (askQty) {
			qty = customAmount > 0 ? customAmount : amount;
		}
		if (qty < 1) {
			errorLine = "Enter a positive prize amount (e.g. 1m or 500k).";
			return false;
		}
		// The quantity is capped at the stack: a 500 request on a stack of 300 sends 300.
		if (qty > amount) qty = amount;
		selectPlace(place);
		selectedCell = cell;
		if (place > paidPlaces) paidPlaces = place;
		errorLine = "";
		if (isFightArena()) {
			// Sends "fa setup invprize <place> <cell> <slot> <id> <0|1> <qty>"; only the leading
			// part goes through setupCommand and the rest is appended.
			mc.sendCommandString(setupCommand("invprize " + place + " " + cell + " ") + invSlot + " " + itemId + " " + (noted ? "1" : "0") + " " + qty);
			// Selection moves on to the next empty cell after this one. The local grid is not
			// updated until the server replies, so the cell just sent still counts as empty; a
			// full 1st place moves the selection to 2nd place.
			int next = nextEmptyBundleCell(place, cell);
			if (next >= 0) {
				selectedCell = next;
			} else if (place < FA_PLACES) {
				selectPlace(place + 1);
				selectedCell = nextEmptyBundleCell(place + 1, -1);
				if (selectedCell < 0) selectedCell = 0;
			}
		} else {
			mc.sendCommandString(setupCommand("invprize " + place + " ") + invSlot + " " + itemId + " " + (noted ? "1" : "0") + " " + qty);
			// Column layouts move the selection to the next empty place, wrapping around.
			int next = nextEmptyPrizePlace(place);
			if (next >= 1) selectPlace(next);
		}
		selectedInvSlot = -1;
		selectedInvId = -1;
		clearGesture();
		return true;
	}

	private int nextEmptyBundleCell(int place, int afterCell) {
		if (place < 1 || place > FA_PLACES) return -1;
		// An afterCell of -1 scans from cell 0; the result is -1 when no later cell is empty.
		int start = Math.max(0, afterCell + 1);
		for (int c = start; c < FA_CELLS; c++) {
			if (bundleIds[place - 1][c] < 0) return c;
		}
		return -1;
	}

	/** A filled cell is replaced in place; otherwise the first empty cell is used so cells fill in order. */
	private int resolveContiguousAssignCell(int place, int requestedCell) {
		if (place < 1 || place > FA_PLACES) return -1;
		// Requests outside 0–3 fall through to the first empty cell.
		if (requestedCell >= 0 && requestedCell < FA_CELLS && bundleIds[place - 1][requestedCell] >= 0) {
			return requestedCell;
		}
		return nextEmptyBundleCell(place, -1);
	}

	private int highestFilledBundleCell(int place) {
		// Returns the last filled cell index, or -1 for an empty or out-of-range place; Clear uses
		// it to remove from the end.
		if (place < 1 || place > FA_PLACES) return -1;
		int highest = -1;
		for (int c = 0; c < FA_CELLS; c++) {
			if (bundleIds[place - 1][c] >= 0) highest = c;
		}
		return highest;
	}

	private boolean needsQuantityPrompt(Item item) {
		// A single unnoted, non-stackable item needs no prompt; null items never do.
		if (item == null) return false;
		if (item.getNoted()) return true;
		if (item.getAmount() > 1) return true;
		ItemDef def = item.getItemDef();
		return def != null && def.isStackable();
	}

	private int nextEmptyPrizePlace(int afterPlace) {
		// Looks after the given place first, then from the start: with 1st and 2nd filled, after 2
		// gives 3; if every place is filled the same place is returned.
		for (int p = Math.max(1, afterPlace + 1); p <= PRIZE_COUNT; p++) {
			if (prizeIds[p - 1] < 0) return p;
		}
		for (int p = 1; p <= PRIZE_COUNT; p++) {
			if (prizeIds[p - 1] < 0) return p;
		}
		return afterPlace;
	}

	private boolean hitFightArenaFooter(int mx, int my) {
		// Returns true for any footer button hit, even a disabled one, so handleMouseAt stops
		// there.
		for (int i = 0; i < 6; i++) {
			int btnY = faFootY;
			if (stackedLayout && i == 5) {
				btnY += 18;
			}
			if (inBox(faFootX[i], btnY, faFootW[i], faFootH, mx, my)) {
				if (i == 0) {
					if (selectedInvSlot >= 0) {
						Item item = mc.getInventoryItem(selectedInvSlot);
						boolean equipped = item != null && item.getEquipped();
						assignSlot(selectedInvSlot, selectedInvId, selectedInvNoted, equipped, selectedPlace, selectedCell);
					} else {
						errorLine = "Tap an inventory item, then Assign or a prize place.";
					}
				} else if (i == 1) {
					if (!registrationLocked) {
						// Clearing works from the end of the row: with cells 0–2 filled and cell 0
						// selected, cell 2 is cleared instead and the user is told so, which keeps
						// the filled cells contiguous.
						int clearCell = selectedCell;
						if (isFightArena()) {
							int highest = highestFilledBundleCell(selectedPlace);
							if (highest < 0) {
								errorLine = "No " + placeLabel(selectedPlace) + " prize slots to clear.";
								return true;
							}
							if (clearCell != highest) {
								errorLine = "Clear " + placeLabel(selectedPlace) + " slots from the end — clearing slot "
									+ (highest + 1) + ".";
								clearCell = highest;
								selectedCell = highest;
							}
						}
						mc.sendCommandString(setupCommand("clearprize " + selectedPlace + " " + clearCell));
					}
				} else if (i == 2) {
					cycleAmountMode();
				} else if (i == 3) {
					mc.sendCommandString(setupCommand("review"));
				} else if (i == 4) {
					close();
				} else if (i == 5) {
					boolean canStart = canStartEvent && !eventOfficiallyStarted && !registrationLocked;
					if (canStart) {
						mc.sendCommandString(setupCommand("startevent"));
					} else if (eventOfficiallyStarted) {
						errorLine = "Event already started.";
					} else if (pendingModeLabel.length() == 0) {
						errorLine = "Select an event mode first.";
					} else {
						errorLine = "Assign prizes before Start Event.";
					}
				}
				return true;
			}
		}
		return false;
	}

	private int invSlotAt(int mx, int my) {
		// Example with invX 14, invY 82 and 24 px rows: a point at (120, 140) gives column 106 /
		// 49 = 2 and row 58 / 24 = 2, so slot 12; slots at or beyond the item count return -1.
		if (my < middleClipTop || my >= middleClipBottom) return -1;
		int cellH = isFightArena() ? 32 : slotH;
		if (mx < invX || my < invY || mx >= invX + SLOT_W * COLS || my >= invY + invH) return -1;
		int col = (mx - invX) / SLOT_W;
		int row = (my - invY) / cellH;
		if (col < 0 || col >= COLS || row < 0 || row >= ROWS) return -1;
		int slot = row * COLS + col;
		if (slot >= mc.getInventoryItemCount()) return -1;
		return slot;
	}

	private void selectPlace(int place) {
		// Bounded by PRIZE_COUNT in every mode, so in Fight Arena the callers keep the place
		// within FA_PLACES.
		if (place < 1 || place > PRIZE_COUNT) return;
		selectedPlace = place;
		placePickedByUser = true;
	}

	private int prizePlaceAtStrict(int mx, int my) {
		// Exact box test, also limited to the visible band; taps use this, drags go through the
		// padded version below.
		if (my < middleClipTop || my >= middleClipBottom) return -1;
		for (int i = 0; i < PRIZE_COUNT; i++) {
			int py = prizeY + i * (prizeBoxH + prizeGap);
			if (mx >= prizeX && my >= py && mx < prizeX + prizeW && my < py + prizeBoxH) {
				return i + 1;
			}
		}
		return -1;
	}

	/** Hold-drag release uses a small forgiving band, but never two prize boxes at once. */
	private int prizePlaceAtDrag(int mx, int my) {
		// Example with prizeY 83, 33 px boxes, 4 px gap and 12 px pad: box 1's band runs from 77
		// to 117 and box 2's from 117 to 154, each boundary halfway between neighbouring box
		// centres. A release at y 118, in the gap above box 2, still picks 2nd place. If two bands
		// matched, nothing would be chosen.
		int strict = prizePlaceAtStrict(mx, my);
		if (strict >= 1) return strict;
		int pad = Config.isAndroid() ? DRAG_DROP_PAD_ANDROID : DRAG_DROP_PAD_DESKTOP;
		if (mx < prizeX - pad || mx >= prizeX + prizeW + pad) return -1;
		int hit = -1;
		for (int i = 0; i < PRIZE_COUNT; i++) {
			int boxTop = prizeY + i * (prizeBoxH + prizeGap);
			int boxBot = boxTop + prizeBoxH;
			int innerTop = boxTop - pad / 2;
			int innerBot = boxBot + pad / 2;
			if (i > 0) {
				int prevCenter = prizeY + (i - 1) * (prizeBoxH + prizeGap) + prizeBoxH / 2;
				innerTop = (prevCenter + boxTop + prizeBoxH / 2) / 2;
			}
			if (i < PRIZE_COUNT - 1) {
				int nextCenter = prizeY + (i + 1) * (prizeBoxH + prizeGap) + prizeBoxH / 2;
				innerBot = (boxTop + prizeBoxH / 2 + nextCenter) / 2;
			}
			if (my >= innerTop && my < innerBot) {
				if (hit >= 1) return -1;
				hit = i + 1;
			}
		}
		return hit;
	}

	private int tapSlopPx() {
		return Config.isAndroid() ? TAP_SLOP_ANDROID : TAP_SLOP_DESKTOP;
	}

	private void clearGesture() {
		// Resets every drag field and the Android pointer flag; the selected inventory slot and
		// prize selection are left alone.
		gesturePhase = GESTURE_IDLE;
		pressStartMs = 0;
		dragInvSlot = -1;
		dragItemId = -1;
		dragNoted = false;
		dragEquipped = false;
		dragHoverPlace = -1;
		dragHoverCell = -1;
		uiPressScrolled = false;
		androidPointerActive = false;
	}

	private void clearGestureKeepSelection() {
		clearGesture();
	}

	private void clearPendingAssign() {
		// Also clears skipNextAmountPrompt, which is why onCustomAmountEntered sets that flag only
		// after calling this.
		pendingAssignAfterAmount = false;
		skipNextAmountPrompt = false;
		pendingAssignSlot = -1;
		pendingAssignCatalogId = -1;
		pendingAssignNoted = false;
		pendingAssignEquipped = false;
		pendingAssignPlace = 1;
		pendingAssignCell = 0;
	}

	private int[] fightArenaCellAt(int mx, int my) {
		// An exact hit wins. During a drag, each cell is padded by 6 px (14 on Android) and
		// accepted only if exactly one padded cell contains the pointer. With 6 px gaps, a point
		// between two neighbouring cells lies in both padded boxes and matches nothing, so the
		// padding helps at the grid's outer edges.
		if (my < middleClipTop || my >= middleClipBottom) {
			return null;
		}
		int slop = (gesturePhase == GESTURE_DRAGGING || gesturePhase == GESTURE_HOLD_ARMED)
			? (Config.isAndroid() ? 14 : 6) : 0;
		int soloPlace = -1;
		int soloCell = -1;
		int hits = 0;
		for (int place = 1; place <= FA_PLACES; place++) {
			int p = place - 1;
			for (int c = 0; c < FA_CELLS; c++) {
				int cx = faCellX[p][c];
				int cy = faCellY[p][c];
				int sz = faCellSize;
				if (mx >= cx && my >= cy && mx < cx + sz && my < cy + sz) {
					return new int[] { place, c };
				}
				if (slop > 0 && mx >= cx - slop && my >= cy - slop
					&& mx < cx + sz + slop && my < cy + sz + slop) {
					soloPlace = place;
					soloCell = c;
					hits++;
				}
			}
		}
		if (hits == 1 && soloPlace >= 1) {
			return new int[] { soloPlace, soloCell };
		}
		return null;
	}

	private boolean isWildernessRareEscape() {
		return "wre".equals(eventKind);
	}

	private boolean isDeathmatch() {
		return "dm".equals(eventKind);
	}

	private boolean isFightArena() {
		return "fa".equals(eventKind);
	}

	private int filledCells(int place) {
		if (place < 1 || place > FA_PLACES) return 0;
		int count = 0;
		for (int c = 0; c < FA_CELLS; c++) {
			if (bundleIds[place - 1][c] >= 0) count++;
		}
		return count;
	}

	/** Remaining time from the server's D line, else the configured start minutes. */
	private String formatLiveTimerLabel() {
		// Example: 125 s shows "2:05", 45 s shows "45s", and with no countdown the configured
		// minutes show as "10 min".
		if (liveRemainingSec >= 0) {
			int total = liveRemainingSec;
			int m = total / 60;
			int s = total % 60;
			if (m > 0) {
				return s < 10 ? (m + ":0" + s) : (m + ":" + s);
			}
			return s + "s";
		}
		return startMinutes + " min";
	}

	private String setupCommand(String args) {
		// Builds "<wre|dm|fa> setup <args>" from eventKind; a null argument leaves just the
		// prefix.
		String root = isWildernessRareEscape() ? "wre setup " : (isDeathmatch() ? "dm setup " : "fa setup ");
		return root + (args == null ? "" : args);
	}

	private void cycleAmountMode() {
		// Stepping into X clears any parked assignment and opens the prompt; confirming it then
		// only stores the amount.
		amountMode = (amountMode + 1) % 5;
		if (amountMode == 3) {
			clearPendingAssign();
			promptCustomAmount();
		}
	}

	/** Amt X for inventory assign / qty drop — pre-fills last or per-item max. */
	private void promptPrizeQuantity(long maxQty) {
		// The last amount is pre-filled if it fits this stack, else the stack size, else nothing:
		// 500 with a 300 stack fills "300". Stacks above one use the quantity labels, single items
		// the amount labels.
		String fill;
		if (customAmount > 0 && customAmount <= maxQty) {
			fill = Long.toString(customAmount);
		} else {
			fill = maxQty > 1 ? Long.toString(maxQty) : "";
		}
		errorLine = "Enter how many for this prize (1m, 500k, …) then OK.";
		String[] labels = maxQty > 1
			? InputXPrompt.fightArenaPrizeQtyX
			: InputXPrompt.fightArenaPrizeAmountX;
		mc.showItemModX(labels, InputXAction.FIGHT_ARENA_PRIZE_AMOUNT,
			true, fill);
	}

	private void promptCustomAmount() {
		promptPrizeQuantity(1);
	}

	private long resolveAmount(long invAmount) {
		// 1, 5 and 10 are capped at the stack, All returns the stack, and X returns -1 when no
		// positive amount is set.
		if (amountMode == 0) return 1;
		if (amountMode == 1) return Math.min(5, invAmount);
		if (amountMode == 2) return Math.min(10, invAmount);
		if (amountMode == 3) {
			if (customAmount < 1) return -1;
			return Math.min(customAmount, invAmount);
		}
		return invAmount;
	}

	private String amountModeLabel() {
		if (amountMode == 0) return "1";
		if (amountMode == 1) return "5";
		if (amountMode == 2) return "10";
		if (amountMode == 3) {
			if (customAmount < 1) return "X (type)";
			return "X (" + StringUtil.formatCompactAmount(customAmount) + ")";
		}
		return "All";
	}

	private static String placeLabel(int place) {
		// Places beyond 4 fall back to a plain "th" suffix.
		if (place == 1) return "1st";
		if (place == 2) return "2nd";
		if (place == 3) return "3rd";
		if (place == 4) return "4th";
		return place + "th";
	}

	private String fit(MudClientGraphics g, String text, int maxW) {
		if (text == null) text = "";
		if (g == null || maxW <= 0) return text;
		// Text that fits is returned unchanged; otherwise characters are dropped from the end
		// until the trimmed text plus "..." fits, down to just "...".
		if (g.stringWidth(0, text) <= maxW) return text;
		int end = text.length();
		while (end > 0 && g.stringWidth(0, text.substring(0, end).trim() + "...") > maxW) end--;
		if (end <= 0) return "...";
		return text.substring(0, end).trim() + "...";
	}

	private boolean inBox(int bx, int by, int bw, int bh) {
		return inBox(bx, by, bw, bh, mc.getMouseX(), mc.getMouseY());
	}

	private static boolean inBox(int bx, int by, int bw, int bh, int mx, int my) {
		// Half-open box: the right and bottom edges are outside, so adjacent boxes never both
		// claim a pixel.
		return mx >= bx && my >= by && mx < bx + bw && my < by + bh;
	}

	private static int clamp(int value, int min, int max) {
		return Math.max(min, Math.min(max, value));
	}

	private static int parseInt(String value, int fallback) {
		try {
			// Any exception, including a null value failing on trim, returns the fallback.
			return Integer.parseInt(value.trim());
		} catch (Exception e) {
			return fallback;
		}
	}

	private static long parseLong(String value, long fallback) {
		try {
			return Long.parseLong(value.trim());
		} catch (Exception e) {
			return fallback;
		}
	}

	/** Fight Arena modal layout for a given game size. */
	public static final class FaBundleGeometry {
		/**
		 * Immutable snapshot of one Fight Arena layout in screen coordinates; applyFaGeometry
		 * copies it into the interface's fields every frame.
		 */
		public final int modalX;
		public final int modalY;
		public final int modalW;
		public final int modalH;
		public final boolean narrow;
		public final boolean compactDesktop;
		public final boolean wrap2x2;
		public final int cellSize;

		public final int invX;
		public final int invY;
		public final int invW;
		public final int invH;
		public final int prizeX;
		public final int prizeY;
		public final int prizeW;
		public final int panelH;
		public final int contentScrollY;
		public final int contentMaxScroll;
		public final int middleClipTop;
		public final int middleClipBottom;

		public final int ctrlY;
		public final int footerY;

		public final int helpX;
		public final int helpBaselineY;
		public final int helpMaxW;

		public final int closeX;
		public final int closeY;
		public final int closeW;
		public final int closeH;

		public final int[] timerBtnX = new int[5];
		public final int timerBtnY;
		public final int timerBtnW;
		public final int timerBtnH;

		public final int[] footX = new int[6];
		public final int[] footW = new int[6];
		public final int footY;
		public final int footH;
		public final int modeLabelX;
		public final int modeLabelMaxW;

		public final int[] placePanelX = new int[FA_PLACES];
		public final int[] placePanelY = new int[FA_PLACES];
		public final int[] placePanelW = new int[FA_PLACES];
		public final int[] placePanelH = new int[FA_PLACES];
		public final int[][] cellX = new int[FA_PLACES][FA_CELLS];
		public final int[][] cellY = new int[FA_PLACES][FA_CELLS];

		/**
		 * Array arguments are copied element by element, so the builder's local arrays are not
		 * shared; each must hold at least the counts copied.
		 */
		private FaBundleGeometry(
			int modalX, int modalY, int modalW, int modalH,
			boolean compactDesktop, boolean narrow, boolean wrap2x2, int cellSize,
			int invX, int invY, int invW, int invH,
			int prizeX, int prizeY, int prizeW, int panelH,
			int contentScrollY, int contentMaxScroll,
			int middleClipTop, int middleClipBottom,
			int ctrlY, int footerY,
			int helpX, int helpBaselineY, int helpMaxW,
			int closeX, int closeY, int closeW, int closeH,
			int[] timerBtnX, int timerBtnY, int timerBtnW, int timerBtnH,
			int[] footX, int[] footW, int footY, int footH, int modeLabelX, int modeLabelMaxW,
			int[] placePanelX, int[] placePanelY, int[] placePanelW, int[] placePanelH,
			int[][] cellX, int[][] cellY) {
			this.modalX = modalX;
			this.modalY = modalY;
			this.modalW = modalW;
			this.modalH = modalH;
			this.compactDesktop = compactDesktop;
			this.narrow = narrow;
			this.wrap2x2 = wrap2x2;
			this.cellSize = cellSize;
			this.invX = invX;
			this.invY = invY;
			this.invW = invW;
			this.invH = invH;
			this.prizeX = prizeX;
			this.prizeY = prizeY;
			this.prizeW = prizeW;
			this.panelH = panelH;
			this.contentScrollY = contentScrollY;
			this.contentMaxScroll = contentMaxScroll;
			this.middleClipTop = middleClipTop;
			this.middleClipBottom = middleClipBottom;
			this.ctrlY = ctrlY;
			this.footerY = footerY;
			this.helpX = helpX;
			this.helpBaselineY = helpBaselineY;
			this.helpMaxW = helpMaxW;
			this.closeX = closeX;
			this.closeY = closeY;
			this.closeW = closeW;
			this.closeH = closeH;
			System.arraycopy(timerBtnX, 0, this.timerBtnX, 0, 5);
			this.timerBtnY = timerBtnY;
			this.timerBtnW = timerBtnW;
			this.timerBtnH = timerBtnH;
			System.arraycopy(footX, 0, this.footX, 0, 6);
			System.arraycopy(footW, 0, this.footW, 0, 6);
			this.footY = footY;
			this.footH = footH;
			this.modeLabelX = modeLabelX;
			this.modeLabelMaxW = modeLabelMaxW;
			System.arraycopy(placePanelX, 0, this.placePanelX, 0, FA_PLACES);
			System.arraycopy(placePanelY, 0, this.placePanelY, 0, FA_PLACES);
			System.arraycopy(placePanelW, 0, this.placePanelW, 0, FA_PLACES);
			System.arraycopy(placePanelH, 0, this.placePanelH, 0, FA_PLACES);
			for (int p = 0; p < FA_PLACES; p++) {
				System.arraycopy(cellX[p], 0, this.cellX[p], 0, FA_CELLS);
				System.arraycopy(cellY[p], 0, this.cellY[p], 0, FA_CELLS);
			}
		}

		public static FaBundleGeometry forGameSize(
			int gameW, int gameH, int chromeH, int sideMargin, int topOffset) {
			// Example with a 512×346 game, 58 px chrome, 6 px margin and 2 px offset: maxW 500,
			// cell min(48, (500 - 299) / 4 = 50) = 48, so the compact layout is used. Below a 443
			// px modal width the cell would drop under 36 px and the narrow layout is built
			// instead.
			int maxW = Math.max(300, gameW - sideMargin * 2);
			int maxH = Math.max(240, gameH - chromeH - topOffset);
			int modalW2 = Math.min(FA_COMPACT_W, maxW);
			int compactCell = Math.min(FA_CELL_PREF, (modalW2 - 299) / FA_CELLS);
			if (compactCell >= FA_CELL_SIDE_MIN) {
				return buildCompact(gameW, gameH, chromeH, sideMargin, topOffset, modalW2, Math.min(FA_CELL_PREF, compactCell));
			}
			return buildNarrow(gameW, gameH, chromeH, sideMargin, topOffset, maxW, maxH);
		}

		public static FaBundleGeometry buildCompact(
			int gameW, int gameH, int chromeH, int sideMargin, int topOffset,
			int maxW, int cellSize) {
			// Height is fixed at 276 and the modal sits 2–6 px below the offset when it fits. With
			// 288 px available, modalY = max(2, min(6, 12)) = 6 and its bottom at 282 fits.
			int modalW = Math.min(FA_COMPACT_W, maxW);
			int modalX = Math.max(sideMargin, (gameW - modalW) / 2);
			int maxH = gameH - chromeH;
			int modalH = FA_COMPACT_H;
			int modalY = Math.max(topOffset, Math.min(topOffset + 4, maxH - modalH));
			if (modalY + modalH > maxH) {
				modalY = Math.max(topOffset, maxH - modalH);
			}

			int invX = modalX + FA_INV_X;
			int invY = modalY + FA_INV_Y;
			int prizeX = modalX + FA_PRIZE_X;
			int prizeW = modalW - FA_PRIZE_X - FA_PANEL_INSET;
			int panelW = Math.min(FA_PRIZE_PANEL_W, prizeW);
			int panelGap = 12;
			// Each place panel is one row of four cells, 20 + 48 + 8 = 76 px tall, with 2nd place
			// 88 px below 1st; cell c starts at the panel x + 8 + c × 54.
			int panelH = FA_CELL_TOP_INSET + cellSize + FA_PANEL_BOTTOM_PAD;
			int[] ppX = new int[FA_PLACES];
			int[] ppY = new int[FA_PLACES];
			int[] ppW = new int[FA_PLACES];
			int[] ppH = new int[FA_PLACES];
			int[][] cx = new int[FA_PLACES][FA_CELLS];
			int[][] cy = new int[FA_PLACES][FA_CELLS];
			int cellGap = FA_CELL_GAP;
			int cellPad = FA_PANEL_INSET;
			for (int p = 0; p < FA_PLACES; p++) {
				ppX[p] = prizeX;
				ppY[p] = invY + p * (panelH + panelGap);
				ppW[p] = panelW;
				ppH[p] = panelH;
				int firstCellY = ppY[p] + FA_CELL_TOP_INSET;
				int firstCellX = ppX[p] + cellPad;
				for (int c = 0; c < FA_CELLS; c++) {
					cx[p][c] = firstCellX + c * (cellSize + cellGap);
					cy[p][c] = firstCellY;
				}
			}

			// Controls, timer buttons, footer and label positions are fixed offsets from the modal
			// corner, matching the fixed 276 px height.
			int ctrlY = modalY + 234;
			int footerY = modalY + 253;
			int[] timerX = new int[5];
			int tx = modalX + 110;
			for (int i = 0; i < 5; i++) {
				timerX[i] = tx + i * 35;
			}

			int[] footX = { invX, modalX + 70, modalX + 124, modalX + 174, modalX + 232, modalX + 396 };
			int[] footW = { 56, 48, 44, 52, 52, 96 };
			int modeLabelX = modalX + 292;
			int modeLabelMaxW = 96;

			// The prize area starts level with the inventory, the clip band runs from the
			// inventory top to the control bar, and nothing scrolls.
			return new FaBundleGeometry(
				modalX, modalY, modalW, modalH, true, false, false, cellSize,
				invX, invY, FA_INV_W, FA_INV_H, prizeX, invY, prizeW, panelH * FA_PLACES + panelGap,
				0, 0, invY, ctrlY, ctrlY, footerY,
				prizeX, modalY + 33, Math.max(40, panelW), modalX + 434, modalY + 3,
				58, 14, timerX, modalY + 235, 30, 16,
				footX, footW, modalY + 255, 18, modeLabelX, modeLabelMaxW,
				ppX, ppY, ppW, ppH, cx, cy);
		}

		public static FaBundleGeometry buildNarrow(
			int gameW, int gameH, int chromeH, int sideMargin, int topOffset,
			int maxW, int maxH) {
			// Both place panels sit side by side below the inventory. With a 348 px modal each is
			// max(162, 162) = 162 px wide and 20 + 72 + 6 + 8 = 106 px tall, and the 78 px 2×2
			// grid is inset max(8, 42) = 42 px.
			int modalW = Math.min(FA_NARROW_W, maxW);
			int modalH = Math.min(FA_NARROW_H, maxH);
			int modalX = Math.max(sideMargin, (gameW - modalW) / 2);
			int avail = gameH - chromeH;
			int modalY = Math.max(topOffset, Math.min(topOffset + 4, avail - modalH));
			if (modalY + modalH > avail) {
				modalY = Math.max(topOffset, avail - modalH);
			}

			int inner = modalX + FA_INV_X;
			int invY = modalY + FA_INV_Y;
			int invW = FA_INV_W;
			int invH = FA_INV_H;

			int gap = 8;
			int panelW = Math.max(162, (modalW - 24) / 2);
			int prizeY = modalY + 240;
			int prizeW = modalW - FA_INV_X * 2;

			int[] ppX = new int[FA_PLACES];
			int[] ppY = new int[FA_PLACES];
			int[] ppW = new int[FA_PLACES];
			int[] ppH = new int[FA_PLACES];
			int[][] cx = new int[FA_PLACES][FA_CELLS];
			int[][] cy = new int[FA_PLACES][FA_CELLS];
			int panelH = FA_CELL_TOP_INSET + FA_NARROW_CELL * 2 + FA_CELL_GAP + FA_PANEL_BOTTOM_PAD;
			ppX[0] = inner;
			ppX[1] = inner + panelW + gap;
			for (int p = 0; p < FA_PLACES; p++) {
				ppY[p] = prizeY;
				ppW[p] = panelW;
				ppH[p] = panelH;
				int gridW = 2 * FA_NARROW_CELL + FA_CELL_GAP;
				int firstCellX = ppX[p] + Math.max(8, (ppW[p] - gridW) / 2);
				int firstCellY = ppY[p] + FA_CELL_TOP_INSET;
				for (int c = 0; c < FA_CELLS; c++) {
					int col = c % 2;
					int row = c / 2;
					cx[p][c] = firstCellX + col * (FA_NARROW_CELL + FA_CELL_GAP);
					cy[p][c] = firstCellY + row * (FA_NARROW_CELL + FA_CELL_GAP);
				}
			}

			// Controls are anchored to the modal bottom. Scroll range is whatever of the prize
			// panels extends past the band: a 300 px modal gives a 205 px band and 101 px of
			// range.
			int modalBottom = modalY + modalH;
			int ctrlY = modalBottom - 55;
			int scrollHeight = Math.max(40, ctrlY - invY);
			int contentMaxScroll = Math.max(0, (prizeY + panelH) - invY - scrollHeight);

			int[] timerX = { modalX + 110, modalX + 145, modalX + 180, modalX + 215, modalX + 250 };
			int[] footX = { inner, modalX + 70, modalX + 124, modalX + 174, modalX + 232, modalX + 240 };
			int[] footW = { 56, 48, 44, 52, 52, 100 };

			return new FaBundleGeometry(
				modalX, modalY, modalW, modalH, false, true, true, FA_NARROW_CELL,
				inner, invY, invW, invH, inner, prizeY, prizeW, panelH,
				0, contentMaxScroll, invY, ctrlY,
				ctrlY, modalBottom - 36, inner, modalY + 33,
				modalW - 80, modalX + modalW - 64, modalY + 3, 58, 14,
				timerX, modalBottom - 54, 28, 16, footX, footW, modalBottom - 35, 16, inner, Math.max(40, modalW - 120),
				ppX, ppY, ppW, ppH, cx, cy);
		}

		/** Hit test for the prize cells; returns {place, cell} or null. */
		public int[] hit(int mx, int my) {
			// Plain cell test on the stored geometry, with no drag padding and no check against
			// the clip band.
			for (int p = 0; p < FA_PLACES; p++) {
				for (int c = 0; c < FA_CELLS; c++) {
					int cx = cellX[p][c];
					int cy = cellY[p][c];
					if (mx >= cx && my >= cy && mx < cx + cellSize && my < cy + cellSize) {
						return new int[] { p + 1, c };
					}
				}
			}
			return null;
		}
	}

}
