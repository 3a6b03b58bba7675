/*
 * Shows a panel where a host picks up to four prize items from the inventory, sends each choice to
 * the server as a "boxing setup ..." command and mirrors the state the server sends back.
 * applyServerMessage parses the marker-prefixed, tab-separated lines into fields and makes the
 * panel visible. Each frame, draw lays out the geometry, paints it and runs updateDrag, which
 * turns press and release edges into drags or into handleMouse taps. Drops, prize taps and the
 * Assign button all end in assignSlot, which checks the live inventory slot and picks a quantity
 * from the amount mode. In custom mode assignSlot parks the request in the pendingAssign fields
 * and opens the InputX prompt; onCustomAmountEntered replays it with skipNextAmountPrompt set, and
 * drawUnderModal keeps the panel painted meanwhile.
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
 * Setup UI for the boxing event prize selection.
 *
 * Layout:
 *   top: host + payout selector
 *   middle: inventory (5x6) + prize column (4 boxes)
 *   bottom: controls (start timer, auto-pay) and footer (assign, clear, amount, refresh, close)
 *
 * Server sends a line-based, tab-separated state message (marker below). Client→server uses
 * mc.sendCommandString("boxing setup ...") commands.
 *
 * Drag-and-drop: drag inventory item onto 1st–4th prize boxes (touch-friendly).
 * Prize amounts: 1 / 5 / 10 / Amt→X (custom via showItemModX) / All.
 */
public final class BoxingSetupInterface {

	/** Prefix identifying a boxing setup state message. */
	public static final String MARKER = "@@boxingsetup:v1@@";

	/**
	 * Colours are 0xRRGGBB ints; the two *_ALPHA values are passed as the alpha argument of
	 * drawBoxAlpha together with their colour.
	 */
	private static final int PANEL = 0x111820;
	private static final int PANEL_ALPHA = 220;
	private static final int HEADER = 0x1C2531;
	private static final int HEADER_ALPHA = 230;
	private static final int BLUE = 0x5876B8;
	private static final int GOLD = 0xF2C14E;
	private static final int GREEN = 0x3D8B5A;
	private static final int MUTED = 0xB9C0CC;

	/**
	 * Number of prize places; the three prize arrays and prizePlaceAt are sized by it, while the
	 * 1..4 range checks elsewhere are written out as literals.
	 */
	private static final int PRIZE_COUNT = 4;
	/**
	 * Distance in pixels the pointer must travel on either axis from the press point before a held
	 * press counts as a drag rather than a tap.
	 */
	private static final int DRAG_MOVE_PX = 6;

	private final mudclient mc;
	private boolean visible;
	private boolean suggestFour;

	/**
	 * Panel bounds are recomputed by layoutZones on every drawStatic, so the 560x420 start values
	 * only matter before the first draw.
	 */
	private int x;
	private int y;
	private int width = 560;
	private int height = 420;

	/**
	 * Paid places, 1..4; set from the H line, by the payout buttons, and raised by assignSlot when
	 * a prize is placed beyond it.
	 */
	private int paidPlaces = 1;
	private String placesLabel = "winner only (1st)";
	private String formatLine = "";
	private String reviewLine = "";
	private String errorLine = "";
	private String hostName = "";
	private int eligiblePlayers;
	/**
	 * Start timer in minutes, kept in 1..60 both when parsed from the T line and when changed by
	 * the timer buttons.
	 */
	private int startMinutes = 10;
	private boolean registrationLocked;
	private boolean serverRewardAutoPayout;
	private boolean isOwner;

	// Combat rules (server-synced)
	private boolean prayerAllowed;
	private boolean magicAllowed;
	private boolean combatRulesLocked;
	private String combatRulesLine = "Prayer/magic: mode defaults";

	/**
	 * Per-place prize mirrors indexed by place minus one; id -1 with name "(none)" means empty,
	 * and drawPrizeColumn treats id >= 0 as set.
	 */
	private final String[] prizeNames = new String[] { "(none)", "(none)", "(none)", "(none)" };
	private final long[] prizeAmts = new long[PRIZE_COUNT];
	private final int[] prizeIds = new int[] { -1, -1, -1, -1 };

	/** 1-based selected prize place (1st … 4th). */
	private int selectedPlace = 1;
	/** True after the user taps a place; suppresses server default from auto-jumping. */
	private boolean placePickedByUser;

	/**
	 * Tap selection, kept with the catalog id and noted flag seen at selection time so assignSlot
	 * can detect that the slot changed underneath it; -1 means nothing selected.
	 */
	private int selectedInvSlot = -1;
	private int selectedInvId = -1;
	private boolean selectedInvNoted;

	// Amount preset: 0=1,1=5,2=10,3=X(custom),4=All
	private int amountMode;
	/**
	 * Last amount typed at the Amt X prompt; it stays 0 until a positive amount is entered, and
	 * resolveAmount treats anything below 1 as missing.
	 */
	private long customAmount;
	private static final int COLS = 5;
	private static final int ROWS = 6;
	private static final int SLOT_W = 49;
	private static final int SLOT_H_PREF = 32;
	/**
	 * Actual inventory row height; layoutZones shrinks it from the 32 px preference down to 22
	 * when the panel is short.
	 */
	private int slotH = SLOT_H_PREF;
	private static final int PRIZE_COL_W = 132;
	private static final int TOP_INFO_H = 56;
	private static final int HEADER_H = 24;
	private static final int CTRL_H = 26;
	private static final int FOOTER_H = 32;

	/**
	 * Derived positions written by layoutZones and drawStatic, then read back by handleMouse,
	 * invSlotAt and prizePlaceAt, so hit tests use whatever the most recent draw computed.
	 */
	private int placesBtnY;
	private int invX;
	private int invY;
	private int invH;
	private int prizeX;
	private int prizeY;
	private int prizeW;
	private int prizeBoxH = 40;
	private int prizeGap = 2;
	private int ctrlY;
	private int footerY;
	private int closeBtnX;
	private int closeBtnY;
	private int closeBtnW = 54;
	private int closeBtnH = 18;
	private int autoOnX;
	private int autoOffX;
	private int autoBtnY;
	private int autoBtnW = 44;
	private int autoBtnH = 16;
	/**
	 * X positions of the five timer buttons, in order -1, -5, +1, +5 and reset to 10.
	 */
	private final int[] startBtnX = new int[5];
	private int startBtnY;
	private int startBtnW = 28;
	private int startBtnH = 16;

	// Drag state
	private int dragInvSlot = -1;
	/**
	 * Snapshot of the dragged item taken at press time; the drop and applyServerMessage compare it
	 * with the live slot.
	 */
	private int dragItemId = -1;
	private boolean dragNoted;
	private boolean dragEquipped;
	private boolean dragActive;
	private boolean dragMoved;
	private boolean dragConsumedClick;
	private int dragStartX;
	private int dragStartY;
	/**
	 * Button state from the previous frame; comparing it with the current state yields the press
	 * and release edges in updateDrag.
	 */
	private int prevMouseDown;
	// Touchscreen: frames to swallow the GUI-open tap (avoids instant-close)
	private int openClickGuard;

	/**
	 * An assignment waiting on the custom amount prompt: assignSlot fills it in mode 3,
	 * onCustomAmountEntered replays it, and cancel or close clears it.
	 */
	private boolean pendingAssignAfterAmount;
	private boolean pendingAssignEquipped;
	private int pendingAssignSlot = -1;
	private int pendingAssignCatalogId = -1;
	private boolean pendingAssignNoted;
	private int pendingAssignPlace = 1;
	/**
	 * Lets the replayed assignment pass the mode 3 check without reopening the prompt; assignSlot
	 * resets it once past that check.
	 */
	private boolean skipNextAmountPrompt;
	public BoxingSetupInterface(mudclient mc) {
		this.mc = mc;
	}

	public boolean isVisible() {
		return visible;
	}

	/**
	 * Also resets placePickedByUser, so the next server message may choose the selected place
	 * again.
	 */
	public void close() {
		visible = false;
		selectedInvSlot = -1;
		placePickedByUser = false;
		clearPendingAssign();
		clearDrag();
	}

	/**
	 * Re-draws setup UI behind an open InputX modal (boxing prize amount),
	 * with the pending click suppressed while drawing.
	 */
	public void drawUnderModal() {
		if (!visible || mc == null) {
			return;
		}
		// The click is held back only while painting and restored in finally, so it stays
		// available afterwards even if drawing throws.
		int savedClick = mc.getMouseClick();
		try {
			mc.setMouseClick(0);
			// Tracking the button here keeps updateDrag from seeing a stale press edge when it
			// runs again after the prompt closes.
			prevMouseDown = mc.getMouseButtonDown();
			drawStatic();
		} finally {
			mc.setMouseClick(savedClick);
		}
	}

	/**
	 * Callback from the amount prompt. A value below 1 is rejected and drops any pending
	 * assignment; otherwise the amount switches the mode to X and any waiting assignment is copied
	 * to locals, cleared, then replayed once.
	 */
	public void onCustomAmountEntered(long amount) {
		if (amount < 1) {
			errorLine = "Enter a positive amount (e.g. 1m or 500k).";
			clearPendingAssign();
			return;
		}
		customAmount = amount;
		amountMode = 3;
		errorLine = "";
		if (pendingAssignAfterAmount) {
			int slot = pendingAssignSlot;
			int catalogId = pendingAssignCatalogId;
			boolean noted = pendingAssignNoted;
			boolean equipped = pendingAssignEquipped;
			int place = pendingAssignPlace;
			clearPendingAssign();
			// Must be set after clearPendingAssign, which resets it, or the replay would reopen
			// the prompt.
			skipNextAmountPrompt = true;
			assignSlot(slot, catalogId, noted, equipped, place);
		}
	}

	/**
	 * Only an empty custom amount produces the hint; with an earlier positive amount, mode X keeps
	 * using that amount.
	 */
	public void onCustomAmountCancelled() {
		clearPendingAssign();
		if (amountMode == 3 && customAmount < 1) {
			errorLine = "Amt X cancelled — tap Amt again or pick 1/5/10/All.";
		}
	}

	/**
	 * Ignores null and anything not starting with MARKER after separators are normalised. Prizes,
	 * host, player count, suggestion and lock are reset first, so a missing line leaves them at
	 * defaults; places, format, review, combat rules, auto-pay, owner, timer and error keep their
	 * previous values when their line is missing.
	 */
	public void applyServerMessage(String message) {
		if (message == null) {
			return;
		}
		// Accept \r\n, \r and % as line separators.
		String normalized = message.replace("\r\n", "\n").replace('\r', '\n').replace('%', '\n');
		if (!normalized.startsWith(MARKER)) {
			return;
		}
		for (int i = 0; i < PRIZE_COUNT; i++) {
			prizeNames[i] = "(none)";
			prizeAmts[i] = 0;
			prizeIds[i] = -1;
		}
		hostName = "";
		suggestFour = false;
		eligiblePlayers = 0;
		registrationLocked = false;

		String[] lines = normalized.split("\n");
		int serverPlace = -1;
		// Starts at index 1 to skip the marker line; each later line is chosen by its one-letter
		// prefix plus tab, and unknown prefixes are ignored.
		for (int i = 1; i < lines.length; i++) {
			String line = lines[i];
			if (line.startsWith("H\t")) {
				// Limit -1 keeps trailing empty fields so field counts stay stable; a non-numeric
				// places field falls back to 4 before the clamp, e.g. "H\ta\tb\t7\tx" gives 4 and
				// "H\ta\tb\t0\tx" gives 1.
				String[] head = line.split("\t", -1);
				if (head.length >= 5) {
					paidPlaces = clamp(parseInt(head[3], 4), 1, 4);
					placesLabel = head[4];
				}
			} else if (line.startsWith("K\t")) {
				// A lone "-" means no host, which the panel shows as "Host: (you)".
				hostName = line.length() > 2 ? line.substring(2) : "";
				if ("-".equals(hostName)) {
					hostName = "";
				}
			} else if (line.startsWith("F\t")) {
				formatLine = line.length() > 2 ? line.substring(2) : "";
			} else if (line.startsWith("E\t")) {
				String[] e = line.split("\t", -1);
				if (e.length >= 3) {
					eligiblePlayers = Math.max(0, parseInt(e[1], 0));
					suggestFour = "1".equals(e[2]);
				}
			} else if (line.startsWith("Z\t")) {
				String[] z = line.split("\t", -1);
				// Needs six fields: place, id or "-", a third field not read here, amount and
				// name. For example "Z\t2\t10\tx\t500\tCoins" fills index 1 with id 10, amount 500
				// and that name; places outside 1..4 are skipped.
				if (z.length >= 6) {
					int place = parseInt(z[1], 0);
					if (place >= 1 && place <= 4) {
						if ("-".equals(z[2])) {
							prizeNames[place - 1] = "(none)";
							prizeAmts[place - 1] = 0;
							prizeIds[place - 1] = -1;
						} else {
							prizeIds[place - 1] = parseInt(z[2], -1);
							prizeAmts[place - 1] = parseLong(z[4], 0);
							prizeNames[place - 1] = z[5];
						}
					}
				}
			} else if (line.startsWith("R\t")) {
				reviewLine = line.length() > 2 ? line.substring(2) : "";
			} else if (line.startsWith("C\t")) {
				String[] c = line.split("\t", -1);
				// Flags count as true only when exactly "1"; a "-" label falls back to the default
				// combat line.
				if (c.length >= 5) {
					prayerAllowed = "1".equals(c[1]);
					magicAllowed = "1".equals(c[2]);
					combatRulesLocked = "1".equals(c[3]);
					combatRulesLine = "-".equals(c[4]) ? "Prayer/magic: mode defaults" : c[4];
				}
			} else if (line.startsWith("A\t")) {
				String v = line.length() > 2 ? line.substring(2).trim() : "0";
				serverRewardAutoPayout = "1".equals(v);
			} else if (line.startsWith("O\t")) {
				String v = line.length() > 2 ? line.substring(2).trim() : "0";
				isOwner = "1".equals(v);
			} else if (line.startsWith("T\t")) {
				// A missing or bad value gives 10, and the result is clamped, e.g. "T\t90" becomes
				// 60.
				startMinutes = clamp(parseInt(line.length() > 2 ? line.substring(2).trim() : "10", 10), 1, 60);
			} else if (line.startsWith("L\t")) {
				String v = line.length() > 2 ? line.substring(2).trim() : "0";
				registrationLocked = "1".equals(v);
			} else if (line.startsWith("N\t")) {
				// Only remembered here; it is applied after the loop so the user-pick rule is
				// checked once.
				serverPlace = parseInt(line.length() > 2 ? line.substring(2).trim() : "1", 1);
			} else if (line.startsWith("M\t")) {
				errorLine = line.length() > 2 ? line.substring(2) : "";
				if ("-".equals(errorLine)) {
					errorLine = "";
				}
			}
		}
		// Server default place must not override a place the user picked.
		if (serverPlace >= 1 && serverPlace <= 4 && !placePickedByUser) {
			selectedPlace = serverPlace;
		} else if (selectedPlace < 1 || selectedPlace > 4) {
			// Keeps selectedPlace in 1..4 whatever the server sent.
			selectedPlace = 1;
		}
		// Set only on the hidden-to-visible transition, so refreshes while the panel is open do
		// not swallow clicks.
		if (!visible) {
			// Guard for touch: the same tap that opened the GUI must not close it.
			openClickGuard = 3;
		}
		// A refresh can reorder the inventory mid-drag; if the slot no longer holds the same item
		// and noted state, the drag is dropped rather than assigning another item.
		if (dragActive) {
			Item stillThere = mc.getInventoryItem(dragInvSlot);
			if (stillThere == null || stillThere.getCatalogID() != dragItemId
				|| stillThere.getNoted() != dragNoted) {
				clearDrag();
			}
		}
		// Receiving a valid message is what opens the panel.
		visible = true;
	}

	public void draw() {
		if (!visible || mc == null) {
			return;
		}
		// While an InputX prompt is active the panel is only repainted and updateDrag is skipped,
		// so taps go to the prompt.
		if (mc.inputX_Action != InputXAction.ACT_0) {
			drawUnderModal();
			return;
		}
		drawStatic();
		updateDrag();
		// Drawn after the panel so it sits on top; shown once moved past DRAG_MOVE_PX or while the
		// button is still held.
		if (dragActive && (dragMoved || mc.getMouseButtonDown() != 0)) {
			drawDragGhost(mc.getSurface());
		}
	}

	/**
	 * Recomputes the layout before painting, so every position read later by the input code comes
	 * from this call; the close button is sized and placed here rather than in layoutZones.
	 */
	private void drawStatic() {
		MudClientGraphics g = mc.getSurface();
		layoutZones();

		g.drawBoxAlpha(x, y, width, height, PANEL, PANEL_ALPHA);
		g.drawBoxBorder(x, width, y, height, BLUE);

		// Header
		g.drawBoxAlpha(x, y, width, HEADER_H, HEADER, HEADER_ALPHA);
		g.drawString("Boxing Prize Selector", x + 10, y + 16, GOLD, 1);
		closeBtnW = 56;
		closeBtnH = 16;
		closeBtnX = x + width - closeBtnW - 6;
		closeBtnY = y + 4;
		drawBtn(g, closeBtnX, closeBtnY, closeBtnW, closeBtnH, "Close", true);

		// Host + payout row
		int infoY = y + HEADER_H + 13;
		String hostLine = (hostName.length() == 0 ? "Host: (you)" : ("Host: " + hostName))
			+ "  Players: " + eligiblePlayers + (registrationLocked ? "  [LOCKED]" : "");
		g.drawString(fit(g, hostLine, width - 24), x + 10, infoY, 0xE0D8C0, 0);

		int placesY = placesBtnY;
		// Android payout buttons are 28 px tall instead of 22, so the label baseline moves down
		// with them.
		g.drawString("Places:", x + 10, placesY + (Config.isAndroid() ? 20 : 16), MUTED, 0);
		drawPayoutButtons(g, x + 58, placesY);
		if (width >= 560) {
			g.drawString(fit(g, "Drop on 1st–4th or tap item then prize / Assign",
				width - 280), x + 270, placesY + 16, GOLD, 0);
		}

		// Inventory column (5x6)
		drawInventoryGrid(g);
		// Prize column
		drawPrizeColumn(g);

		drawControls(g);
		drawFooter(g);
	}

	public boolean keyDown(int keyCode) {
		if (!visible) {
			return false;
		}
		if (keyCode == 27) {
			close();
			return true;
		}
		return false;
	}

	// --- geometry ---

	private void layoutZones() {
		// Floors the game size at 320x240 and reserves 78 px on Android or 58 elsewhere. Height is
		// avail-2 when avail is at least 332, else min(avail, 330). For example gh 502 on desktop
		// gives maxGh 444, avail 442, height 440 and y 4; gw 512 gives width 500 and x 6.
		int gw = Math.max(320, mc.getGameWidth());
		int gh = Math.max(240, mc.getGameHeight());
		// Touch: chat + action rows sit at bottom of GUI; keep panel above them
		int reserve = Config.isAndroid() ? 78 : 58;
		int maxGh = gh - reserve;
		int avail = Math.max(280, maxGh - 2);
		height = Math.min(avail, Math.max(330, avail - 2));
		width = Math.min(600, Math.max(460, gw - 12));
		x = Math.max(6, (gw - width) / 2);
		y = Math.max(2, Math.min(6, maxGh - height));
		// Covers panels too tall to fit even at y 6; y cannot go below 2.
		if (y + height > maxGh) {
			y = Math.max(2, maxGh - height);
		}
		placesBtnY = y + TOP_INFO_H - 16;
		ctrlY = y + height - CTRL_H - FOOTER_H;
		footerY = y + height - FOOTER_H;
		int mainTop = y + TOP_INFO_H + 24;
		int minSlotH = 22;
		// At least 132 px for six rows, and slotH is listH/6 clamped to 22..32, e.g. listH 180
		// gives 30.
		int listH = Math.max(132, y + height - 60 - mainTop);
		slotH = Math.min(SLOT_H_PREF, Math.max(minSlotH, listH / ROWS));
		invH = slotH * ROWS;
		invX = x + 8;
		invY = mainTop;
		prizeW = Math.min(PRIZE_COL_W, Math.max(118, width - (x + 8 + COLS * SLOT_W) - 20));
		prizeX = x + width - prizeW - 8;
		prizeGap = 2;
		// Box height is (invH-6)/4 clamped to 30..42 and the stack is centred on the grid, e.g.
		// invH 180 gives 43, clamped to 42, a stack of 174 px and prizeY = invY+3.
		prizeBoxH = Math.max(30, Math.min(42, (invH - (PRIZE_COUNT - 1) * prizeGap) / PRIZE_COUNT));
		int prizeStackH = prizeBoxH * PRIZE_COUNT + prizeGap * (PRIZE_COUNT - 1);
		prizeY = invY + Math.max(0, (invH - prizeStackH) / 2);

		// Control row
		startBtnY = ctrlY + 5;
		// Timer buttons sit 31 px apart from x+112, so startBtnX[4] is x+236, autoOnX is x+282 and
		// autoOffX is x+330.
		int startBtnX0 = x + 112;
		for (int i = 0; i < 5; i++) {
			startBtnX[i] = startBtnX0 + i * (startBtnW + 3);
		}
		autoBtnY = ctrlY + 5;
		autoOnX = startBtnX[4] + startBtnW + 18;
		autoOffX = autoOnX + autoBtnW + 4;
	}

	/**
	 * Uses the same payoutBtn helpers as handleMouse so drawing and hit testing stay aligned; only
	 * the button for paidPlaces is highlighted.
	 */
	private void drawPayoutButtons(MudClientGraphics g, int bx, int by) {
		String[] labels = { "1st", "1-2", "1-3", "1-4" };
		int w = payoutBtnW();
		int h = payoutBtnH();
		int gap = payoutBtnGap();
		for (int i = 0; i < 4; i++) {
			int sx = bx + i * (w + gap);
			boolean on = (paidPlaces == i + 1);
			g.drawBoxAlpha(sx, by, w, h, on ? 0x596B42 : 0x30343B, 210);
			g.drawBoxBorder(sx, w, by, h, on ? GOLD : BLUE);
			g.drawString(labels[i], sx + 8, by + h - 8, 0xFFFFFF, 0);
		}
	}

	/**
	 * Payout buttons are larger and spaced wider on Android.
	 */
	private int payoutBtnW() {
		return Config.isAndroid() ? 56 : 48;
	}

	private int payoutBtnH() {
		return Config.isAndroid() ? 28 : 22;
	}

	private int payoutBtnGap() {
		return Config.isAndroid() ? 6 : 4;
	}

	/**
	 * Background priority is drop target during a drag, then selected place, then idle; set places
	 * show a sprite and "amount x name", empty places a hint.
	 */
	private void drawPrizeColumn(MudClientGraphics g) {
		g.drawString("PRIZES", prizeX + 4, Math.max(y + 36, prizeY - 10), GOLD, 1);
		for (int i = 0; i < PRIZE_COUNT; i++) {
			int place = i + 1;
			int bx = prizeX;
			int by = prizeY + i * (prizeBoxH + prizeGap);
			boolean on = selectedPlace == place;
			boolean dropTarget = dragActive && prizePlaceAt(mc.getMouseX(), mc.getMouseY()) == place;
			boolean set = prizeIds[i] >= 0;
			int bg = dropTarget ? 0x6A7E4A : (on ? 0x596B42 : 0x252B34);
			g.drawBoxAlpha(bx, by, prizeW, prizeBoxH, bg, 235);
			g.drawBoxBorder(bx, prizeW, by, prizeBoxH, dropTarget ? GOLD : (on ? GOLD : BLUE));
			g.drawString(placeLabel(place), bx + 4, by + 11, GOLD, 0);
			if (set) {
				try {
					// A failing item lookup or sprite draw shows a green OK instead of aborting
					// the frame.
					ItemDef def = EntityHandler.getItemDef(prizeIds[i]);
					if (def != null) {
						g.drawSpriteClipping(mc.spriteSelect(def), bx + prizeW - 42, by + 3, 38, 26,
							def.getPictureMask(), 0, def.getBlueMask(), false, 0, 1);
					}
				} catch (Exception ignored) {
					g.drawString("OK", bx + prizeW - 26, by + 20, GREEN, 0);
				}
				g.drawString(fit(g, prizeAmts[i] + " x " + prizeNames[i], prizeW - 46), bx + 4,
					by + Math.min(prizeBoxH - 5, 26), 0xFFFFFF, 0);
			} else {
				// Only empty places reach here: release to assign while hovered in a drag, tap /
				// drop here when selected, empty otherwise.
				String hint = dropTarget ? "release to assign"
					: (place == selectedPlace ? (set ? "selected" : "tap / drop here") : (set ? "" : "empty"));
				if (hint.length() > 0) {
					g.drawString(hint, bx + 4, by + Math.min(prizeBoxH - 5, 26), MUTED, 0);
				}
			}
		}
	}

	/**
	 * Paints all 30 slot frames, then fills only slots below the inventory count; quantities show
	 * for stackable or noted items, with N marking noted and E marking equipped.
	 */
	private void drawInventoryGrid(MudClientGraphics g) {
		int count = mc.getInventoryItemCount();
		for (int slot = 0; slot < COLS * ROWS; slot++) {
			int col = slot % COLS;
			int row = slot / COLS;
			int sx = invX + col * SLOT_W;
			int sy = invY + row * slotH;
			boolean hover = inBox(sx, sy, SLOT_W, slotH);
			boolean highlighted = slot == selectedInvSlot || (dragActive && slot == dragInvSlot);
			g.drawBoxAlpha(sx, sy, SLOT_W, slotH, highlighted ? 0x596B42 : (hover ? 0x454C57 : 0x30343B), 210);
			g.drawBoxBorder(sx, SLOT_W, sy, slotH, highlighted ? GOLD : BLUE);
			if (slot >= count) {
				continue;
			}
			Item item = mc.getInventoryItem(slot);
			if (item == null || item.getItemDef() == null) {
				continue;
			}
			ItemDef def = item.getItemDef();
			boolean equipped = item.getEquipped();
			try {
				g.drawSpriteClipping(mc.spriteSelect(def), sx, sy + 1, 48,
					Math.max(20, slotH - 4), def.getPictureMask(), 0, def.getBlueMask(), false, 0, 1);
			} catch (RuntimeException ignored) {
				g.drawString("?", sx + 18, sy + slotH / 2, 0xFFFFFF, 0);
			}
			boolean showQty = def.isStackable() || item.getNoted();
			if (showQty) {
				long qty = Math.max(0L, item.getAmount());
				g.drawString(StringUtil.formatCompactAmount(qty), sx + 2, sy + 10, 0xFFFF00, 0);
			}
			if (item.getNoted()) {
				g.drawString("N", sx + SLOT_W - 10, sy + 10, 0x67C8FF, 1);
			}
			if (equipped) {
				g.drawString("E", sx + SLOT_W - 10, sy + slotH - 4, 0xFF6A6A, 1);
			}
		}
	}

	/**
	 * Timer buttons look disabled while registration is locked, matching handleMouse, which
	 * ignores them then. Only the owner gets auto-pay buttons, with the current state marked by a
	 * green border on ON or a gold border on OFF.
	 */
	private void drawControls(MudClientGraphics g) {
		g.drawBoxAlpha(x + 1, ctrlY, width - 2, CTRL_H - 1, 0x0C121A, 220);
		g.drawString("Start:", x + 8, startBtnY + 12, 0xE0D8C0, 0);
		g.drawString(String.valueOf(startMinutes), x + 48, startBtnY + 12, GOLD, 0);
		String[] labels = { "-1", "-5", "+1", "+5", "10" };
		for (int i = 0; i < 5; i++) {
			drawBtn(g, startBtnX[i], startBtnY, startBtnW, startBtnH, labels[i], !registrationLocked);
		}
		if (isOwner) {
			g.drawString("Auto-pay", autoOnX - 52, autoBtnY + 12, GOLD, 0);
			drawBtn(g, autoOnX, autoBtnY, autoBtnW, autoBtnH, "ON", true);
			if (serverRewardAutoPayout) {
				g.drawBoxBorder(autoOnX, autoBtnW, autoBtnY, autoBtnH, GREEN);
			}
			drawBtn(g, autoOffX, autoBtnY, autoBtnW, autoBtnH, "OFF", true);
			if (!serverRewardAutoPayout) {
				g.drawBoxBorder(autoOffX, autoBtnW, autoBtnY, autoBtnH, GOLD);
			}
		} else {
			g.drawString(fit(g, "Auto-pay: " + (serverRewardAutoPayout ? "ON" : "OFF") + " (Owner)",
				width - (autoOnX - x) - 8), autoOnX - 52, autoBtnY + 12, MUTED, 0);
		}
	}

	/**
	 * Button x offsets must match the footer hit tests in handleMouse. Status text prefers the
	 * error, then review, then drag hint, then amount mode, and its colour follows the same order.
	 */
	private void drawFooter(MudClientGraphics g) {
		g.drawBoxAlpha(x + 1, footerY, width - 2, FOOTER_H - 1, 0x0C121A, 220);
		int fy = footerY + 6;
		int assignW = Config.isAndroid() ? 72 : 56;
		drawBtn(g, x + 8, fy, assignW, 20, "Assign", selectedInvSlot >= 0 && !registrationLocked);
		drawBtn(g, x + 8 + assignW + 8, fy, 48, 20, "Clear", !registrationLocked);
		drawBtn(g, x + 8 + assignW + 64, fy, 44, 20, "Amt", true);
		drawBtn(g, x + 8 + assignW + 116, fy, 52, 20, "Refresh", true);
		drawBtn(g, x + 8 + assignW + 176, fy, 52, 20, "Close", true);
		String line = errorLine.length() > 0 ? errorLine : (reviewLine.length() > 0 ? reviewLine
			: (dragActive && dragMoved ? "Drop on 1st / 2nd / 3rd / 4th"
				: "Amt: " + amountModeLabel() + "   Unequip (E) items before assigning"));
		int lineColor = errorLine.length() > 0 ? 0xA31616
			: (reviewLine.length() > 0 || (dragActive && dragMoved) ? GOLD : MUTED);
		g.drawString(fit(g, line, width - 300), x + 286, footerY + 19, lineColor, 0);
	}

	/**
	 * A 44x32 box centred on the pointer; any lookup or drawing exception only skips the ghost for
	 * that frame.
	 */
	private void drawDragGhost(MudClientGraphics g) {
		if (dragItemId < 0) {
			return;
		}
		try {
			ItemDef def = EntityHandler.getItemDef(dragItemId);
			if (def == null) {
				return;
			}
			int mx = mc.getMouseX();
			int my = mc.getMouseY();
			int gx = mx - 22;
			int gy = my - 16;
			g.drawBoxAlpha(gx, gy, 44, 32, PANEL, 200);
			g.drawBoxBorder(gx, 44, gy, 32, GOLD);
			g.drawSpriteClipping(mc.spriteSelect(def), gx + 2, gy + 2, 40, 28,
				def.getPictureMask(), 0, def.getBlueMask(), false, 0, 1);
		} catch (Exception ignored) {
		}
	}

	/**
	 * Hover highlight applies only to enabled buttons; disabled ones get a grey border and muted
	 * label.
	 */
	private void drawBtn(MudClientGraphics g, int bx, int by, int bw, int bh, String label, boolean enabled) {
		boolean hover = inBox(bx, by, bw, bh);
		g.drawBoxAlpha(bx, by, bw, bh, enabled && hover ? 0x394453 : 0x30343B, 220);
		g.drawBoxBorder(bx, bw, by, bh, enabled ? (hover ? GOLD : BLUE) : 0x555555);
		g.drawString(label, bx + 5, by + bh - 4, enabled ? 0xFFFFFF : MUTED, 0);
	}

	// --- input ---

	private void updateDrag() {
		// Runs once per frame from draw. For three frames after opening, clicks are swallowed.
		// Otherwise a press on an occupied slot starts a drag and selects the item; a release over
		// or near a prize box assigns it; anything else becomes a tap for handleMouse.
		if (openClickGuard > 0) {
			openClickGuard--;
			swallowClick();
			prevMouseDown = mc.getMouseButtonDown();
			return;
		}
		int down = mc.getMouseButtonDown();
		int click = mc.getMouseClick();
		// On Android a zero click falls back to getLastMouseDown, so taps reported only as a
		// button-down still count.
		if (click == 0 && Config.isAndroid()) {
			click = mc.getLastMouseDown();
		}
		boolean pressed = prevMouseDown == 0 && down != 0;
		boolean released = prevMouseDown != 0 && down == 0;
		prevMouseDown = down;

		// Drags cannot start while registration is locked or another drag is running.
		if (pressed && !registrationLocked && !dragActive) {
			int invSlot = invSlotAt(mc.getMouseX(), mc.getMouseY());
			if (invSlot >= 0) {
				Item item = mc.getInventoryItem(invSlot);
				if (item != null && item.getItemDef() != null) {
					dragActive = true;
					dragMoved = false;
					dragConsumedClick = false;
					dragInvSlot = invSlot;
					dragItemId = item.getCatalogID();
					dragNoted = item.getNoted();
					dragEquipped = item.getEquipped();
					dragStartX = mc.getMouseX();
					dragStartY = mc.getMouseY();
					selectedInvSlot = invSlot;
					selectedInvId = dragItemId;
					selectedInvNoted = dragNoted;
				}
			}
		}

		if (dragActive && down != 0) {
			int dx = Math.abs(mc.getMouseX() - dragStartX);
			int dy = Math.abs(mc.getMouseY() - dragStartY);
			if (dx >= DRAG_MOVE_PX || dy >= DRAG_MOVE_PX) {
				dragMoved = true;
			}
		}

		// The click is swallowed and the drag cleared whether or not the drop assigned; only an
		// unmoved press that did not assign falls through as a tap, e.g. pressing and releasing on
		// one slot selects it.
		if (dragActive && released) {
			int place = prizePlaceAt(mc.getMouseX(), mc.getMouseY());
			boolean assigned = false;
			if (place >= 1 && !registrationLocked) {
				selectPlace(place);
				assigned = assignSlot(dragInvSlot, dragItemId, dragNoted, dragEquipped, place);
			}
			// Copied first because clearDrag resets dragMoved.
			boolean moved = dragMoved;
			swallowClick();
			clearDrag();
			if (!assigned && !moved) {
				// Treat as a normal tap only when it became a click, not a drag
				handleMouse();
			}
			return;
		}

		// Without a drag, either a release edge or a click reported while the button is up counts
		// as a tap.
		if (!dragActive && (released || (down == 0 && click != 0))) {
			handleMouse();
		}
	}

	/**
	 * Zeroes the pending click and last button state so this tap is consumed.
	 */
	private void swallowClick() {
		mc.setMouseClick(0);
		mc.lastMouseButtonDown = 0;
	}

	/**
	 * Hit tests run in a fixed order and the first match returns: close, payout, prize boxes,
	 * inventory, timer, auto-pay, footer. Taps outside the panel plus a 24 px Android margin close
	 * it.
	 */
	private void handleMouse() {
		if (!visible) {
			return;
		}
		if (inBox(x, y, width, height)) {
			swallowClick();
		} else {
			// A tap outside the panel (and outside the touch slop) closes it, unless dragging
			int slop = Config.isAndroid() ? 24 : 0;
			if (inBox(x - slop, y - slop, width + slop * 2, height + slop * 2)) {
				swallowClick();
				return;
			}
			swallowClick();
			if (!dragActive) {
				close();
			}
			return;
		}

		if (inBox(closeBtnX, closeBtnY, closeBtnW, closeBtnH)) {
			close();
			return;
		}

		int payW = payoutBtnW();
		int payH = payoutBtnH();
		int payGap = payoutBtnGap();
		for (int i = 0; i < 4; i++) {
			// Choosing a payout count also selects that place and tells the server; ignored while
			// locked.
			if (inBox(x + 58 + i * (payW + payGap), placesBtnY, payW, payH)) {
				if (!registrationLocked) {
					paidPlaces = i + 1;
					selectPlace(paidPlaces);
					mc.sendCommandString("boxing setup places " + paidPlaces);
				}
				return;
			}
		}

		// Tap prize box to select place; assigns the selected inventory item if there is one
		int prizePlace = prizePlaceAt(mc.getMouseX(), mc.getMouseY());
		// prizePlaceAt snaps up to 16 px, or 40 on Android, beyond the boxes, so the owner's
		// auto-pay buttons are excluded to let those taps reach the auto-pay handler.
		if (prizePlace >= 1 && !(isOwner && (inBox(autoOnX, autoBtnY, autoBtnW, autoBtnH)
			|| inBox(autoOffX, autoBtnY, autoBtnW, autoBtnH)))) {
			selectPlace(prizePlace);
			// With an item already selected, a prize tap assigns it at once; the equipped flag is
			// read live from the slot.
			if (selectedInvSlot >= 0 && !registrationLocked) {
				Item assignItem = mc.getInventoryItem(selectedInvSlot);
				boolean eq = assignItem != null && assignItem.getEquipped();
				assignSlot(selectedInvSlot, selectedInvId, selectedInvNoted, eq, prizePlace);
			}
			return;
		}

		// Inventory slot tap
		int invSlot = invSlotAt(mc.getMouseX(), mc.getMouseY());
		if (invSlot >= 0) {
			Item it = mc.getInventoryItem(invSlot);
			if (it != null && it.getItemDef() != null) {
				selectedInvSlot = invSlot;
				selectedInvId = it.getCatalogID();
				selectedInvNoted = it.getNoted();
				// The selection is kept even when equipped; assignSlot refuses it again if it is
				// still equipped.
				if (it.getEquipped()) {
					errorLine = "Unequip that item first (marked E), then assign.";
				} else {
					errorLine = "";
				}
			}
			return;
		}

		// Timer controls
		int[] timerDelta = { -1, -5, 1, 5, 0 };
		for (int i = 0; i < 5; i++) {
			if (inBox(startBtnX[i], startBtnY, startBtnW, startBtnH)) {
				if (!registrationLocked) {
					if (i == 4) {
						startMinutes = 10;
					} else {
						startMinutes = clamp(startMinutes + timerDelta[i], 1, 60);
					}
					mc.sendCommandString("boxing setup startmin " + startMinutes);
				}
				return;
			}
		}

		// Auto-pay toggles (owner only)
		if (isOwner) {
			if (inBox(autoOnX, autoBtnY, autoBtnW, autoBtnH)) {
				mc.sendCommandString("boxing setup autopayout on");
				return;
			}
			if (inBox(autoOffX, autoBtnY, autoBtnW, autoBtnH)) {
				mc.sendCommandString("boxing setup autopayout off");
				return;
			}
		}

		// Footer buttons
		int fy = footerY + 6;
		// Offsets mirror drawFooter: Assign at x+8, then Clear, Amt, Refresh and Close at +8, +64,
		// +116 and +176 past the Assign width.
		int assignW = Config.isAndroid() ? 72 : 56;
		if (inBox(x + 8, fy, assignW, 20)) {
			if (selectedInvSlot >= 0) {
				Item assignItem = mc.getInventoryItem(selectedInvSlot);
				boolean eq = assignItem != null && assignItem.getEquipped();
				assignSlot(selectedInvSlot, selectedInvId, selectedInvNoted, eq, selectedPlace);
			} else {
				errorLine = "Tap an inventory item, then Assign or drop it on 1st–4th.";
			}
		} else if (inBox(x + 8 + assignW + 8, fy, 48, 20)) {
			if (!registrationLocked) {
				mc.sendCommandString("boxing setup clearprize " + selectedPlace);
			}
		} else if (inBox(x + 8 + assignW + 64, fy, 44, 20)) {
			cycleAmountMode();
		} else if (inBox(x + 8 + assignW + 116, fy, 52, 20)) {
			mc.sendCommandString("boxing setup review");
		} else if (inBox(x + 8 + assignW + 176, fy, 52, 20)) {
			close();
		}
	}

	/**
	 * Shared by drop, prize tap, Assign and the amount replay. Re-reads the slot and needs the
	 * same id and noted state, else clears the selection. In mode X without skip it stores the
	 * request, opens the prompt and returns false. The quantity is capped by the live stack, e.g.
	 * mode 10 on a stack of 7 sends 7; true only once sent.
	 */
	private boolean assignSlot(int invSlot, int catalogId, boolean noted, boolean equipped, int place) {
		if (registrationLocked || invSlot < 0 || catalogId < 0 || place < 1 || place > 4) {
			return false;
		}
		if (equipped) {
			errorLine = "Unequip that item first (marked E), then assign.";
			return false;
		}
		Item live = mc.getInventoryItem(invSlot);
		if (live == null || live.getCatalogID() != catalogId || live.getNoted() != noted) {
			errorLine = "That inventory slot changed. Select the item again.";
			selectedInvSlot = -1;
			return false;
		}
		// The equipped argument may date from press time; this live check covers items equipped
		// since then.
		if (live.getEquipped()) {
			errorLine = "Unequip that item first (marked E), then assign.";
			return false;
		}
		long maxQty = Math.max(1L, live.getAmount());
		if (amountMode == 3 && !skipNextAmountPrompt) {
			pendingAssignAfterAmount = true;
			pendingAssignSlot = invSlot;
			pendingAssignCatalogId = catalogId;
			pendingAssignNoted = noted;
			pendingAssignEquipped = equipped;
			pendingAssignPlace = place;
			selectPlace(place);
			promptCustomAmount();
			return false;
		}
		skipNextAmountPrompt = false;
		long qty = resolveAmount(maxQty);
		if (qty < 1) {
			errorLine = "Enter a positive prize amount first (Amt → X).";
			return false;
		}
		qty = Math.min(qty, maxQty);
		selectPlace(place);
		// Widens the paid places so the payout buttons cover the place just filled.
		if (place > paidPlaces) {
			paidPlaces = place;
		}
		errorLine = "";
		mc.sendCommandString("boxing setup invprize " + place + " " + invSlot + " "
			+ catalogId + " " + (noted ? "1" : "0") + " " + qty);
		return true;
	}

	/**
	 * Maps a point to row*5+col, e.g. 60 px right and 40 px down with slotH 30 gives col 1, row 1,
	 * slot 6; points off the grid or past the item count give -1.
	 */
	private int invSlotAt(int mx, int my) {
		if (mx < invX || my < invY || mx >= invX + COLS * SLOT_W || my >= invY + invH) {
			return -1;
		}
		int col = (mx - invX) / SLOT_W;
		int row = (my - invY) / slotH;
		if (col < 0 || col >= COLS || row < 0 || row >= ROWS) {
			return -1;
		}
		int slot = row * COLS + col;
		if (slot >= mc.getInventoryItemCount()) {
			return -1;
		}
		return slot;
	}

	private void selectPlace(int place) {
		if (place >= 1 && place <= 4) {
			selectedPlace = place;
			placePickedByUser = true;
		}
	}

	/**
	 * An exact hit wins; otherwise the box with the smallest max(dx, dy) gap under 40 px on
	 * Android or 16 elsewhere, with the first box winning ties, e.g. 10 px left of box 2 on
	 * desktop gives 2.
	 */
	private int prizePlaceAt(int mx, int my) {
		for (int i = 0; i < PRIZE_COUNT; i++) {
			int by = prizeY + i * (prizeBoxH + prizeGap);
			if (mx >= prizeX && my >= by && mx < prizeX + prizeW && my < by + prizeBoxH) {
				return i + 1;
			}
		}
		// Touch: snap to the nearest prize box so thick fingers still land
		int bestPlace = -1;
		int bestDist = Config.isAndroid() ? 40 : 16;
		for (int i = 0; i < PRIZE_COUNT; i++) {
			int by = prizeY + i * (prizeBoxH + prizeGap);
			int dx = 0;
			if (mx < prizeX) {
				dx = prizeX - mx;
			} else if (mx >= prizeX + prizeW) {
				dx = mx - (prizeX + prizeW);
			}
			int dy = 0;
			if (my < by) {
				dy = by - my;
			} else if (my >= by + prizeBoxH) {
				dy = my - (by + prizeBoxH);
			}
			int d = Math.max(dx, dy);
			if (d < bestDist) {
				bestDist = d;
				bestPlace = i + 1;
			}
		}
		return bestPlace;
	}

	private void clearDrag() {
		dragActive = false;
		dragMoved = false;
		dragInvSlot = -1;
		dragItemId = -1;
		dragNoted = false;
		dragEquipped = false;
	}

	private void clearPendingAssign() {
		pendingAssignAfterAmount = false;
		skipNextAmountPrompt = false;
		pendingAssignSlot = -1;
		pendingAssignCatalogId = -1;
		pendingAssignNoted = false;
		pendingAssignEquipped = false;
		pendingAssignPlace = 1;
	}

	/**
	 * Cycles 1, 5, 10, X, All and back to 1; entering X drops any pending assignment and opens the
	 * prompt.
	 */
	private void cycleAmountMode() {
		amountMode = (amountMode + 1) % 5;
		if (amountMode == 3) {
			clearPendingAssign();
			promptCustomAmount();
		}
	}

	/**
	 * Pre-fills the last positive amount; the result arrives later through onCustomAmountEntered
	 * or onCustomAmountCancelled.
	 */
	private void promptCustomAmount() {
		String initial = customAmount > 0 ? Long.toString(customAmount) : "";
		errorLine = "Enter amount (1m, 500k, 250000, …) then OK.";
		mc.showItemModX(InputXPrompt.boxingPrizeAmountX, InputXAction.BOXING_PRIZE_AMOUNT, true, initial);
	}

	/**
	 * Mode 0 gives 1, modes 1 and 2 give 5 and 10 capped by the stack, mode 3 gives the custom
	 * amount capped or -1 when none, and any other mode gives the whole stack.
	 */
	private long resolveAmount(long maxQty) {
		if (amountMode == 0) {
			return 1;
		}
		if (amountMode == 1) {
			return Math.min(5, maxQty);
		}
		if (amountMode == 2) {
			return Math.min(10, maxQty);
		}
		if (amountMode == 3) {
			if (customAmount < 1) {
				return -1;
			}
			return Math.min(customAmount, maxQty);
		}
		return maxQty;
	}

	private String amountModeLabel() {
		if (amountMode == 0) {
			return "1";
		}
		if (amountMode == 1) {
			return "5";
		}
		if (amountMode == 2) {
			return "10";
		}
		if (amountMode == 3) {
			if (customAmount < 1) {
				return "X (type)";
			}
			return "X (" + StringUtil.formatCompactAmount(customAmount) + ")";
		}
		return "All";
	}

	/**
	 * Places beyond 4 get a plain "th" suffix.
	 */
	private static String placeLabel(int place) {
		if (place == 1) {
			return "1st";
		}
		if (place == 2) {
			return "2nd";
		}
		if (place == 3) {
			return "3rd";
		}
		if (place == 4) {
			return "4th";
		}
		return place + "th";
	}

	/**
	 * Drops one character at a time from the end until the trimmed text plus "..." fits in font 0;
	 * a missing surface or a width of 0 or less returns the text unchanged, and if nothing fits
	 * only "..." is returned.
	 */
	private String fit(MudClientGraphics g, String text, int maxWidth) {
		if (text == null) {
			text = "";
		}
		if (g == null || maxWidth <= 0 || g.stringWidth(0, text) <= maxWidth) {
			return text;
		}
		int cut = text.length();
		while (cut > 0 && g.stringWidth(0, text.substring(0, cut).trim() + "...") > maxWidth) {
			cut--;
		}
		if (cut <= 0) {
			return "...";
		}
		return text.substring(0, cut).trim() + "...";
	}

	/**
	 * Half-open test against the live mouse: the left and top edges are inside, the right and
	 * bottom edges are not.
	 */
	private boolean inBox(int bx, int by, int bw, int bh) {
		int mx = mc.getMouseX();
		int my = mc.getMouseY();
		return mx >= bx && my >= by && mx < bx + bw && my < by + bh;
	}

	private static int clamp(int v, int min, int max) {
		return Math.max(min, Math.min(max, v));
	}

	/**
	 * Any failure, including null input throwing on trim, yields the default.
	 */
	private static int parseInt(String s, int def) {
		try {
			return Integer.parseInt(s.trim());
		} catch (Exception ignored) {
			return def;
		}
	}

	private static long parseLong(String s, long def) {
		try {
			return Long.parseLong(s.trim());
		} catch (Exception ignored) {
			return def;
		}
	}
}
