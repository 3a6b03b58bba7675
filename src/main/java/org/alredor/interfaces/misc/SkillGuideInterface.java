/*
 * Builds a scrollable window for one skill's unlock rows and draws it each frame over the left of
 * the game view. open turns the server's rows into item or NPC entries and gives the panel's
 * scrolling list one blank slot per entry, so the panel keeps the scroll position. onRender first
 * handles a pending left click that may close the window. It then lets the panel take the mouse,
 * draws the frame and the visible rows from that scroll position, and draws the panel last.
 * Nothing is drawn or handled while visible is false.
 */
package org.alredor.interfaces.misc;

import java.util.ArrayList;
import java.util.List;

import org.alredor.client.entityhandling.EntityHandler;
import org.alredor.client.entityhandling.defs.ItemDef;
import org.alredor.client.model.Sprite;
import org.alredor.core.ServerState;
import org.alredor.core.graphics.gui.Panel;
import org.alredor.core.graphics.two.MudClientGraphics;
import org.alredor.core.mudclient;

/**
 * The skill guide window: one row per unlock of the chosen skill (item or NPC, its name and the
 * requirement text), as the server sent them. It sits on the left of the game view; Esc, "Close"
 * or a click outside it left of the side panels closes it.
 */
public final class SkillGuideInterface {
	private static final int X = 8;
	private static final int Y = 24;
	private static final int WIDTH = 290;
	private static final int HEIGHT = 220;
	private static final int HEADER_HEIGHT = 22;
	private static final int ICON_WIDTH = 22;

	private final mudclient mc;
	public final Panel panel;
	/**
	 * Handle of the scrolling list inside panel, passed to every list call on it.
	 */
	public final int list;
	private final List<SkillMenuEntry> entries = new ArrayList<SkillMenuEntry>();
	private String skillName = "";
	private boolean visible;

	public SkillGuideInterface(mudclient mc) {
		this.mc = mc;
		this.panel = new Panel(mc.getSurface(), 2);
		// The list sits just under the header, inset 3 pixels: x 11, y 48, 284 wide and 192 high.
		this.list = panel.addScrollingList(X + 3, Y + HEADER_HEIGHT + 2, WIDTH - 6, HEIGHT - HEADER_HEIGHT - 6, 512, 1,
			true);
	}

	/** Shows the guide of one skill, built from the rows the server sent for it. */
	public void open(String skillName, List<ServerState.SkillGuideRow> rows) {
		this.skillName = skillName == null ? "" : skillName;
		entries.clear();
		if (rows != null) {
			for (ServerState.SkillGuideRow row : rows) {
				entries.add(row.npc ? new SkillMenuNPC(row.id, row.name, row.requirements)
					: new SkillMenuItem(row.id, row.name, row.requirements));
			}
		}
		// The panel list only gets blank text, which sets its scroll range. onRender draws the row
		// contents from entries, so both must hold the same count.
		panel.clearList(list);
		for (int i = 0; i < entries.size(); i++) {
			panel.setListEntry(list, i, "", 0, null, null);
		}
		// A newly opened skill starts at the top instead of keeping the previous scroll offset.
		panel.resetScrollIndex(list);
		visible = true;
	}

	public boolean isVisible() {
		return visible;
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
	}

	/** Esc closes the window; true when the key was taken. */
	public boolean keyDown(int key) {
		if (visible && key == 27) {
			visible = false;
			return true;
		}
		return false;
	}

	public void onRender() {
		if (!visible) {
			return;
		}
		MudClientGraphics g = mc.getSurface();
		int mouseX = mc.getMouseX();
		int mouseY = mc.getMouseY();
		if (mc.getMouseClick() == 1) {
			// Edges count as inside. The close zone is the header's right 50 pixels: x 248 to 297,
			// y 24 to 45.
			boolean inside = mouseX >= X && mouseX <= X + WIDTH && mouseY >= Y && mouseY <= Y + HEIGHT;
			boolean close = mouseY >= Y && mouseY < Y + HEADER_HEIGHT && mouseX >= X + WIDTH - 50 && mouseX < X + WIDTH;
			// A click outside the window closes it only when it lies left of the game width minus
			// 204; with a 512 wide game that means x below 308.
			if (close || (!inside && mouseX < mc.getGameWidth() - 204)) {
				visible = false;
				// The click is reset to 0 before returning, so later reads of getMouseClick do not
				// see it.
				mc.setMouseClick(0);
				return;
			}
		}
		panel.handleMouse(mouseX, mouseY, mc.getMouseButtonDown(), mc.getLastMouseDown());
		g.drawBoxAlpha(X, Y, WIDTH, HEIGHT, 0x3C3C3C, 200);
		g.drawBoxBorder(X, WIDTH, Y, HEIGHT, 0xA0A0A0);
		g.drawBoxAlpha(X + 1, Y + 1, WIDTH - 2, HEADER_HEIGHT - 1, 0x1E1E1E, 230);
		g.drawString("@yel@" + skillName + " Skill Guide", X + 6, Y + 16, 0xFFFFFF, 1);
		g.drawString("Close", X + WIDTH - 40, Y + 16, 0xFFFFFF, 1);
		int rowHeight = g.fontHeight(1) + 2;
		int top = Y + HEADER_HEIGHT + 2;
		// Whole rows that fit in the 192 pixel list area; if fontHeight(1) were 12, rowHeight is
		// 14 and 13 rows show.
		int rows = (HEIGHT - HEADER_HEIGHT - 6) / rowHeight;
		int first = panel.getScrollPosition(list);
		// Row drawing is clipped to the list box, stopping 16 pixels short of its right edge. The
		// clip is widened to the whole game area again after the rows.
		g.setClip(X + 3, X + WIDTH - 16, Y + HEIGHT - 4, top);
		if (entries.isEmpty()) {
			g.drawString("No guide for this skill.", X + 6, top + rowHeight - 3, 0xFFFFFF, 1);
		}
		// Rows start at the panel's scroll index and stop at the end of entries or when the box is
		// full.
		for (int row = 0; row < rows && first + row < entries.size(); row++) {
			SkillMenuEntry entry = entries.get(first + row);
			int y = top + row * rowHeight;
			// Only item rows get an icon, and only when both the item definition and its sprite
			// exist. NPC rows leave the icon column empty.
			if (entry instanceof SkillMenuItem) {
				ItemDef def = EntityHandler.getItemDef(((SkillMenuItem) entry).getItemID());
				Sprite icon = def == null ? null : mc.spriteSelect(def);
				if (icon != null) {
					g.drawSprite(icon, X + 4, y, ICON_WIDTH - 4, rowHeight - 1, 0);
				}
			}
			g.drawString(entry.getName(), X + 4 + ICON_WIDTH, y + rowHeight - 3, 0xFFFFFF, 1);
			String requirements = entry.getRequirements();
			// Requirements are right-aligned to x 278, 20 pixels inside the right edge, by
			// subtracting their rendered width.
			g.drawString(requirements, X + WIDTH - 20 - g.stringWidth(1, requirements), y + rowHeight - 3, 0xFFFF00, 1);
		}
		g.setClip(0, mc.getGameWidth(), mc.getGameHeight() + 12, 0);
		// Drawn after the rows so the list's own parts appear above them.
		panel.drawPanel();
	}
}
