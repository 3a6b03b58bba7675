/*
 * Tracks a timed double-experience status pushed by marker-prefixed server messages, counts it
 * down locally, and shows it as a draggable 32px bubble on the game viewport with an expandable
 * detail panel. applyServerMessage sets the active flag, the remaining seconds and the sync time,
 * and displayedSecondsRemaining extrapolates from them. Each frame, handleInput (desktop) or the
 * android pointer callbacks update the press and drag state, and draw lays out and paints; both
 * first call ensurePosition, which loads the saved position lazily. The position is stored as a
 * fraction of the viewport minus the icon size, so it survives size changes. Saves are throttled
 * during a drag and forced on release.
 */
package org.alredor.interfaces.misc;

import java.util.Locale;

import org.alredor.client.model.Sprite;
import org.alredor.core.Config;
import org.alredor.core.graphics.two.MudClientGraphics;
import org.alredor.core.mudclient;

/**
 * Active Double Exp bubble: draggable bubble on the game viewport, click-to-expand time left.
 * Status arrives via {@link #MARKER} server messages.
 */
public final class DoubleExpHud {
	/**
	 * Messages must begin with exactly this prefix; the rest is parsed by applyServerMessage.
	 */
	public static final String MARKER = "@@dxp:v1@@";
	/**
	 * Looked up through the surface in resolveCustomSprite; when no sprite resolves, the bubble is
	 * drawn procedurally instead.
	 */
	public static final String SPRITE_KEY = "gui:dxp_bubble";
	public static final int ICON_SIZE = 32;

	private static final int PANEL_BG = 0x101018;
	private static final int GOLD = 0xffd23c;
	private static final int AMBER = 0xb45a0a;
	private static final int CORE = 0xdc7814;
	private static final int RIM = 0xffe64a;
	private static final int CLOSE_BG = 0x5a1010;
	private static final int HINT = 0xa0a8b8;
	private static final int HIGHLIGHT = 0xffe68c;
	/**
	 * A press becomes a drag once the pointer moves more than this many pixels from the press
	 * point on either axis; Android uses the larger value.
	 */
	private static final int DRAG_THRESHOLD_PX = 6;
	private static final int DRAG_THRESHOLD_ANDROID_PX = 10;
	public static final int TOOLTIP_PAD = 6;
	private static final int LINE_H = 12;
	private static final int HINT_H = 11;
	private static final int PANEL_GAP = 6;
	private static final int CLOSE_SIZE = 14;
	/**
	 * Minimum gap between non-forced saves while dragging, so each move frame does not rewrite the
	 * setting.
	 */
	private static final long POSITION_SAVE_DELAY_MS = 250L;
	/**
	 * Window in which a second Android tap on an open panel hides it.
	 */
	private static final long DOUBLE_CLICK_MS = 400L;
	/**
	 * An open detail panel hides itself after this long without being opened again or dragged.
	 */
	private static final long DETAIL_IDLE_MS = 60_000L;

	/**
	 * Account-scoped setting key; its value is "nx,ny" with six decimals, as written by
	 * normalizedPosition.
	 */
	public static final String POSITION_KEY = "double_exp_bubble_position_v1";

	private boolean active;
	/**
	 * Seconds left as of syncedAtMs, or -1 while untimed.
	 */
	private long secondsRemaining = 0L;
	/** True when server sent negative seconds (untimed until server clears). */
	private boolean untimed;
	private long syncedAtMs; // System.currentTimeMillis when meter was received
	/**
	 * -1 means not yet placed; ensurePosition reloads the position while either coordinate is
	 * negative.
	 */
	private int x = -1;
	private int y = -1;
	/**
	 * Union bounding box of the icon and the open detail box, recomputed by layoutPanel.
	 */
	private int panelW = ICON_SIZE;
	private int panelH = ICON_SIZE;
	/**
	 * Detail box rectangle, meaningful only while detailOpen; shared by hit tests and drawDetail.
	 */
	private int detailBoxX;
	private int detailBoxY;
	private int detailBoxW;
	private int detailBoxH;
	private boolean detailOpen;
	private long detailUntilMs;
	private long lastToggleTapMs;
	/**
	 * Set while a press that started on the bubble or panel is not yet released; pressX and pressY
	 * hold its origin for threshold checks.
	 */
	private boolean pressOnChip;
	private int pressX;
	private int pressY;
	/**
	 * Offset from the bubble's corner to the grab point, so the bubble keeps the same spot under
	 * the pointer while it moves.
	 */
	private int dragOffsetX;
	private int dragOffsetY;
	private boolean dragging;
	/**
	 * Set while an Android finger that went down on the bubble owns the touch; handleInput then
	 * swallows mouse input.
	 */
	private boolean touchOwned;
	private long lastPositionSave;
	/**
	 * Last value written or loaded, compared so an unchanged position is not saved again.
	 */
	private String lastSavedNormalized = "";
	private boolean positionLoaded;

	/** @return true if the message was a DXP update. */
	public boolean applyServerMessage(String message) {
		if (message == null || !message.startsWith(MARKER)) {
			return false;
		}
		String body = message.substring(MARKER.length());
		// Tab, pipe and equals all separate fields, and limit -1 keeps empty fields. Example:
		// "@@dxp:v1@@|ON|3600" gives ["", "ON", "3600"], and the leading empty field is dropped
		// below, giving ["ON", "3600"].
		String[] parts = body.split("[\\t|=]", -1);
		if (parts.length > 0 && parts[0].isEmpty()) {
			String[] shifted = new String[parts.length - 1];
			System.arraycopy(parts, 1, shifted, 0, shifted.length);
			parts = shifted;
		}
		// An empty body splits to [""], which is empty after the shift, so it counts as a clear.
		if (parts.length < 1) {
			clear();
			return true;
		}
		String verb = parts[0].trim();
		if ("CLEAR".equalsIgnoreCase(verb)) {
			clear();
			return true;
		}
		// Any verb other than ON or CLEAR also hides the bubble.
		if (!"ON".equalsIgnoreCase(verb)) {
			clear();
			return true;
		}
		active = true;
		// Missing or non-numeric seconds stay 0, so isActive reports false right away and nothing
		// is shown.
		long parsedSeconds = 0L;
		if (parts.length > 1) {
			try {
				parsedSeconds = Long.parseLong(parts[1].trim());
			} catch (NumberFormatException ignored) {
			}
		}
		// Any negative count means untimed: shown until the server clears it, with no countdown.
		if (parsedSeconds < 0L) {
			untimed = true;
			secondsRemaining = -1L;
		} else {
			untimed = false;
			secondsRemaining = Math.max(0L, parsedSeconds);
		}
		// Anchors the local countdown; later reads subtract whole seconds elapsed since this
		// moment.
		syncedAtMs = System.currentTimeMillis();
		return true;
	}

	/**
	 * Resets status and interaction state but keeps x, y and positionLoaded, so the next
	 * activation reappears in the same place.
	 */
	public void clear() {
		active = false;
		secondsRemaining = 0L;
		syncedAtMs = 0L;
		untimed = false;
		dragging = false;
		pressOnChip = false;
		touchOwned = false;
		detailOpen = false;
		detailUntilMs = 0L;
		lastToggleTapMs = 0L;
	}

	public boolean isActive() {
		if (!active) {
			return false;
		}
		if (untimed) {
			return true;
		}
		long left = displayedSecondsRemaining();
		return left > 0L;
	}

	/** Countdown extrapolated from last server sync (smooth 1s ticks). -1 = untimed. */
	public long displayedSecondsRemaining() {
		if (!active) {
			return 0L;
		}
		if (untimed) {
			return -1L;
		}
		if (syncedAtMs <= 0L) {
			return Math.max(0L, secondsRemaining);
		}
		// Integer division ticks once per full second. Example: 90 seconds synced 2500 ms ago
		// gives elapsed 2, so 88 is returned.
		long elapsedSec = (System.currentTimeMillis() - syncedAtMs) / 1000L;
		if (elapsedSec <= 0L) {
			return Math.max(0L, secondsRemaining);
		}
		long left = secondsRemaining - elapsedSec;
		// Reaching zero also flips active off, so the bubble stays hidden until a new ON message
		// arrives.
		if (left <= 0L) {
			active = false;
			return 0L;
		}
		return left;
	}

	public String formatRemaining() {
		long left = displayedSecondsRemaining();
		if (left < 0L) {
			return "UNTIMED";
		}
		if (left <= 0L) {
			return "0 HR : 00 M : 00 S";
		}
		// Example: 3725 seconds gives h=1, m=2, s=5, shown as "1 HR : 02 M : 05 S".
		long h = left / 3600L;
		long m = (left % 3600L) / 60L;
		long s = left % 60L;
		return String.format("%d HR : %02d M : %02d S", h, m, s);
	}

	private int dragThresholdPx() {
		return Config.isAndroid() ? DRAG_THRESHOLD_ANDROID_PX : DRAG_THRESHOLD_PX;
	}

	public int getX() {
		return x;
	}

	public int getY() {
		return y;
	}

	public int getPanelWidth() {
		return panelW;
	}

	public int getPanelHeight() {
		return panelH;
	}

	/**
	 * Hits the icon square or, while the panel is open, the detail box; every range includes its
	 * left and top edges and excludes its right and bottom edges.
	 */
	public boolean contains(int mx, int my) {
		if (!isActive()) {
			return false;
		}
		if (isIconHit(mx, my)) {
			return true;
		}
		return detailOpen && detailBoxW > 0 && detailBoxH > 0
			&& mx >= detailBoxX && mx < detailBoxX + detailBoxW
			&& my >= detailBoxY && my < detailBoxY + detailBoxH;
	}

	public boolean isIconHit(int mx, int my) {
		return isActive()
			&& mx >= x && mx < x + ICON_SIZE
			&& my >= y && my < y + ICON_SIZE;
	}

	public boolean isCloseHit(int mx, int my) {
		if (!isActive() || !detailOpen) {
			return false;
		}
		// Close button sits in the top-right corner inset by 2px, the same formula drawDetail
		// uses; the slop widens the hit area on Android to 6px per side.
		int cx = detailBoxX + detailBoxW - CLOSE_SIZE - 2;
		int cy = detailBoxY + 2;
		int slop = Config.isAndroid() ? 6 : 2;
		return mx >= cx - slop && mx < cx + CLOSE_SIZE + slop
			&& my >= cy - slop && my < cy + CLOSE_SIZE + slop;
	}

	/** Finger on Android owns touch from DXP icon through release. */
	public boolean androidCapturesPointer() {
		return isActive() && (touchOwned || dragging);
	}

	/** Desktop: whether a right-hold at this point lands on the bubble or its detail panel. */
	public boolean desktopRightHoldHit(int mx, int my) {
		return isActive() && !Config.isAndroid() && contains(mx, my);
	}

	public boolean desktopRightHoldActive() {
		return isActive() && !Config.isAndroid() && (pressOnChip || dragging);
	}

	public void androidPointerDown(int mx, int my) {
		// Presses outside the bubble and panel are ignored so the game still receives them; a
		// press on the close button acts on the down event.
		if (!isActive() || !contains(mx, my)) {
			return;
		}
		if (isCloseHit(mx, my)) {
			hideDetail();
			return;
		}
		touchOwned = true;
		pressOnChip = true;
		pressX = mx;
		pressY = my;
		dragOffsetX = mx - x;
		dragOffsetY = my - y;
		dragging = false;
	}

	public void androidPointerMove(mudclient mc, int mx, int my) {
		// Moves matter only after a press was captured in androidPointerDown.
		if (!touchOwned && !dragging) {
			return;
		}
		int threshold = dragThresholdPx();
		if (!dragging) {
			// Example with the Android threshold of 10: a press at (100,100) that moves to
			// (111,100) starts a drag, while a move to (110,110) does not.
			if (Math.abs(mx - pressX) > threshold || Math.abs(my - pressY) > threshold) {
				dragging = true;
				// Clearing the tap time stops a drag between two taps from counting as a double
				// tap.
				lastToggleTapMs = 0L;
			} else {
				return;
			}
		}
		// No snapping while dragging, so the bubble can pass over the menu bar; the release snaps
		// it clear.
		moveTo(mc, mx - dragOffsetX, my - dragOffsetY, false);
		savePositionIfChanged(mc, false);
		bumpDetailIdle();
	}

	public void androidPointerUp(mudclient mc, int mx, int my) {
		if (dragging) {
			// Release places the bubble with menu-bar avoidance and forces a save, bypassing the
			// throttle.
			moveTo(mc, mx - dragOffsetX, my - dragOffsetY, true);
			savePositionIfChanged(mc, true);
		} else if (pressOnChip) {
			if (isCloseHit(mx, my)) {
				hideDetail();
			} else if (isIconHit(mx, my) || contains(pressX, pressY)) {
				onToggleTap();
			}
		}
		// Touch state is reset on every release, whatever branch ran.
		touchOwned = false;
		dragging = false;
		pressOnChip = false;
	}

	public void androidPointerCancel() {
		touchOwned = false;
		dragging = false;
		pressOnChip = false;
	}

	/** @return true if input was consumed (so game world does not treat the click as movement). */
	public boolean handleInput(mudclient mc) {
		// Ensures a position, expires an idle panel and refreshes the layout before any hit test,
		// so the detail rectangle is current.
		if (!isActive() || mc == null) {
			return false;
		}
		ensurePosition(mc);
		expireDetailIfIdle();
		layoutPanel(mc);

		// While an Android finger owns the touch, the click is consumed every frame so the game
		// does not act on it.
		if (touchOwned) {
			if (dragging) {
				moveTo(mc, mc.getMouseX() - dragOffsetX, mc.getMouseY() - dragOffsetY, false);
				savePositionIfChanged(mc, false);
				bumpDetailIdle();
			}
			mc.setMouseClick(0);
			mc.lastMouseButtonDown = 0;
			return true;
		}

		int mx = mc.getMouseX();
		int my = mc.getMouseY();
		boolean inside = contains(mx, my);
		int button = mc.getMouseButtonDown();
		int click = mc.getMouseClick();
		boolean leftDown = button == 1;
		boolean leftClick = click == 1;
		boolean rightDown = button == 2;
		// A right press seen only as the previous button still counts as a right click.
		boolean rightClick = click == 2 || mc.lastMouseButtonDown == 2;
		int threshold = dragThresholdPx();

		// A desktop drag is held with the right button; once it is released, the grab ends and the
		// bubble is snapped and saved with force.
		if (dragging) {
			if (!rightDown) {
				dragging = false;
				pressOnChip = false;
				mc.endDesktopHudRightGrab();
				moveTo(mc, x, y, true);
				savePositionIfChanged(mc, true);
				mc.setMouseClick(0);
				mc.lastMouseButtonDown = 0;
				return true;
			}
			moveTo(mc, mx - dragOffsetX, my - dragOffsetY, false);
			savePositionIfChanged(mc, false);
			bumpDetailIdle();
			mc.setMouseClick(0);
			mc.lastMouseButtonDown = 0;
			return true;
		}

		// Input away from the bubble, with no press in progress, goes to the game unchanged.
		if (!inside && !pressOnChip) {
			return false;
		}

		if ((leftClick || leftDown || rightDown || rightClick) && isCloseHit(mx, my)) {
			hideDetail();
			mc.setMouseClick(0);
			mc.lastMouseButtonDown = 0;
			return true;
		}

		// A plain left press or click on the bubble is not consumed, so the game may still act on
		// it.
		if ((leftDown || leftClick) && !rightDown && !rightClick && !pressOnChip) {
			return false;
		}

		// The first right-press frame records the origin and offset and tells the client a HUD
		// right-grab began; later frames reuse them.
		if ((rightDown || rightClick) && (inside || pressOnChip)) {
			if (!pressOnChip) {
				pressOnChip = true;
				pressX = mx;
				pressY = my;
				dragOffsetX = mx - x;
				dragOffsetY = my - y;
				if (rightDown || rightClick) {
					mc.beginDesktopHudRightGrab();
				}
			}
			// Moving past the threshold turns the hold into a drag that starts from this frame.
			if (Math.abs(mx - pressX) > threshold || Math.abs(my - pressY) > threshold) {
				dragging = true;
				lastToggleTapMs = 0L;
				moveTo(mc, mx - dragOffsetX, my - dragOffsetY, false);
				savePositionIfChanged(mc, false);
				bumpDetailIdle();
			}
			mc.setMouseClick(0);
			mc.lastMouseButtonDown = 0;
			return true;
		}

		// The right button was released after a press: within the threshold it is a tap that
		// toggles the panel or closes it from the X, otherwise the bubble is snapped and saved.
		if (pressOnChip && !rightDown) {
			boolean tap = Math.abs(mx - pressX) <= threshold && Math.abs(my - pressY) <= threshold;
			pressOnChip = false;
			mc.endDesktopHudRightGrab();
			if (tap) {
				if (isCloseHit(mx, my)) {
					hideDetail();
				} else {
					onToggleTap();
				}
			} else {
				moveTo(mc, x, y, true);
				savePositionIfChanged(mc, true);
			}
			mc.setMouseClick(0);
			mc.lastMouseButtonDown = 0;
			return true;
		}

		return inside && (rightDown || rightClick);
	}

	public void draw(mudclient mc) {
		if (!isActive() || mc == null) {
			return;
		}
		if (mc.getSurface() == null) {
			return;
		}
		ensurePosition(mc);
		expireDetailIfIdle();
		MudClientGraphics g = mc.getSurface();
		// Layout runs before and after keepInViewport, because the clamp may move the bubble and
		// the detail box must anchor to the final position.
		layoutPanel(mc);
		keepInViewport(mc);
		layoutPanel(mc);
		drawIcon(g, mc);
		if (detailOpen) {
			drawDetail(g);
		}
	}

	private void onToggleTap() {
		// Desktop taps toggle. On Android a single tap opens the panel or keeps it open, and a
		// second tap within 400 ms hides it. Example: taps at 0 ms and 300 ms open then hide; taps
		// at 0 ms and 500 ms leave it open.
		if (!Config.isAndroid()) {
			if (detailOpen) {
				hideDetail();
			} else {
				openDetail();
			}
			return;
		}
		long now = System.currentTimeMillis();
		if (detailOpen && lastToggleTapMs > 0L && now - lastToggleTapMs <= DOUBLE_CLICK_MS) {
			hideDetail();
			lastToggleTapMs = 0L;
			return;
		}
		openDetail();
		lastToggleTapMs = now;
	}

	private void openDetail() {
		detailOpen = true;
		bumpDetailIdle();
	}

	private void hideDetail() {
		// Collapsing also shrinks the panel bounds back to the icon square.
		detailOpen = false;
		detailUntilMs = 0L;
		lastToggleTapMs = 0L;
		panelW = ICON_SIZE;
		panelH = ICON_SIZE;
	}

	private void bumpDetailIdle() {
		// The idle deadline is only extended while the panel is open; openDetail sets it first.
		if (detailOpen) {
			detailUntilMs = System.currentTimeMillis() + DETAIL_IDLE_MS;
		}
	}

	private void expireDetailIfIdle() {
		if (!detailOpen) {
			return;
		}
		if (System.currentTimeMillis() > detailUntilMs) {
			hideDetail();
		}
	}

	/** Bounds: 32px bubble + optional detail panel below (or above if near bottom). */
	private void layoutPanel(mudclient mc) {
		// A closed panel collapses to the icon, and the detail rectangle shrinks to zero size at
		// the icon corner.
		if (!detailOpen || mc == null || mc.getSurface() == null) {
			panelW = ICON_SIZE;
			panelH = ICON_SIZE;
			detailBoxW = 0;
			detailBoxH = 0;
			detailBoxX = x;
			detailBoxY = y;
			return;
		}
		MudClientGraphics g = mc.getSurface();
		String timeLine = "Time left: " + formatRemaining();
		String hintLine = moveHint();
		int headerW = Math.max(
			Math.max(g.stringWidth(0, "Double Exp active"), g.stringWidth(0, timeLine)),
			g.stringWidth(0, hintLine));
		// Width is the widest of the three lines plus 20, at least 150, plus padding on both
		// sides; height is 12+24+11 = 47.
		detailBoxW = Math.max(headerW + 20, 150) + TOOLTIP_PAD * 2;
		detailBoxH = TOOLTIP_PAD * 2 + LINE_H * 2 + HINT_H;

		int vw = mc != null ? Math.max(1, mc.getGameWidth()) : 512;
		int vh = mc != null ? Math.max(1, mc.getGameHeight()) : 334;
		int below = y + ICON_SIZE + PANEL_GAP;
		int above = y - PANEL_GAP - detailBoxH;
		int detailY = below;
		// Folds above when the box would overflow the bottom and either it fits above, or more
		// room lies above the icon than below. Example: viewport height 334, y=290 gives below=328
		// and 328+47 > 334; above=237 ≥ 0, so it folds above.
		boolean foldAbove = below + detailBoxH > vh
			&& (above >= 0 || Math.max(0, vh - (y + ICON_SIZE)) < Math.max(0, y));
		if (foldAbove) {
			detailY = above;
		}
		// The clamp keeps the box on screen vertically even when it fits neither above nor below.
		detailBoxY = clamp(detailY, 0, Math.max(0, vh - detailBoxH));
		detailBoxX = x;
		// Shifted left so the right edge stays visible, then pinned at 0 if the box is wider than
		// the viewport.
		if (detailBoxX + detailBoxW > vw) {
			detailBoxX = vw - detailBoxW;
		}
		if (detailBoxX < 0) {
			detailBoxX = 0;
		}

		// Panel bounds are the union of the icon square and the detail box.
		int left = Math.min(x, detailBoxX);
		int top = Math.min(y, detailBoxY);
		int right = Math.max(x + ICON_SIZE, detailBoxX + detailBoxW);
		int bottom = Math.max(y + ICON_SIZE, detailBoxY + detailBoxH);
		panelW = Math.max(ICON_SIZE, right - left);
		panelH = Math.max(ICON_SIZE, bottom - top);
	}

	private String moveHint() {
		return Config.isAndroid()
			? "Tap show \u00b7 Drag move \u00b7 Double-tap hide"
			: "Right-drag move \u00b7 Right-click hide";
	}

	private void drawIcon(MudClientGraphics g, mudclient mc) {
		Sprite custom = resolveCustomSprite(mc);
		if (custom != null) {
			g.drawSprite(custom, x, y);
		} else {
			drawBubble(g, x, y);
		}
	}

	private void drawDetail(MudClientGraphics g) {
		String timeLine = "Time left: " + formatRemaining();
		String hintLine = moveHint();
		boolean dragHighlight = dragging;
		g.drawBoxAlpha(detailBoxX, detailBoxY, detailBoxW, detailBoxH, PANEL_BG, dragHighlight ? 245 : 230);
		g.drawBoxBorder(detailBoxX, detailBoxW, detailBoxY, detailBoxH,
			dragHighlight ? RIM : GOLD);

		int lx = detailBoxX + TOOLTIP_PAD;
		int ly = detailBoxY + TOOLTIP_PAD + 10;
		g.drawString("Double Exp active", lx, ly, GOLD, 0);
		ly += LINE_H;
		g.drawString(timeLine, lx, ly, 0xFFFFFF, 0);
		ly += LINE_H;
		g.drawString(hintLine, lx, ly, HINT, 0);

		int cx = detailBoxX + detailBoxW - CLOSE_SIZE - 2;
		int cy = detailBoxY + 2;
		g.drawBoxAlpha(cx, cy, CLOSE_SIZE, CLOSE_SIZE, CLOSE_BG, 230);
		g.drawBoxBorder(cx, CLOSE_SIZE, cy, CLOSE_SIZE, 0xff6666);
		g.drawString("X", cx + 4, cy + 11, 0xffffff, 0);
	}

	private Sprite resolveCustomSprite(mudclient mc) {
		try {
			// Any failure while resolving falls back to the drawn bubble rather than breaking the
			// frame.
			return mc.getSurface().resolveCustomSpriteLocation(SPRITE_KEY);
		} catch (Throwable ignored) {
			return null;
		}
	}

	/** Floating bubble drawn on the game viewport. */
	private void drawBubble(MudClientGraphics g, int ox, int oy) {
		// Concentric fills from the dark outline to the core, then a small highlight and a
		// translucent rim over everything.
		int ring = 15;
		int cx = ox + ICON_SIZE / 2;
		int cy = oy + ICON_SIZE / 2;
		g.drawCircle(cx, cy, ring, 0x120c04, 255, 0);
		g.drawCircle(cx, cy, ring - 1, GOLD, 255, 0);
		g.drawCircle(cx, cy, ring - 3, AMBER, 255, 0);
		g.drawCircle(cx, cy, ring - 5, 0x8c2808, 255, 0);
		g.drawCircle(cx, cy, ring - 8, CORE, 255, 0);
		g.drawCircle(ox + 12, oy + 11, 3, HIGHLIGHT, 220, 0);
		g.drawCircle(cx, cy, ring, RIM, 90, 0);
		g.drawShadowText("2x", cx, oy + 20, 0xfff03c, 1, true);
	}

	private void ensurePosition(mudclient mc) {
		// Loads the saved position once, or the default centre-top position if none parses, then
		// clamps it. The result is recorded so the next save check does not write it straight
		// back.
		if (positionLoaded && x >= 0 && y >= 0) {
			return;
		}
		positionLoaded = true;
		String saved = mc.loadAccountScopedClientSetting(POSITION_KEY, "");
		double[] norm = parseNormalized(saved);
		if (norm != null) {
			int[] pos = fromNormalized(mc, norm[0], norm[1]);
			x = pos[0];
			y = pos[1];
		} else {
			applyDefaultCenterTop(mc);
		}
		keepInViewport(mc);
		lastSavedNormalized = normalizedPosition(mc);
	}

	private void applyDefaultCenterTop(mudclient mc) {
		int vw = mc != null ? Math.max(1, mc.getGameWidth()) : 512;
		int vh = mc != null ? Math.max(1, mc.getGameHeight()) : 334;
		int maxX = Math.max(0, vw - ICON_SIZE);
		int maxY = Math.max(0, vh - ICON_SIZE);
		// Centered horizontally, just below the top of the HUD menu bar.
		int topMargin = mc != null ? Math.max(4, mc.getHudMenuBarY() + 1) : 6;
		x = maxX / 2;
		y = clamp(topMargin, 0, maxY);
	}

	private void keepInViewport(mudclient mc) {
		// Re-clamps the current position and applies menu-bar avoidance unless dragging.
		moveTo(mc, x, y);
	}

	private void moveTo(mudclient mc, int newX, int newY) {
		moveTo(mc, newX, newY, !dragging);
	}

	private void moveTo(mudclient mc, int newX, int newY, boolean snapToBar) {
		// Clamps the top-left corner so the whole 32px icon stays inside the viewport.
		int vw = mc != null ? Math.max(1, mc.getGameWidth()) : 512;
		int vh = mc != null ? Math.max(1, mc.getGameHeight()) : 334;
		int maxX = Math.max(0, vw - ICON_SIZE);
		int maxY = Math.max(0, vh - ICON_SIZE);
		x = clamp(newX, 0, maxX);
		y = clamp(newY, 0, maxY);
		if (snapToBar) {
			avoidHudMenuBar(mc, maxX, maxY);
		}
	}

	/** Keep bubble clear of the HUD menu bar. */
	private void avoidHudMenuBar(mudclient mc, int maxX, int maxY) {
		if (mc == null) {
			return;
		}
		int bx = mc.getHudMenuBarX();
		int by = mc.getHudMenuBarY();
		int bw = mc.getHudMenuBarWidth();
		int bh = mc.getHudMenuBarHeight();
		// A bar with no width or height is treated as absent.
		if (bw <= 0 || bh <= 0) {
			return;
		}
		boolean overlapX = x + ICON_SIZE > bx && x < bx + bw;
		boolean overlapY = y + ICON_SIZE > by && y < by + bh;
		if (!overlapX || !overlapY) {
			return;
		}
		// First choice is the slot just left of the bar at the same height; second is just below
		// the bar.
		int leftSlot = bx - ICON_SIZE;
		if (leftSlot >= 0) {
			x = clamp(leftSlot, 0, maxX);
			return;
		}
		int belowY = by + bh;
		if (belowY <= maxY) {
			y = clamp(belowY, 0, maxY);
			return;
		}
		// Last resort: pull left, no further right than just before the bar.
		x = clamp(Math.min(x, Math.max(0, bx - 1)), 0, maxX);
	}

	private void savePositionIfChanged(mudclient mc, boolean force) {
		if (mc == null) {
			return;
		}
		String normalized = normalizedPosition(mc);
		// A forced save always writes, even when the value is unchanged; a non-forced save also
		// waits out the 250 ms throttle.
		if (normalized.equals(lastSavedNormalized) && !force) {
			return;
		}
		long now = System.currentTimeMillis();
		if (!force && now - lastPositionSave < POSITION_SAVE_DELAY_MS) {
			return;
		}
		mc.saveAccountScopedClientSetting(POSITION_KEY, normalized);
		lastSavedNormalized = normalized;
		lastPositionSave = now;
	}

	/** Applies a saved account-scoped position. */
	public void applyAccountPosition(mudclient mc, String saved) {
		double[] norm = parseNormalized(saved);
		// Interaction state is reset too, so a drag in progress does not override the applied
		// position.
		if (norm == null || mc == null) {
			return;
		}
		int[] pos = fromNormalized(mc, norm[0], norm[1]);
		x = pos[0];
		y = pos[1];
		positionLoaded = true;
		dragging = false;
		pressOnChip = false;
		touchOwned = false;
		keepInViewport(mc);
		lastSavedNormalized = normalizedPosition(mc);
	}

	private String normalizedPosition(mudclient mc) {
		int vw = Math.max(0, mc.getGameWidth() - ICON_SIZE);
		int vh = Math.max(0, mc.getGameHeight() - ICON_SIZE);
		// Fraction of the usable range, clamped to 0..1. Example: game width 512 leaves 480, so
		// x=240 gives 0.500000. Locale.ENGLISH keeps a dot decimal, so the comma separator stays
		// unambiguous for parseNormalized.
		double nx = vw == 0 ? 0.0 : clampD((double) x / vw, 0.0, 1.0);
		double ny = vh == 0 ? 0.0 : clampD((double) y / vh, 0.0, 1.0);
		return String.format(Locale.ENGLISH, "%.6f,%.6f", nx, ny);
	}

	private int[] fromNormalized(mudclient mc, double nx, double ny) {
		int vw = Math.max(0, mc.getGameWidth() - ICON_SIZE);
		int vh = Math.max(0, mc.getGameHeight() - ICON_SIZE);
		// Inverse of normalizedPosition, rounded to the nearest pixel: 0.5 × 480 gives 240.
		return new int[] {
			(int) Math.round(clampD(nx, 0.0, 1.0) * vw),
			(int) Math.round(clampD(ny, 0.0, 1.0) * vh),
		};
	}

	private static double[] parseNormalized(String raw) {
		// Returns null for blank text, for text without exactly two comma-separated fields, or for
		// text that fails to parse; callers then keep or default the position.
		if (raw == null || raw.trim().isEmpty()) {
			return null;
		}
		String[] parts = raw.trim().split(",");
		if (parts.length != 2) {
			return null;
		}
		try {
			return new double[] {
				Double.parseDouble(parts[0].trim()),
				Double.parseDouble(parts[1].trim()),
			};
		} catch (NumberFormatException ex) {
			return null;
		}
	}

	private static int clamp(int value, int min, int max) {
		return value < min ? min : (value > max ? max : value);
	}

	private static double clampD(double value, double min, double max) {
		return value < min ? min : (value > max ? max : value);
	}
}
