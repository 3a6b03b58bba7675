/*
 * Draws the landscape editor's on-screen overlays each frame and routes key presses to the command
 * palette. drawAll does nothing unless the manager reports the editor active; it first stores the
 * local player's name into the manager, then paints strips in a fixed order so later ones land on
 * top: staff strip, undo bar, pending elevation meter, walkability/height grid, ghost prefab hint
 * and finally the palette. handlePaletteKey is the input side and consumes keys only while the
 * palette is open.
 */
package org.alredor.core.editor;

import java.util.List;

import org.alredor.core.ORSCharacter;
import org.alredor.core.graphics.two.MudClientGraphics;
import org.alredor.core.mudclient;

/**
 * In-game overlay HUD for staff landscape tools (undo stack, pending elev strokes).
 * Draws on top of the 3D viewport; does not modify editor layout metrics.
 */
public final class EditorOverlayHud {

	/**
	 * Only static members are used; no instance is ever made.
	 */
	private EditorOverlayHud() {
	}

	public static void drawAll(mudclient mc, LandscapeEditorManager mgr) {
		if (mc == null || mgr == null || !mgr.isEditorActive()) {
			return;
		}
		try {
			// Starts empty so a failing lookup, or a player with neither name, still overwrites
			// the stored user; drawStaffStrip then shows "staff" for an empty value.
			String user = "";
			try {
				ORSCharacter me = mc.getLocalPlayer();
				// The display name wins; the account name is used only when the display name is
				// null.
				if (me != null && me.displayName != null) {
					user = me.displayName;
				} else if (me != null && me.accountName != null) {
					user = me.accountName;
				}
			} catch (Exception ignored) {
			}
			mgr.setLocalEditorUser(user);
		} catch (Exception ignored) {
		}

		// Order matters for stacking: the staff strip sits at y 8, while the undo bar and the
		// pending meter share y 28 unless the undo bar moves down.
		drawStaffStrip(mc, mgr);
		drawUndoPendingStrip(mc, mgr);
		drawPendingElevStrokeMeter(mc, mgr);
		drawWalkabilityAndHeatmap(mc, mgr);
		drawGhostPrefabHint(mc, mgr);
		drawCommandPalette(mc, mgr);
	}

	/** Undo/redo counts, destructive arm and floor tool state; hidden when there is nothing to show. */
	private static void drawUndoPendingStrip(mudclient mc, LandscapeEditorManager mgr) {
		// The bar is hidden only when both stacks are empty, no drag has a pending stroke and
		// destructive mode is not armed.
		int u = mgr.getHistory().undoSize();
		int r = mgr.getHistory().redoSize();
		boolean elevBusy = mgr.isElevPaintDragging() && mgr.hasElevStrokePending();
		if (u <= 0 && r <= 0 && !elevBusy && !mgr.isDestructiveArmed()) {
			return;
		}
		// While a stroke is pending during a drag, the pending meter may occupy y 28, so this bar
		// drops to 46 below it.
		int barY = elevBusy ? 46 : 28;
		// The width caps at 440 but keeps a 10 px margin each side on narrow views; a game width
		// of 400 gives 380.
		int barW = Math.min(440, mc.getGameWidth() - 20);
		int barH = 16;
		mc.getSurface().drawBoxAlpha(10, barY, barW, barH, 0x101820, 210);
		// drawBoxBorder is called with x, width, y, height here, unlike the x, y, width, height
		// order of drawBoxAlpha.
		mc.getSurface().drawBoxBorder(10, barW, barY, barH, 0x6688AA);
		// The top undo label is appended only when at least one undo entry exists.
		String tip = mgr.getHistory().peekUndoLabel();
		StringBuilder line = new StringBuilder();
		if (u > 0) {
			line.append("@yel@Undo:@whi@").append(u);
			if (tip != null && tip.length() > 0) {
				line.append(" @cya@").append(tip);
			}
			line.append(" @whi@(Z)");
		} else {
			line.append("@ora@Undo:0");
		}
		if (r > 0) {
			line.append("  @yel@Redo:@whi@").append(r).append(" @whi@(Y)");
		}
		if (mgr.isDestructiveArmed()) {
			line.append("  @ora@DESTRUCT ARMED");
		}
		// The floor tool label appears only in FLOOR mode and when it is not "Paint"; for "Set"
		// the elevation delta follows, for example "Set=5".
		String flbl = mgr.getFloorToolLabel();
		if (flbl != null && !"Paint".equals(flbl) && mgr.getCurrentMode() == EditorMode.FLOOR) {
			line.append("  @gre@").append(flbl);
			if ("Set".equals(flbl)) {
				line.append("@whi@=").append(mgr.getElevationDelta());
			}
		}
		mc.getSurface().drawColoredString(14, barY + 12, line.toString(), 1, 0xFFFFFF, 0);
	}

	/** Thin bar while an elevation paint stroke is pending. */
	private static void drawPendingElevStrokeMeter(mudclient mc, LandscapeEditorManager mgr) {
		// The meter needs an active drag, and then either pending tiles or a pending brush
		// command; with zero tiles it shows the brush wording.
		if (!mgr.isElevPaintDragging()) {
			return;
		}
		int n = mgr.getElevStrokePendingTileCount();
		boolean brushOnly = mgr.hasElevStrokeBrushCommand();
		if (n <= 0 && !brushOnly) {
			return;
		}
		int barW = Math.min(360, mc.getGameWidth() - 20);
		int barH = 16;
		int bx = 10;
		int by = 28;
		mc.getSurface().drawBoxAlpha(bx, by, barW, barH, 0x102000, 210);
		mc.getSurface().drawBoxBorder(bx, barW, by, barH, 0x88FF44);
		String flbl = mgr.getFloorToolLabel();
		// The tile word is pluralised by count: 1 gives "1 tile", 3 gives "3 tiles".
		String line = n > 0
				? "@yel@" + flbl + " pending: @whi@" + n + " tile" + (n == 1 ? "" : "s") + "  @cya@release to commit"
				: "@yel@" + flbl + " pending: @whi@brush tool  @cya@release to commit";
		mc.getSurface().drawColoredString(bx + 4, by + 12, line, 1, 0xFFFFFF, 0);
	}

	/** Staff context strip: user, selection, sector lock, peer stub. */
	private static void drawStaffStrip(mudclient mc, LandscapeEditorManager mgr) {
		// This strip is drawn whenever the editor is active, so the row at y 8 is always taken.
		int barW = Math.min(420, mc.getGameWidth() - 20);
		int barY = 8;
		mc.getSurface().drawBoxAlpha(10, barY, barW, 18, 0x1018, 200);
		mc.getSurface().drawBoxBorder(10, barW, barY, 18, 0x3388AA);
		String user = mgr.getLocalEditorUser();
		if (user == null || user.length() == 0) {
			user = "staff";
		}
		String sector = "unlocked";
		if (mgr.isSectorLock()) {
			// The locked sector name is looked up at the player's current world tile.
			sector = "LOCK " + mgr.getLockedSectorName(mc.getOurPlayerWorldX(), mc.getOurPlayerWorldZ());
		}
		String line = "@cya@Editor @whi@" + user
				+ "  @yel@sel:@whi@" + mgr.getSelectionSet().size()
				+ "  @yel@sector:@whi@" + sector
				+ "  @ora@[multi-staff sync: stub]";
		mc.getSurface().drawColoredString(14, barY + 13, line, 1, 0xFFFFFF, 0);
	}

	private static void drawWalkabilityAndHeatmap(mudclient mc, LandscapeEditorManager mgr) {
		boolean walk = mgr.isShowWalkability();
		boolean heat = mgr.isShowHeightHeatmap();
		if (!walk && !heat) {
			return;
		}
		// The grid is 13 by 13 tiles centred on the player, so half = 6 tiles in each direction.
		int px = mc.getOurPlayerWorldX();
		int pz = mc.getOurPlayerWorldZ();
		// The 130 px grid plus 8 px of padding gives a 138 px backing box starting at ox - 4; the
		// mode caption sits at oy + 10 and cells start at oy + 14.
		int ox = mc.getGameWidth() - 146;
		int oy = 18;
		int cell = 10;
		int half = 6;
		mc.getSurface().drawBoxAlpha(ox - 4, oy, cell * (half * 2 + 1) + 8, 150, 0x000000, 160);
		mc.getSurface().drawColoredString(ox, oy + 10, (walk ? "@red@Walk " : "") + (heat ? "@cya@Heat" : ""), 1, 0xFFFFFF, 0);
		for (int dz = -half; dz <= half; dz++) {
			for (int dx = -half; dx <= half; dx++) {
				int wx = px + dx;
				int wz = pz + dz;
				int sx = ox + (dx + half) * cell;
				int sy = oy + 14 + (dz + half) * cell;
				int c = 0x224422;
				int alpha = 120;
				if (heat) {
					// 64 is used when the snapshot lookup throws.
					int elevByte = 64;
					if (mgr != null) {
						try {
							elevByte = LandscapeEditorService.getInstance().getTileSnapshot(wx, wz).getGroundElevation() & 0xff;
						} catch (Exception ignored) {
						}
					}
					int b = Math.max(0, Math.min(255, elevByte));
					// Higher ground shifts the colour from green to red; elevation 64 gives red
					// 0x40, green 0xBF, blue 0x28, that is 0x40BF28.
					c = (b << 16) | ((255 - b) << 8) | 0x28;
					alpha = 150;
				}
				// Walkability is applied after the heat colour, so any blocked tile is drawn red
				// regardless of height.
				if (walk) {
					int flags = 0;
					try {
						// If the lookup throws, the flags stay 0 and the tile is drawn as
						// walkable.
						flags = LandscapeEditorService.getInstance().getCollisionFlags(wx, wz);
					} catch (Exception ignored2) {
					}
					if (flags != 0) {
						c = 0xAA2222;
						alpha = 180;
					}
				}
				// Drawing cell - 1 pixels leaves a 1 px gap between tiles.
				mc.getSurface().drawBoxAlpha(sx, sy, cell - 1, cell - 1, c, alpha);
			}
		}
		// Outline the player's own tile at the grid centre
		int cx = ox + half * cell;
		int cy = oy + 14 + half * cell;
		mc.getSurface().drawBoxBorder(cx, cell - 1, cy, cell - 1, 0xFFFFFF);
	}

	private static void drawGhostPrefabHint(mudclient mc, LandscapeEditorManager mgr) {
		// Nothing is drawn unless the clipboard holds a ghost prefab.
		org.alredor.core.editor.EditorClipboard.EntityStamp st = mgr.getClipboard().getGhostPrefab();
		if (st == null) {
			return;
		}
		// The hint is offset right of and below the cursor so it does not cover the pointer.
		int mx = mc.getMouseX() + 14;
		int my = mc.getMouseY() + 28;
		String lbl = "@cya@Ghost prefab " + st.width + "x" + st.height + " ents:" + st.entities.size()
				+ " rot:" + mgr.getPasteRotateSteps();
		// The width is estimated at 6 px per character, colour tags included, and capped at 280.
		mc.getSurface().drawBoxAlpha(mx, my, Math.min(280, lbl.length() * 6), 14, 0x2244, 180);
		mc.getSurface().drawBoxBorder(mx, Math.min(280, lbl.length() * 6), my, 14, 0x00CCFF);
		mc.getSurface().drawColoredString(mx + 4, my + 11, lbl, 1, 0xFFFFFF, 0);
		int gx = mx;
		int gy = my + 18;
		// The preview draws one 3 px dot per stamp cell at a 4 px pitch, clipped to 16 by 16 cells
		// (64 px); it ignores the entity layout and the rotation.
		for (int y = 0; y < st.height && y < 16; y++) {
			for (int x = 0; x < st.width && x < 16; x++) {
				int px = gx + x * 4;
				int py = gy + y * 4;
				mc.getSurface().drawBoxAlpha(px, py, 3, 3, 0x44AADD, 140);
			}
		}
	}

	private static void drawCommandPalette(mudclient mc, LandscapeEditorManager mgr) {
		EditorCommandPalette pal = mgr.getCommandPalette();
		if (!pal.isOpen()) {
			return;
		}
		// The panel is centred horizontally and is at most 420 wide, keeping 20 px each side on
		// narrow views.
		int pw = Math.min(420, mc.getGameWidth() - 40);
		int px = (mc.getGameWidth() - pw) / 2;
		int py = 40;
		int ph = 220;
		mc.getSurface().drawBoxAlpha(px, py, pw, ph, 0x101820, 240);
		mc.getSurface().drawBoxBorder(px, pw, py, ph, 0x00FFFF);
		mc.getSurface().drawColoredString(px + 8, py + 14, "@gre@Command Palette  @whi@(Ctrl+K / Esc)", 1, 0xFFFFFF, 0);
		String filter = pal.getFilter();
		mc.getSurface().drawBoxAlpha(px + 8, py + 20, pw - 16, 16, 0x0A1218, 255);
		mc.getSurface().drawBoxBorder(px + 8, pw - 16, py + 20, 16, 0x4488AA);
		mc.getSurface().drawColoredString(px + 12, py + 32, "@yel@> @whi@" + (filter.length() == 0 ? "(type to filter)" : filter) + "@cya@|", 1, 0xFFFFFF, 0);
		List<EditorCommandPalette.Action> list = pal.getFiltered();
		int sel = pal.getSelectedIndex();
		// At most 10 rows are drawn; row i has its highlight band at py + 37 + 16i behind text
		// whose baseline is at py + 48 + 16i, so a selected index of 10 or more shows no
		// highlight.
		for (int i = 0; i < 10 && i < list.size(); i++) {
			EditorCommandPalette.Action act = list.get(i);
			int rowY = py + 48 + i * 16;
			boolean hi = (i == sel);
			if (hi) {
				mc.getSurface().drawBoxAlpha(px + 8, py + 37 + i * 16, pw - 16, 14, 0x004466, 255);
			}
			String line = (hi ? "@cya@" : "@whi@") + act.category + ": " + act.label;
			mc.getSurface().drawColoredString(px + 12, rowY, line, 1, 0xFFFFFF, 0);
		}
		if (list.isEmpty()) {
			mc.getSurface().drawColoredString(px + 12, py + 60, "@ora@No matching actions", 1, 0xFFFFFF, 0);
		}
	}

	/** Handle keys when palette is open. Returns true if consumed. */
	public static boolean handlePaletteKey(mudclient mc, LandscapeEditorManager mgr, int keyCode) {
		// Returns false only when the palette is closed, leaving the key to the caller's other
		// handling.
		EditorCommandPalette pal = mgr.getCommandPalette();
		if (!pal.isOpen()) {
			return false;
		}
		// 27 closes the palette without running anything.
		if (keyCode == 27) {
			pal.setOpen(false);
			return true;
		}
		// The palette is closed before the selected action runs; with no selection, Enter only
		// closes it.
		if (keyCode == 10 || keyCode == 13) {
			EditorCommandPalette.Action act = pal.getSelectedAction();
			pal.setOpen(false);
			if (act != null) {
				EditorActionRunner.runPaletteAction(mc, mgr, act.id);
			}
			return true;
		}
		// Both of these codes delete from the filter rather than editing text elsewhere.
		if (keyCode == 8 || keyCode == 127) {
			pal.backspaceFilter();
			return true;
		}
		// Any of these three codes moves the highlight up one row.
		if (keyCode == 1004 || keyCode == 224 || keyCode == 38) {
			pal.moveSelection(-1);
			return true;
		}
		// Any of these three codes moves the highlight down one row.
		if (keyCode == 1005 || keyCode == 225 || keyCode == 40) {
			pal.moveSelection(1);
			return true;
		}
		// Only printable ASCII is added to the filter text.
		if (keyCode >= 32 && keyCode <= 126) {
			pal.appendFilter((char) keyCode);
			return true;
		}
		// Every other key is still reported as consumed while the palette is open.
		return true;
	}
}
