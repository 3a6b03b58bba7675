/*
 * Pop-up option menu. Rows start at the menu's top edge, one per addItem call, each
 * fontHeight(font) + 1 px tall; the header (the item or container name) is drawn as a caption
 * strip just above the rows, or below them when there is no room above. The menu only draws rows
 * and reports row indexes; the window that opened it maps them to its actions.
 */
package org.alredor.core.graphics.gui;

import java.util.ArrayList;

import org.alredor.core.enumerations.MenuItemAction;
import org.alredor.core.graphics.two.MudClientGraphics;

public class Menu {
	private static final int PADDING_X = 4;
	private static final int BACKGROUND = 0x5D5447;
	private static final int BACKGROUND_ALPHA = 230;
	private static final int CAPTION_BACKGROUND = 0x000000;
	private static final int BORDER = 0x000000;
	private static final int TEXT = 0xFFFFFF;
	private static final int HOVER_TEXT = 0xFFFF00;
	private static final int HOVER_BACKGROUND = 0x8A7C66;

	private final MudClientGraphics surface;
	/** The constructor's font; row height is fontHeight(font) + 1. */
	public int font;
	private final String header;
	private final ArrayList<String> targets = new ArrayList<String>();
	private final ArrayList<String> labels = new ArrayList<String>();

	public Menu(MudClientGraphics surface, int font, String header) {
		this.surface = surface;
		this.font = font;
		this.header = header == null ? "" : header;
	}

	/**
	 * Adds a row showing label, followed by target when it is not empty. The action is not kept:
	 * callers resolve the chosen row index themselves.
	 */
	public void addItem(MenuItemAction action, String target, String label) {
		targets.add(target == null ? "" : target);
		labels.add(label == null ? "" : label);
	}

	public int getWidth() {
		int widest = surface.stringWidth(font, header);
		for (int i = 0; i < labels.size(); i++) {
			widest = Math.max(widest, surface.stringWidth(font, rowText(i)));
		}
		return widest + PADDING_X * 2;
	}

	/** Height of the rows; the header caption is outside this box. */
	public int getHeight() {
		return labels.size() * rowHeight();
	}

	/**
	 * Draws the menu with its top-left at (menuX, menuY) and returns the row under the pointer,
	 * which is highlighted, or -1.
	 */
	public int render(int menuY, int menuX, int mouseY, byte dummy, int mouseX) {
		int width = getWidth();
		int rowHeight = rowHeight();
		int hovered = handleClick(mouseX, menuX, menuY, mouseY);
		if (header.length() > 0) {
			int captionY = menuY >= rowHeight ? menuY - rowHeight : menuY + getHeight();
			surface.drawBox(menuX, captionY, width, rowHeight, CAPTION_BACKGROUND);
			surface.drawString(header, menuX + PADDING_X, baseline(captionY), HOVER_TEXT, font);
		}
		surface.drawBoxAlpha(menuX, menuY, width, getHeight(), BACKGROUND, BACKGROUND_ALPHA);
		for (int i = 0; i < labels.size(); i++) {
			int rowY = menuY + i * rowHeight;
			if (i == hovered) {
				surface.drawBox(menuX, rowY, width, rowHeight, HOVER_BACKGROUND);
			}
			surface.drawString(rowText(i), menuX + PADDING_X, baseline(rowY),
				i == hovered ? HOVER_TEXT : TEXT, font);
		}
		surface.drawBoxBorder(menuX, width, menuY, getHeight(), BORDER);
		return hovered;
	}

	/** Row index under the pointer, or -1 when it is outside the rows. */
	public int handleClick(int mouseX, int menuX, int menuY, int mouseY) {
		if (mouseX < menuX || mouseX >= menuX + getWidth() || mouseY < menuY) {
			return -1;
		}
		int row = (mouseY - menuY) / rowHeight();
		return row < labels.size() ? row : -1;
	}

	private int rowHeight() {
		return Math.max(1, surface.fontHeight(font) + 1);
	}

	/** Baseline that centres a line in the row starting at rowY. */
	private int baseline(int rowY) {
		int fontHeight = surface.fontHeight(font);
		return rowY + (rowHeight() + 1) / 2 + fontHeight / 3;
	}

	private String rowText(int index) {
		String target = targets.get(index);
		return target.isEmpty() ? labels.get(index) : labels.get(index) + " " + target;
	}
}
