/*
 * Shows the player's quick-teleport slots, which are bound to F keys, and a searchable destination
 * catalogue as a modal panel. The panel is rebuilt from marker-prefixed, tab-separated text
 * snapshots that the server pushes. applyServerMessage parses a snapshot into slot rows and
 * catalogue rows and then shows the panel. draw runs every frame: it lays out and paints either
 * the slot list or the assign picker, paints the wilderness confirmation if one is pending, and
 * handles the frame's click. Every player action goes back as a "rift ..." command string carrying
 * the preference and destination revisions, and its outcome arrives only in the next snapshot.
 * Closing also resets the function-key helper on mc and notifies the teleport interface.
 */
package org.alredor.interfaces.misc;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.alredor.core.Config;
import org.alredor.core.graphics.two.MudClientGraphics;
import org.alredor.core.mudclient;
import org.alredor.core.osConfig;

public final class RiftAnchorQuickTeleportsInterface {
	/**
	 * applyServerMessage ignores any message whose first line, once trimmed, is not exactly
	 * MARKER.
	 */
	public static final String MARKER = "@@riftquick:v1@@";
	public static final String END_MARKER = "@@riftquick:end@@";

	/**
	 * On desktop, layout clamps the panel between MIN and PREF: a 512-wide screen gives min(440,
	 * max(280, 480)) = 440, and a 300-wide screen gives min(440, max(280, 268)) = 280.
	 */
	private static final int PREF_W = 440;
	private static final int PREF_H = 360;
	private static final int MIN_W = 280;
	private static final int MIN_H = 240;
	private static final int SCROLL_BAR_W = 12;

	/**
	 * Colours are 0xRRGGBB values; transparency is passed separately through the *_ALPHA
	 * constants.
	 */
	private static final int PANEL = 0x111820;
	private static final int HEADER = 0x1C2531;
	private static final int GOLD = 0xF2C14E;
	private static final int RED = 0xC44B4B;

	private final mudclient mc;
	/**
	 * Reset whenever the picker is left or its scroll range collapses to zero.
	 */
	private final PagedScrollBar pickerScrollBar = new PagedScrollBar();

	private boolean visible;
	/**
	 * While the panel is hidden, a snapshot is applied only if this flag is set. prepareForOpen,
	 * beginAssign and every applied snapshot set it; a full close clears it.
	 */
	private boolean snapshotsEnabled;

	/**
	 * "none" maps to "None" in tierLabel. 3 is also the fallback when the header's limit field
	 * fails to parse.
	 */
	private String tierToken = "none";
	private int limitSlots = 3;
	private int usedSlots;
	private String statusLine = "";

	private final List<SlotRow> slots = new ArrayList<>();
	private final List<DestRow> catalogue = new ArrayList<>();

	/**
	 * Holds a slot number as matched against SlotRow.slot, not a list index; the default 1 means
	 * F1.
	 */
	private int selectedSlot = 1;
	private int listScroll;
	/**
	 * Geometry cached by the last draw, so that click handlers and scrollBy hit the same
	 * rectangles that were painted. The defaults of 9 rows and 22 px apply only before the first
	 * draw.
	 */
	private int lastListTop;
	private int lastListBottom;
	private int lastListLeft;
	private int lastListWidth;
	private int lastListMaxRows = 9;
	private int lastRowH = 22;

	/**
	 * While assignMode is set, the picker replaces the slot list and activateSlotFromKey ignores F
	 * keys. assignSlot is -1 when not assigning.
	 */
	private boolean assignMode;
	private int assignSlot = -1;
	private boolean searchFocused;
	private String searchQuery = "";
	private int pickerScroll;
	private String selectedPickerDestId = "";

	/**
	 * Parameters for the wilderness prompt, filled either from a server "W" line or locally by
	 * teleportSelected. They are sent back unchanged when the player picks Yes.
	 */
	private boolean wildConfirmVisible;
	private int wildSlot;
	private long wildPrefRev;
	private String wildDestId = "";
	private long wildRiskRev;
	private String wildName = "";

	/**
	 * Both come from the "H" line; preferenceRevision is appended to every bind, clear and use
	 * command.
	 */
	private long catalogueRevision;
	private long preferenceRevision;

	/**
	 * layout recomputes these at the start of each draw; containsPoint reads the values from the
	 * last frame.
	 */
	private int width = PREF_W;
	private int height = PREF_H;
	private int x;
	private int y;
	private int lastBarX;
	private int lastBarWidth;
	private int lastBarHeight;
	/**
	 * Number of picker rows actually painted last frame. It limits which rows accept clicks and
	 * sets the end of the range label.
	 */
	private int lastDrawnRows;

	private static final int PANEL_ALPHA = 100;
	private static final int HEADER_ALPHA = 210;
	private static final int ROW_ALPHA = 100;
	private static final int ROW = 0x17202A;
	private static final int ROW_SEL = 0x2A3A4E;
	private static final int MUTED = 0xB9C0CC;
	private static final int GREEN = 0x3FA66A;
	/**
	 * Minimum height given to the scroll-bar track, even when the list area is shorter.
	 */
	private static final int ARROW_TRACK_MIN = 32;

	/**
	 * One "R" line of a snapshot. slot is the F-key number, and an empty destId means the key is
	 * unassigned.
	 */
	private static final class SlotRow {
		int slot;
		String destId = "";
		String name = "";
		int arrX;
		int arrPlane;
		int arrLocalY;
		long destRev;
		long riskRev;
		boolean wild;
		boolean available;
		boolean locked;
		String reason = "";

		boolean isAssigned() {
			return destId != null && destId.length() > 0;
		}
	}

	/**
	 * One "D" line of a snapshot: a destination that can be bound in the picker.
	 */
	private static final class DestRow {
		String destId = "";
		String name = "";
		int arrX;
		int arrPlane;
		int arrLocalY;
		long destRev;
		long riskRev;
		boolean wild;
	}

	public RiftAnchorQuickTeleportsInterface(mudclient mc) {
		this.mc = mc;
	}

	public boolean isVisible() {
		return visible;
	}

	/**
	 * Lets the next snapshot open the panel even though it is not yet visible.
	 */
	public void prepareForOpen() {
		snapshotsEnabled = true;
	}

	public boolean isAssignMode() {
		return assignMode;
	}

	/**
	 * True while the wilderness prompt, the picker or a focused search box should capture input.
	 */
	public boolean isBlockingModal() {
		return wildConfirmVisible || assignMode || searchFocused;
	}

	public boolean containsPoint(int mx, int my) {
		return visible && mx >= x && my >= y && mx < x + width && my < y + height;
	}

	/**
	 * close and endRiftSession send "rift hardclose" and stop snapshots; backToTeleport sends
	 * "rift quickback" and keeps them; closeFromServer sends nothing but stops them.
	 */
	public void close() {
		endRiftSession();
	}

	public void closeFromServer() {
		closeInternal(false, true);
	}

	public void backToTeleport() {
		closeInternal(true, false);
	}

	public void endRiftSession() {
		closeInternal(true, true);
	}

	/**
	 * The wire command goes out only if the panel was visible, so a repeated close sends nothing
	 * more. cancelAssignLocal gets false here, so no "rift quickassign 0" is sent along with the
	 * close command.
	 */
	private void closeInternal(boolean sendWireCommand, boolean fullCloseWire) {
		if (fullCloseWire) {
			snapshotsEnabled = false;
		}
		final boolean was = visible;
		if (was && sendWireCommand) {
			mc.sendCommandString(fullCloseWire ? "rift hardclose" : "rift quickback");
		}
		visible = false;
		cancelAssignLocal(false);
		searchFocused = false;
		wildConfirmVisible = false;
		statusLine = "";
		pickerScrollBar.reset();
		// The teleport interface always gets onQuickClosed, but its closeFromServer is called only
		// on a full close.
		if (mc.riftAnchorFunctionKeys != null) {
			mc.riftAnchorFunctionKeys.reset();
		}
		if (mc.riftAnchorTeleportInterface != null) {
			mc.riftAnchorTeleportInterface.onQuickClosed();
			if (fullCloseWire) {
				mc.riftAnchorTeleportInterface.closeFromServer();
			}
		}
	}

	/**
	 * Picker state is always cleared. The status line and the "quickassign 0" notice are touched
	 * only if assign mode was active, so a call outside assign mode sends nothing and keeps the
	 * status.
	 */
	private void cancelAssignLocal(boolean notifyServer) {
		final boolean was = assignMode;
		assignMode = false;
		assignSlot = -1;
		searchFocused = false;
		searchQuery = "";
		pickerScroll = 0;
		selectedPickerDestId = "";
		pickerScrollBar.reset();
		if (was) {
			statusLine = "";
			if (notifyServer) {
				mc.sendCommandString("rift quickassign 0");
			}
		}
	}

	/**
	 * Entry point for F keys. A slot with no matching row ends in the "Assign a destination
	 * first." status inside teleportSelected.
	 */
	public void activateSlotFromKey(int slot) {
		if (!visible || assignMode || wildConfirmVisible) {
			return;
		}
		selectedSlot = slot;
		teleportSelected();
	}

	public void applyServerMessage(String message) {
		if (message == null) {
			return;
		}
		String normalised = message.replace('%', '\n').replace("\r\n", "\n").replace('\r', '\n');
		String[] lines = normalised.split("\n", -1);
		if (lines.length < 1 || !MARKER.equals(lines[0].trim())) {
			return;
		}
		// A hidden panel that has not been primed drops snapshots entirely.
		if (!snapshotsEnabled && !visible) {
			return;
		}
		// A wilderness confirmation line takes over the whole message.
		for (int i = 1; i < lines.length; i++) {
			String[] parts = lines[i].split("\t", -1);
			if (parts.length >= 6 && "W".equals(parts[0])) {
				if (!snapshotsEnabled && !visible) {
					return;
				}
				// The fields are slot, preference revision, destination id, risk revision and
				// name. The slot list and catalogue are left exactly as they were.
				wildSlot = parseInt(parts[1], 0);
				wildPrefRev = parseLong(parts[2], 0L);
				wildDestId = decodeWire(parts[3]);
				wildRiskRev = parseLong(parts[4], 0L);
				wildName = decodeWire(parts[5]);
				wildConfirmVisible = true;
				snapshotsEnabled = true;
				visible = true;
				// Pending F-key input is dropped so the prompt is not skipped.
				if (mc.riftAnchorFunctionKeys != null) {
					mc.riftAnchorFunctionKeys.clearPending();
				}
				return;
			}
		}

		// Keep the local selection and picker state across a full refresh.
		int slotBeforeRefresh = selectedSlot;
		boolean preserveAssignMode = assignMode;
		int preserveAssignSlot = assignSlot;
		String preserveSearchQuery = searchQuery;
		String preservePickerDestId = selectedPickerDestId;

		// Both lists are rebuilt from scratch, so a snapshot with no R or D lines leaves them
		// empty.
		slots.clear();
		catalogue.clear();

		// Only an S or K line sets a new status; when several appear, the last one wins.
		statusLine = "";
		boolean completedAssignThisMessage = false;
		int assignedSlotAfterCompletion = -1;

		for (int i = 1; i < lines.length; i++) {
			String L = lines[i];
			if (L == null || L.isEmpty()) {
				continue;
			}
			String[] parts = L.split("\t", -1);
			if (parts.length < 1) {
				continue;
			}
			String type = parts[0];

			// Each line type needs a minimum field count; shorter lines are ignored silently.
			if ("H".equals(type) && parts.length >= 6) {
				catalogueRevision = parseLong(parts[1], 0L);
				preferenceRevision = parseLong(parts[2], 0L);
				tierToken = decodeWire(parts[3]);
				usedSlots = parseInt(parts[4], 0);
				limitSlots = parseInt(parts[5], 3);
			} else if ("R".equals(type) && parts.length >= 12) {
				SlotRow row = new SlotRow();
				row.slot = parseInt(parts[1], 0);
				row.destId = decodeWire(parts[2]);
				row.name = decodeWire(parts[3]);
				row.arrX = parseInt(parts[4], 0);
				row.arrPlane = parseInt(parts[5], 0);
				row.arrLocalY = parseInt(parts[6], 0);
				row.destRev = parseLong(parts[7], 0L);
				row.riskRev = parseLong(parts[8], 0L);
				row.wild = "1".equals(parts[9]);
				row.available = "1".equals(parts[10]);
				row.locked = "1".equals(parts[11]);
				row.reason = parts.length >= 13 ? decodeWire(parts[12]) : "";
				slots.add(row);
			} else if ("D".equals(type) && parts.length >= 9) {
				DestRow dest = new DestRow();
				dest.destId = decodeWire(parts[1]);
				dest.name = decodeWire(parts[2]);
				dest.arrX = parseInt(parts[3], 0);
				dest.arrPlane = parseInt(parts[4], 0);
				dest.arrLocalY = parseInt(parts[5], 0);
				dest.destRev = parseLong(parts[6], 0L);
				dest.riskRev = parseLong(parts[7], 0L);
				dest.wild = "1".equals(parts[8]);
				catalogue.add(dest);
			} else if ("S".equals(type) && parts.length >= 2) {
				statusLine = decodeWire(parts[1]);
			} else if ("K".equals(type) && parts.length >= 2) {
				statusLine = parts.length >= 3 ? decodeWire(parts[2]) : parts[1];
				if ("OK".equalsIgnoreCase(parts[1])) {
					assignedSlotAfterCompletion = preserveAssignSlot > 0 ? preserveAssignSlot : slotBeforeRefresh;
					completedAssignThisMessage = true;
					assignMode = false;
					assignSlot = -1;
					searchQuery = "";
					pickerScroll = 0;
					selectedPickerDestId = "";
					mc.sendCommandString("rift quickassign 0");
				}
				// Any K line drops pending F-key input, whether it reports success or not.
				if (mc.riftAnchorFunctionKeys != null) {
					mc.riftAnchorFunctionKeys.clearPending();
				}
			}
		}

		// The selection survives the refresh, by slot number, unless a completed assignment moves
		// it to the assigned slot.
		if (completedAssignThisMessage) {
			selectedSlot = assignedSlotAfterCompletion > 0 ? assignedSlotAfterCompletion : slotBeforeRefresh;
			preserveAssignMode = false;
		} else {
			selectedSlot = slotBeforeRefresh;
		}

		// Outside a successful K line, the loop leaves assign mode, target slot, query and picked
		// destination as they were.
		if (preserveAssignMode && !completedAssignThisMessage) {
			assignMode = true;
			assignSlot = preserveAssignSlot;
			searchQuery = preserveSearchQuery != null ? preserveSearchQuery : "";
			selectedPickerDestId = preservePickerDestId != null ? preservePickerDestId : "";
		}

		// The catalogue may have shrunk, so the picker scroll is re-clamped before the panel is
		// shown.
		clampPickerScroll();
		snapshotsEnabled = true;
		visible = true;
		mc.releaseFightPrepOverlaysForModal();
	}

	/**
	 * Painting happens before click handling, so the handlers read geometry cached in this same
	 * frame. A click is button 1 on desktop or any non-zero value on Android.
	 */
	public void draw() {
		if (!visible) {
			return;
		}
		layout();
		MudClientGraphics s = mc.getSurface();
		// On Android the whole game view is dimmed behind the panel.
		if (Config.isAndroid()) {
			s.drawBoxAlpha(0, 0, mc.getGameWidth(), mc.getGameHeight(), 0x000000, 120);
		}
		s.drawBoxAlpha(x, y, width, height, PANEL, PANEL_ALPHA);
		s.drawBoxAlpha(x, y, width, headerH(), HEADER, HEADER_ALPHA);
		s.drawColoredStringCentered(x + width / 2, "Quick Teleports", GOLD, 0, 1, y + headerH() - 8);
		int fy = y + headerH();
		s.drawString(
			fit(s, tierLabel() + " · " + usedSlots + " of " + limitSlots + " active shortcuts", width - 36),
			x + 10,
			fy + 14,
			MUTED,
			0);
		drawCloseX(s);
		// listTop moves down 14 px when a status line is shown. The same value is passed to the
		// click handlers so their hit areas match what was drawn.
		int listTop = fy + 18;
		if (statusLine != null && statusLine.length() > 0) {
			s.drawString(fit(s, statusLine, width - 20), x + 10, fy + 28, GREEN, 0);
			listTop += 14;
		}
		if (assignMode) {
			drawAssignPicker(s, listTop);
		} else {
			drawSlotList(s, listTop);
		}
		// While the wilderness prompt shows, it consumes clicks itself and the list below gets
		// none.
		if (wildConfirmVisible) {
			drawWildConfirm(s);
		} else if (mc.getMouseClick() == 1 || (Config.isAndroid() && mc.getMouseClick() != 0)) {
			if (hitCloseX()) {
				mc.setMouseClick(0);
				endRiftSession();
			} else if (assignMode) {
				handleAssignClicks(listTop);
			} else {
				handleSlotClicks(listTop);
			}
		}
		if (searchFocused && Config.isAndroid() && mudclient.clientPort != null
				&& osConfig.F_SHOWING_KEYBOARD) {
			mudclient.clientPort.drawKeyboard();
		}
	}

	/**
	 * Space for the footer: 22 + 16 = 38 px on desktop, or two button rows (36 * 2 + 20 = 92 px)
	 * on a compact Android panel under 380 wide. Rows are 22 px on desktop and 34 or 38 px on
	 * Android.
	 */
	private void drawSlotList(MudClientGraphics s, int listTop) {
		boolean androidCompact = Config.isAndroid() && width < 380;
		int footerReserve = androidCompact ? touchH() * 2 + 20 : touchH() + 16;
		lastListTop = listTop + 2;
		lastListBottom = y + height - footerReserve - 4;
		lastRowH = Config.isAndroid() ? (width >= 480 ? 34 : 38) : 22;
		int listH = Math.max(touchH(), lastListBottom - lastListTop);
		s.drawBoxAlpha(x + 8, lastListTop, width - 16, listH, 0x0E141C, 90);
		s.drawBoxBorder(x + 8, width - 16, lastListTop, listH, 0x3A4654);
		// Visible row count, never below 1; for example, a 200 px list with 22 px rows shows 9.
		lastListMaxRows = Math.max(1, listH / lastRowH);
		int row = 0;
		for (int i = listScroll; i < slots.size() && row < lastListMaxRows; i++, row++) {
			SlotRow sr = slots.get(i);
			int ry = lastListTop + 2 + row * lastRowH;
			boolean sel = sr.slot == selectedSlot;
			s.drawBoxAlpha(x + 10, ry, width - 20, lastRowH - 2, sel ? ROW_SEL : ROW, ROW_ALPHA);
			String keyLabel = Config.isAndroid() ? "Slot " + sr.slot + " · F" + sr.slot : "F" + sr.slot;
			// Label priority: unassigned, then unavailable, then locked, then a "* " prefix for
			// wilderness destinations.
			String name = !sr.isAssigned() ? "Unassigned"
				: !sr.available ? sr.name + " (unavailable)"
				: sr.locked ? sr.name + " (locked)"
				: (sr.wild ? "* " : "") + sr.name;
			int col = !sr.isAssigned() ? MUTED
				: (!sr.available || sr.locked) ? RED
				: sel ? GOLD : 0xD8DEE6;
			// Tall Android rows put the key label and the name on separate lines.
			if (Config.isAndroid() && lastRowH >= 34) {
				s.drawString(fit(s, keyLabel, width - 28), x + 14, ry + 12, MUTED, 0);
				s.drawString(fit(s, name, width - 28), x + 14, ry + lastRowH - 8, col, 0);
			} else {
				s.drawString(fit(s, keyLabel + "  " + name, width - 28), x + 14, ry + lastRowH - 8, col, 0);
			}
		}
		drawFooterButtons(s, androidCompact, touchH(), footerReserve);
	}

	/**
	 * Clear needs an assigned slot, and Teleport also needs it available and unlocked. Disabled
	 * buttons are only drawn grey; clicks still reach activateFooter, where clearSelected and
	 * teleportSelected repeat the checks.
	 */
	private void drawFooterButtons(MudClientGraphics s, boolean androidCompact, int bh, int footerReserve) {
		String[] foot = {"Assign", "Clear", "Teleport", "Back"};
		SlotRow cur = findSlot(selectedSlot);
		boolean[] enabled = {true, cur != null && cur.isAssigned(),
			cur != null && cur.isAssigned() && cur.available && !cur.locked, true};
		int fy = y + height - footerReserve + 6;
		if (androidCompact) {
			// A 360-wide compact panel gets buttons (360 - 19) / 2 = 170 wide, and two with a 3 px
			// gap end at x + 351. A 440-wide desktop panel gets four buttons of (440 - 25) / 4 =
			// 103.
			int bw = Math.max(72, (width - 19) / 2);
			int bx = x + 8;
			for (int i = 0; i < 2; i++) {
				button(s, bx, fy, bw, bh, foot[i], enabled[i]);
				bx += bw + 3;
			}
			bx = x + 8;
			fy += bh + 4;
			for (int i = 2; i < 4; i++) {
				button(s, bx, fy, bw, bh, foot[i], enabled[i]);
				bx += bw + 3;
			}
		} else {
			int bw = Math.max(56, (width - 25) / 4);
			int bx = x + 8;
			for (int i = 0; i < 4; i++) {
				button(s, bx, fy, bw, bh, foot[i], enabled[i]);
				bx += bw + 3;
			}
		}
	}

	/**
	 * The search box sits on top, the filtered list and a scroll bar 20 px from the right edge
	 * below it, then a range label and two buttons.
	 */
	private void drawAssignPicker(MudClientGraphics s, int listTop) {
		int bh = touchH();
		s.drawBoxAlpha(x + 8, listTop, width - 16, bh, ROW, searchFocused ? 140 : ROW_ALPHA);
		s.drawBoxBorder(x + 8, width - 16, listTop, bh, searchFocused ? GOLD : MUTED);
		// The placeholder names the target F key, but only while the query is empty and the box
		// unfocused.
		String shown = searchQuery.length() > 0 ? searchQuery
			: searchFocused ? "" : "Search destinations to assign to F" + assignSlot + "...";
		s.drawString(fit(s, shown, width - 24), x + 12, listTop + bh - 6,
			searchQuery.length() > 0 || searchFocused ? 0xE8ECF0 : MUTED, 0);
		int listTopPicker = listTop + bh + 4;
		int footerReserve = touchH() + 16;
		lastListTop = listTopPicker;
		lastListBottom = y + height - footerReserve - 16;
		lastRowH = Config.isAndroid() ? (width >= 480 ? 34 : 38) : 20;
		List<DestRow> filtered = filteredCatalogue();
		int listH = Math.max(touchH(), lastListBottom - lastListTop);
		int listX = x + 8;
		lastBarX = x + width - 20;
		int listW = Math.max(40, lastBarX - listX - 4);
		lastBarWidth = SCROLL_BAR_W;
		lastListLeft = listX;
		lastListWidth = listW;
		s.drawBoxAlpha(listX, lastListTop, listW + 4 + lastBarWidth, listH, 0x0E141C, 90);
		s.drawBoxBorder(listX, listW + 4 + lastBarWidth, lastListTop, listH, 0x3A4654);
		int usableH = Math.max(1, listH - 4);
		lastListMaxRows = Math.max(1, usableH / lastRowH);
		// Scroll is clamped before the bar is drawn. A non-negative return from drawVerticalRange
		// is taken as the new first row and clamped again.
		clampPickerScroll(filtered);
		lastBarHeight = Math.max(ARROW_TRACK_MIN, usableH);
		boolean scrollNeeded = filtered.size() > lastListMaxRows;
		int barDrag = pickerScrollBar.drawVerticalRange(s, mc, lastBarX, lastListTop + 2, lastBarWidth, lastBarHeight,
			pickerScroll, filtered.size(), lastListMaxRows, scrollNeeded, GOLD);
		if (barDrag >= 0) {
			pickerScroll = barDrag;
			clampPickerScroll(filtered);
		}
		int row = 0;
		lastDrawnRows = 0;
		// The empty message tells a search with no hits apart from an empty catalogue.
		if (filtered.isEmpty()) {
			String empty = searchQuery != null && searchQuery.trim().length() > 0
				? "No matching destinations" : "No destinations available";
			s.drawString(fit(s, empty, lastListWidth - 8), lastListLeft + 6, lastListTop + 16, MUTED, 0);
		} else {
			for (int i = pickerScroll; i < filtered.size() && row < lastListMaxRows; i++, row++) {
				DestRow dr = filtered.get(i);
				int ry = lastListTop + 2 + row * lastRowH;
				boolean sel = dr.destId != null && dr.destId.equals(selectedPickerDestId);
				s.drawBoxAlpha(lastListLeft + 2, ry, lastListWidth - 2, lastRowH - 2, sel ? ROW_SEL : ROW, ROW_ALPHA);
				String label = (dr.wild ? "* " : "") + dr.name;
				s.drawString(fit(s, label, lastListWidth - 8), lastListLeft + 6, ry + lastRowH - 8,
					sel ? GOLD : 0xD8DEE6, 0);
				lastDrawnRows++;
			}
		}
		s.drawString(fit(s, pickerRangeLabel(filtered.size()), width - 20), x + 10, lastListBottom + 10, MUTED, 0);
		int fy = y + height - footerReserve + 6;
		int fw = Math.max(80, (width - 20) / 2);
		button(s, x + 8, fy, fw, touchH(), "Cancel assign");
		button(s, x + 8 + fw + 4, fy, fw, touchH(), "Close");
	}

	/**
	 * The click is consumed first, so nothing else sees it this frame. A row hit maps y to a slot
	 * index: with lastListTop 100, a click at y 147 and 22 px rows, offset 45 gives row 2, so the
	 * index is listScroll + 2.
	 */
	private void handleSlotClicks(int listTop) {
		mc.setMouseClick(0);
		if (inBox(x + 8, lastListTop, width - 16, lastListBottom - lastListTop)) {
			int offset = mc.getMouseY() - (lastListTop + 2);
			if (offset >= 0) {
				int idx = listScroll + offset / Math.max(1, lastRowH);
				if (idx >= 0 && idx < slots.size()) {
					selectedSlot = slots.get(idx).slot;
				}
			}
			return;
		}
		// This footer geometry must stay identical to drawFooterButtons, or clicks land on the
		// wrong button.
		boolean androidCompact = Config.isAndroid() && width < 380;
		int footerReserve = androidCompact ? touchH() * 2 + 20 : touchH() + 16;
		int fy = y + height - footerReserve + 6;
		int bw;
		String[] foot = {"Assign", "Clear", "Teleport", "Back"};
		if (androidCompact) {
			bw = Math.max(72, (width - 19) / 2);
			int bx = x + 8;
			for (int i = 0; i < 2; i++) {
				if (inBox(bx, fy, bw, touchH())) {
					activateFooter(foot[i]);
					return;
				}
				bx += bw + 3;
			}
			bx = x + 8;
			fy += touchH() + 4;
			for (int i = 2; i < 4; i++) {
				if (inBox(bx, fy, bw, touchH())) {
					activateFooter(foot[i]);
					return;
				}
				bx += bw + 3;
			}
		} else {
			bw = Math.max(56, (width - 25) / 4);
			int bx = x + 8;
			for (int i = 0; i < 4; i++) {
				if (inBox(bx, fy, bw, touchH())) {
					activateFooter(foot[i]);
					return;
				}
				bx += bw + 3;
			}
		}
	}

	/**
	 * Dispatches on the button's label text, so labels must match the foot arrays exactly.
	 */
	private void activateFooter(String label) {
		if ("Assign".equals(label)) {
			beginAssign(selectedSlot);
		} else if ("Clear".equals(label)) {
			clearSelected();
		} else if ("Teleport".equals(label)) {
			teleportSelected();
		} else if ("Back".equals(label)) {
			backToTeleport();
		}
	}

	/**
	 * Clicking the search box focuses it, and any other click unfocuses it. Clicking a row both
	 * highlights it and sends the bind at once; there is no separate confirm step.
	 */
	private void handleAssignClicks(int listTop) {
		mc.setMouseClick(0);
		int bh = touchH();
		if (inBox(x + 8, listTop, width - 16, bh)) {
			searchFocused = true;
			return;
		}
		searchFocused = false;
		if (inBox(lastListLeft, lastListTop, lastListWidth, lastListBottom - lastListTop)) {
			List<DestRow> filtered = filteredCatalogue();
			int offset = mc.getMouseY() - (lastListTop + 2);
			if (offset >= 0) {
				int row = offset / Math.max(1, lastRowH);
				int idx = pickerScroll + row;
				// Checking row against lastDrawnRows stops clicks in blank space below the last
				// painted row.
				if (row >= 0 && row < lastDrawnRows && idx >= 0 && idx < filtered.size()) {
					selectedPickerDestId = filtered.get(idx).destId;
					assignDestination(filtered.get(idx));
				}
			}
			return;
		}
		int footerReserve = touchH() + 16;
		int fy = y + height - footerReserve + 6;
		// Must match the two buttons drawn by drawAssignPicker.
		int fw = Math.max(80, (width - 20) / 2);
		if (inBox(x + 8, fy, fw, touchH())) {
			cancelAssignLocal(true);
		} else if (inBox(x + 8 + fw + 4, fy, fw, touchH())) {
			endRiftSession();
		}
	}

	/**
	 * Tells the server that assign mode has started and primes snapshots so the reply is applied.
	 */
	private void beginAssign(int slot) {
		snapshotsEnabled = true;
		assignMode = true;
		assignSlot = slot;
		searchQuery = "";
		pickerScroll = 0;
		selectedPickerDestId = "";
		pickerScrollBar.reset();
		mc.sendCommandString("rift quickassign 1");
		statusLine = "Choose a destination for F" + slot + ". Keys will not teleport while assigning.";
	}

	/**
	 * Sends the slot, destination id and current preferenceRevision. Slots change only when a
	 * later snapshot's K and R lines arrive.
	 */
	private void assignDestination(DestRow dr) {
		if (dr == null || assignSlot < 1) {
			return;
		}
		statusLine = "Saving F" + assignSlot + "...";
		mc.sendCommandString("rift quickbind " + assignSlot + " " + dr.destId + " " + preferenceRevision);
	}

	private void clearSelected() {
		SlotRow sr = findSlot(selectedSlot);
		if (sr == null || !sr.isAssigned()) {
			statusLine = "That key is already empty.";
			return;
		}
		mc.sendCommandString("rift quickclear " + selectedSlot + " " + preferenceRevision);
	}

	/**
	 * Checks run in order: assigned, available, unlocked. A failed check sets a status and drops
	 * pending keys. A wilderness slot opens the local prompt; any other slot sends "rift quickuse"
	 * with the slot, preference revision and destination revision.
	 */
	private void teleportSelected() {
		SlotRow sr = findSlot(selectedSlot);
		if (sr == null || !sr.isAssigned()) {
			statusLine = "Assign a destination first.";
			if (mc.riftAnchorFunctionKeys != null) {
				mc.riftAnchorFunctionKeys.clearPending();
			}
			return;
		}
		if (!sr.available) {
			statusLine = "That destination is unavailable.";
			if (mc.riftAnchorFunctionKeys != null) {
				mc.riftAnchorFunctionKeys.clearPending();
			}
			return;
		}
		if (sr.locked) {
			statusLine = "F" + sr.slot + " is locked at your membership limit.";
			if (mc.riftAnchorFunctionKeys != null) {
				mc.riftAnchorFunctionKeys.clearPending();
			}
			return;
		}
		if (sr.wild) {
			wildSlot = sr.slot;
			wildPrefRev = preferenceRevision;
			wildDestId = sr.destId;
			wildRiskRev = sr.riskRev;
			wildName = sr.name;
			wildConfirmVisible = true;
		} else {
			mc.sendCommandString("rift quickuse " + sr.slot + " " + preferenceRevision + " " + sr.destRev);
		}
	}

	/**
	 * Centred dialog, at most 320 wide, and 110 px tall on Android or 88 on desktop. It handles
	 * its own click: a click outside both buttons is consumed and the dialog stays open.
	 */
	private void drawWildConfirm(MudClientGraphics s) {
		int w = Math.min(320, width - 16);
		int h = Config.isAndroid() ? 110 : 88;
		int bx = x + (width - w) / 2;
		int by = y + (height - h) / 2;
		s.drawBoxAlpha(bx, by, w, h, 0x1A2430, 230);
		s.drawBoxBorder(bx, w, by, h, GOLD);
		s.drawColoredStringCentered(bx + w / 2, "Wilderness destination", RED, 0, 0, by + 22);
		s.drawColoredStringCentered(bx + w / 2, fit(s, wildName, w - 16), 0xE0D8C0, 0, 0, by + 40);
		int bw = (w - 24) / 2;
		int bh = touchH();
		int btnY = by + h - bh - 8;
		button(s, bx + 8, btnY, bw, bh, "Yes");
		button(s, bx + w - 8 - bw, btnY, bw, bh, "Cancel");
		if (mc.getMouseClick() == 1 || (Config.isAndroid() && mc.getMouseClick() != 0)) {
			mc.setMouseClick(0);
			if (inBox(bx + 8, btnY, bw, bh)) {
				wildConfirmVisible = false;
				mc.sendCommandString("rift quickwildconfirm " + wildSlot + " " + wildPrefRev + " " + wildDestId
					+ " " + wildRiskRev);
			} else if (inBox(bx + w - 8 - bw, btnY, bw, bh)) {
				wildConfirmVisible = false;
				if (mc.riftAnchorFunctionKeys != null) {
					mc.riftAnchorFunctionKeys.clearPending();
				}
			}
		}
	}

	/**
	 * Returns true when the key is consumed. 27 is Escape, 8 is Backspace, and 32 to 126 is
	 * printable ASCII; the prompt and a focused search box swallow every key.
	 */
	public boolean keyDown(int keyCode) {
		if (!visible) {
			return false;
		}
		if (wildConfirmVisible) {
			if (keyCode == 27) {
				wildConfirmVisible = false;
				if (mc.riftAnchorFunctionKeys != null) {
					mc.riftAnchorFunctionKeys.clearPending();
				}
			}
			return true;
		}
		if (assignMode && searchFocused) {
			if (keyCode == 8 && searchQuery.length() > 0) {
				searchQuery = searchQuery.substring(0, searchQuery.length() - 1);
				pickerScroll = 0;
				clampPickerScroll();
				return true;
			}
			// The query is capped at 24 characters. Each edit restarts the picker at its first
			// row.
			if (keyCode >= 32 && keyCode <= 126 && searchQuery.length() < 24) {
				searchQuery += (char) keyCode;
				pickerScroll = 0;
				clampPickerScroll();
				return true;
			}
			if (keyCode == 27) {
				searchFocused = false;
			}
			return true;
		}
		// Escape cancels an assignment, telling the server, or ends the whole session.
		if (keyCode == 27) {
			if (assignMode) {
				cancelAssignLocal(true);
			} else {
				endRiftSession();
			}
			return true;
		}
		return false;
	}

	/**
	 * Scroll stays in [0, size - visible rows]: 15 destinations with 9 visible rows allow at most
	 * 6.
	 */
	public void scrollBy(int deltaRows) {
		if (!visible || deltaRows == 0 || wildConfirmVisible) {
			return;
		}
		if (assignMode) {
			List<DestRow> filtered = filteredCatalogue();
			pickerScroll = Math.max(0, Math.min(Math.max(0, filtered.size() - lastListMaxRows), pickerScroll + deltaRows));
		} else {
			listScroll = Math.max(0, Math.min(Math.max(0, slots.size() - lastListMaxRows), listScroll + deltaRows));
		}
	}

	private void clampPickerScroll() {
		clampPickerScroll(filteredCatalogue());
	}

	/**
	 * When everything fits, the scroll and the bar are both reset, so a shrinking result set never
	 * leaves the list scrolled past its end.
	 */
	private void clampPickerScroll(List<DestRow> filtered) {
		int maxScroll = Math.max(0, filtered.size() - Math.max(1, lastListMaxRows));
		if (pickerScroll < 0) {
			pickerScroll = 0;
		} else if (pickerScroll > maxScroll) {
			pickerScroll = maxScroll;
		}
		if (maxScroll <= 0) {
			pickerScroll = 0;
			pickerScrollBar.reset();
		}
	}

	/**
	 * With scroll 6, 9 drawn rows and 15 results, the label reads "7-15 of 15".
	 */
	private String pickerRangeLabel(int total) {
		if (total <= 0) {
			return "0 of 0";
		}
		int first = pickerScroll + 1;
		int last = Math.min(total, pickerScroll + Math.max(1, lastDrawnRows));
		if (last < first) {
			last = first;
		}
		return first + "-" + last + " of " + total;
	}

	/**
	 * Size and position must match hitCloseX, which repeats the same arithmetic.
	 */
	private void drawCloseX(MudClientGraphics s) {
		int size = Config.isAndroid() ? 22 : 18;
		int bx = x + width - size - 6;
		int by = y + 5;
		boolean hover = inBox(bx, by, size, size);
		s.drawBoxAlpha(bx, by, size, size, hover ? 0x3A4A5E : ROW, 200);
		s.drawBoxBorder(bx, size, by, size, hover ? GOLD : MUTED);
		s.drawColoredStringCentered(bx + size / 2, "X", hover ? 0xFFFFFF : MUTED, 0, 0, by + size / 2 + 4);
	}

	private boolean hitCloseX() {
		int size = Config.isAndroid() ? 22 : 18;
		return inBox(x + width - size - 6, y + 5, size, size);
	}

	/**
	 * Case-insensitive substring match on the trimmed query. A blank query returns the catalogue
	 * list itself, so callers must not modify the result.
	 */
	private List<DestRow> filteredCatalogue() {
		if (searchQuery == null || searchQuery.trim().isEmpty()) {
			return catalogue;
		}
		String q = searchQuery.trim().toLowerCase(Locale.ENGLISH);
		List<DestRow> out = new ArrayList<>();
		for (DestRow dr : catalogue) {
			if (dr.name.toLowerCase(Locale.ENGLISH).contains(q)) {
				out.add(dr);
			}
		}
		return out;
	}

	/**
	 * Linear search by slot number; returns null when no row has that slot.
	 */
	private SlotRow findSlot(int slot) {
		for (SlotRow sr : slots) {
			if (sr.slot == slot) {
				return sr;
			}
		}
		return null;
	}

	/**
	 * Unrecognised tokens show as "None".
	 */
	private String tierLabel() {
		if ("silver".equals(tierToken)) {
			return "Silver";
		}
		if ("gold".equals(tierToken)) {
			return "Gold";
		}
		if ("platinum".equals(tierToken)) {
			return "Platinum";
		}
		if ("gold_platinum".equals(tierToken)) {
			return "Gold + Platinum";
		}
		return "None";
	}

	/**
	 * Desktop clamps between MIN and PREF. Android then overrides that with the full screen minus
	 * a 4 px inset, so 800x480 gives 792x472 at (4,4). The origin is centred and never negative.
	 */
	private void layout() {
		int screenW = mc.getGameWidth();
		int screenH = mc.getGameHeight();
		boolean android = Config.isAndroid();
		int inset = android ? 4 : 16;
		int maxW = android ? Math.max(PREF_W, screenW - inset * 2) : PREF_W;
		int maxH = android ? Math.max(PREF_H, screenH - inset * 2) : PREF_H;
		int minW = android ? Math.min(MIN_W, screenW - inset * 2) : MIN_W;
		int minH = android ? Math.min(MIN_H, screenH - inset * 2) : MIN_H;
		width = Math.min(maxW, Math.max(minW, screenW - inset * 2));
		height = Math.min(maxH, Math.max(minH, screenH - inset * 2));
		if (android) {
			width = Math.max(minW, screenW - inset * 2);
			height = Math.max(minH, screenH - inset * 2);
		}
		x = Math.max(0, (screenW - width) / 2);
		y = Math.max(0, (screenH - height) / 2);
	}

	/**
	 * Button and search-box height: 22 on desktop, 36 on Android screens under 480 wide, 32
	 * otherwise.
	 */
	private int touchH() {
		if (!Config.isAndroid()) {
			return 22;
		}
		return mc.getGameWidth() < 480 ? 36 : 32;
	}

	private int headerH() {
		return Config.isAndroid() ? 36 : 28;
	}

	private void button(MudClientGraphics s, int bx, int by, int bw, int bh, String label) {
		button(s, bx, by, bw, bh, label, true);
	}

	/**
	 * Hover highlighting applies only to enabled buttons.
	 */
	private void button(MudClientGraphics s, int bx, int by, int bw, int bh, String label, boolean enabled) {
		boolean hover = enabled && inBox(bx, by, bw, bh);
		int bg = !enabled ? 0x222830 : (hover ? 0x3A4A5E : ROW);
		int border = !enabled ? 0x555A63 : (hover ? GOLD : MUTED);
		int fg = !enabled ? 0x777B82 : (hover ? 0xFFFFFF : 0xE0D8C0);
		s.drawBoxAlpha(bx, by, bw, bh, bg, 180);
		s.drawBoxBorder(bx, bw, by, bh, border);
		s.drawColoredStringCentered(bx + bw / 2, fit(s, label, bw - 4), fg, 0, 0, by + bh / 2 + 4);
	}

	private boolean inBox(int bx, int by, int bw, int bh) {
		int mx = mc.getMouseX();
		int my = mc.getMouseY();
		return mx >= bx && mx < bx + bw && my >= by && my < by + bh;
	}

	/**
	 * A lone "-" field decodes to an empty string; everything else passes through as is.
	 */
	private static String decodeWire(String raw) {
		return raw == null || "-".equals(raw) ? "" : raw;
	}

	/**
	 * Any failure, including a null field, returns the fallback.
	 */
	private static int parseInt(String raw, int fallback) {
		try {
			return Integer.parseInt(raw.trim());
		} catch (Exception ignored) {
			return fallback;
		}
	}

	private static long parseLong(String raw, long fallback) {
		try {
			return Long.parseLong(raw.trim());
		} catch (Exception ignored) {
			return fallback;
		}
	}

	/**
	 * Drops one character at a time from the end until the text fits. It never goes below one
	 * character, so a single wide glyph may still overflow, and no ellipsis is added.
	 */
	private static String fit(MudClientGraphics s, String text, int maxWidth) {
		if (text == null) {
			return "";
		}
		if (s.stringWidth(0, text) <= maxWidth) {
			return text;
		}
		String out = text;
		while (out.length() > 1 && s.stringWidth(0, out) > maxWidth) {
			out = out.substring(0, out.length() - 1);
		}
		return out;
	}
}
