/*
 * Text entries and scrolling lists drawn onto the game surface. A control id is the index returned
 * by an add call; -1 means none. Windows draw their own frames and call handleMouse, then
 * drawPanel, once a frame; the panel draws the control contents: entry text with a caret on the
 * focused entry, list rows and the list scrollbar. Hidden controls are neither drawn nor focusable.
 */
package org.alredor.core.graphics.gui;

import java.util.ArrayList;

import org.alredor.core.graphics.two.MudClientGraphics;
import org.alredor.core.util.ChatTextUnicode;

public class Panel {
	private static final int TYPE_TEXT_ENTRY = 0;
	private static final int TYPE_SCROLL_LIST = 1;

	private static final int TEXT_COLOUR = 0xFFFFFF;
	private static final int SCROLLBAR_WIDTH = 12;
	private static final int SCROLLBAR_TRACK = 0x2B2B2B;
	private static final int SCROLLBAR_BUTTON = 0x6A6A6A;
	private static final int SCROLLBAR_THUMB = 0x9C9C9C;
	private static final int SCROLLBAR_EDGE = 0x1A1A1A;
	private static final int MIN_THUMB = 8;
	/** The caret shows for this many ms, then hides as long. */
	private static final long CARET_BLINK_MS = 500L;

	private static final class Control {
		int type;
		int x;
		int y;
		int width;
		int height;
		int font;
		boolean shown = true;
		// Text entry
		int maxLength;
		boolean masked;
		boolean editable;
		String text = "";
		// Scrolling list
		String[] entries;
		int entryCount;
		int scroll;
		int visibleLines;
	}

	private final MudClientGraphics surface;
	private final ArrayList<Control> controls;
	private int focusControl = -1;

	private int lastButtonDown;
	private int lastClickButton;
	/** List whose scrollbar thumb is being dragged, or -1. */
	private int dragList = -1;
	private int dragOffset;

	public Panel(MudClientGraphics surface, int maxControls) {
		this.surface = surface;
		this.controls = new ArrayList<Control>(Math.max(1, maxControls));
	}

	/**
	 * Single-line entry: x is the text's left edge and y the vertical centre of the box. maxLength
	 * counts visible characters (an emoji sequence is one); a masked entry draws '*' for each
	 * character, and an entry that is not editable never takes focus.
	 */
	public int addLeftTextEntry(int x, int y, int width, int height, int font, int maxLength,
			boolean masked, boolean editable) {
		Control c = new Control();
		c.type = TYPE_TEXT_ENTRY;
		c.x = x;
		c.y = y;
		c.width = width;
		c.height = height;
		c.font = font;
		c.maxLength = maxLength;
		c.masked = masked;
		c.editable = editable;
		controls.add(c);
		return controls.size() - 1;
	}

	/**
	 * List with its top-left at x, y; the scrollbar takes the right SCROLLBAR_WIDTH px and shows
	 * only while there are more entries than visible lines. The last flag is accepted for the
	 * callers' signature and has no effect.
	 */
	public int addScrollingList(int x, int y, int width, int height, int maxEntries, int font,
			boolean flag) {
		Control c = new Control();
		c.type = TYPE_SCROLL_LIST;
		c.x = x;
		c.y = y;
		c.width = width;
		c.height = height;
		c.font = font;
		c.entries = new String[Math.max(0, maxEntries)];
		c.visibleLines = Math.max(1, height / lineHeight(font));
		controls.add(c);
		return controls.size() - 1;
	}

	/** Moves and resizes a control; y follows the same convention as its add call. */
	public void reposition(int id, int x, int y, int width, int height) {
		Control c = control(id);
		if (c == null) {
			return;
		}
		c.x = x;
		c.y = y;
		c.width = width;
		c.height = height;
	}

	/**
	 * Takes this frame's pointer state. A press is a new non-zero lastMouseButtonDown or a button
	 * that went down since the previous call. A press on a shown, editable entry focuses it; a
	 * press elsewhere leaves the focus alone. On a list scrollbar a press on an arrow scrolls one
	 * row, on the track one page, and on the thumb starts a drag that follows the pointer while
	 * the button stays down.
	 */
	public void handleMouse(int mouseX, int mouseY, int currentMouseButtonDown, int lastMouseButtonDown) {
		boolean press = (lastMouseButtonDown != 0 && lastClickButton == 0)
			|| (currentMouseButtonDown != 0 && lastButtonDown == 0);
		lastClickButton = lastMouseButtonDown;
		lastButtonDown = currentMouseButtonDown;

		if (currentMouseButtonDown == 0) {
			dragList = -1;
		} else if (dragList >= 0) {
			dragThumb(controls.get(dragList), mouseY);
		}
		if (!press) {
			return;
		}
		for (int id = 0; id < controls.size(); id++) {
			Control c = controls.get(id);
			if (!c.shown) {
				continue;
			}
			if (c.type == TYPE_TEXT_ENTRY) {
				if (c.editable && mouseX >= c.x && mouseX <= c.x + c.width
						&& mouseY >= c.y - c.height / 2 && mouseY <= c.y + c.height / 2) {
					focusControl = id;
				}
			} else if (c.type == TYPE_SCROLL_LIST) {
				pressScrollbar(id, c, mouseX, mouseY);
			}
		}
	}

	public void drawPanel() {
		for (int id = 0; id < controls.size(); id++) {
			Control c = controls.get(id);
			if (!c.shown) {
				continue;
			}
			if (c.type == TYPE_TEXT_ENTRY) {
				drawTextEntry(c, id == focusControl);
			} else if (c.type == TYPE_SCROLL_LIST) {
				drawList(c);
			}
		}
	}

	public boolean focusOn(int id) {
		return id >= 0 && id == focusControl;
	}

	/** -1 clears the focus; hidden or non-editable controls cannot take it. */
	public void setFocus(int id) {
		Control c = control(id);
		if (c == null) {
			focusControl = -1;
			return;
		}
		if (c.shown && c.type == TYPE_TEXT_ENTRY && c.editable) {
			focusControl = id;
		}
	}

	/**
	 * Edits the focused entry: 8 deletes the last character (a whole emoji sequence), codes from
	 * 32 up other than 127 are appended while the entry holds fewer than maxLength characters,
	 * and other keys (Enter included) are ignored.
	 */
	public void keyPress(int key) {
		Control c = focusedEntry();
		if (c == null) {
			return;
		}
		if (key == 8) {
			c.text = ChatTextUnicode.deleteLastGrapheme(c.text);
			return;
		}
		if (key < 32 || key == 127 || !Character.isValidCodePoint(key)
				|| (key >= Character.MIN_SURROGATE && key <= Character.MAX_SURROGATE)) {
			return;
		}
		if (ChatTextUnicode.graphemeCount(c.text) < c.maxLength) {
			c.text = c.text + new String(Character.toChars(key));
		}
	}

	/**
	 * Appends IME text to the focused entry, dropping control characters and stopping at
	 * maxLength; true when any text was added.
	 */
	public boolean insertUnicodeText(String s) {
		Control c = focusedEntry();
		if (c == null || s == null) {
			return false;
		}
		StringBuilder clean = new StringBuilder(s.length());
		for (int i = 0; i < s.length();) {
			int cp = s.codePointAt(i);
			i += Character.charCount(cp);
			if (cp >= 32 && cp != 127 && Character.getType(cp) != Character.SURROGATE) {
				clean.appendCodePoint(cp);
			}
		}
		String text = c.text;
		int count = ChatTextUnicode.graphemeCount(text);
		int start = 0;
		while (start < clean.length() && count < c.maxLength) {
			int end = ChatTextUnicode.nextGraphemeEnd(clean.toString(), start);
			text = text + clean.substring(start, end);
			start = end;
			count++;
		}
		if (text.equals(c.text)) {
			return false;
		}
		c.text = text;
		return true;
	}

	/** Current text of an entry, never null; "" for a list or an unknown id. */
	public String getControlText(int id) {
		Control c = control(id);
		return c == null || c.text == null ? "" : c.text;
	}

	public void setText(int id, String s) {
		Control c = control(id);
		if (c != null) {
			c.text = s == null ? "" : s;
		}
	}

	public void show(int id) {
		Control c = control(id);
		if (c != null) {
			c.shown = true;
		}
	}

	/** Hiding the focused control also clears the focus. */
	public void hide(int id) {
		Control c = control(id);
		if (c == null) {
			return;
		}
		c.shown = false;
		if (focusControl == id) {
			focusControl = -1;
		}
		if (dragList == id) {
			dragList = -1;
		}
	}

	/** Empties the list but keeps its scroll position, so a list refilled each frame stays put. */
	public void clearList(int id) {
		Control c = list(id);
		if (c != null) {
			c.entryCount = 0;
		}
	}

	/** Sets the row text at index; the other arguments are accepted for the callers' signature. */
	public void setListEntry(int id, int index, String text, int arg4, String arg5, String arg6) {
		Control c = list(id);
		if (c == null || index < 0 || index >= c.entries.length) {
			return;
		}
		c.entries[index] = text == null ? "" : text;
		if (index >= c.entryCount) {
			c.entryCount = index + 1;
		}
	}

	public void setListVisibleLineCount(int id, int rows) {
		Control c = list(id);
		if (c != null) {
			c.visibleLines = Math.max(1, rows);
		}
	}

	/** First visible row. */
	public int getScrollPosition(int id) {
		Control c = list(id);
		return c == null ? 0 : c.scroll;
	}

	public void resetScrollIndex(int id) {
		Control c = list(id);
		if (c != null) {
			c.scroll = 0;
		}
	}

	/** Moves the first visible row by rows (the mouse wheel), kept in range. */
	public void scrollList(int id, int rows) {
		Control c = list(id);
		if (c != null) {
			c.scroll = clampScroll(c, c.scroll + rows);
		}
	}

	/** Keeps the first visible row within 0 .. entryCount - visibleLines. */
	public void clampListScroll(int id) {
		Control c = list(id);
		if (c != null) {
			c.scroll = clampScroll(c, c.scroll);
		}
	}

	private Control control(int id) {
		return id >= 0 && id < controls.size() ? controls.get(id) : null;
	}

	private Control list(int id) {
		Control c = control(id);
		return c != null && c.type == TYPE_SCROLL_LIST ? c : null;
	}

	private Control focusedEntry() {
		Control c = control(focusControl);
		return c != null && c.shown && c.type == TYPE_TEXT_ENTRY ? c : null;
	}

	private int lineHeight(int font) {
		return Math.max(1, surface.fontHeight(font) + 2);
	}

	private static int clampScroll(Control c, int scroll) {
		return Math.max(0, Math.min(scroll, c.entryCount - c.visibleLines));
	}

	/** Baseline that centres a line of the font on centreY. */
	private int baseline(int centreY, int font) {
		return centreY + surface.fontHeight(font) / 3;
	}

	private void drawTextEntry(Control c, boolean focused) {
		String text = c.text;
		if (c.masked) {
			StringBuilder stars = new StringBuilder();
			for (int i = ChatTextUnicode.graphemeCount(text); i > 0; i--) {
				stars.append('*');
			}
			text = stars.toString();
		}
		// Text wider than the box shows its end, where typing happens; the caret needs 3 px.
		int room = Math.max(0, c.width - 3);
		while (text.length() > 0 && surface.stringWidth(c.font, text) > room) {
			text = text.substring(ChatTextUnicode.nextGraphemeEnd(text, 0));
		}
		int textY = baseline(c.y, c.font);
		if (text.length() > 0) {
			surface.drawString(text, c.x, textY, TEXT_COLOUR, c.font);
		}
		if (focused && (System.currentTimeMillis() / CARET_BLINK_MS) % 2L == 0L) {
			int caretHeight = Math.max(4, Math.min(c.height - 2, surface.fontHeight(c.font)));
			int caretX = c.x + (text.length() > 0 ? surface.stringWidth(c.font, text) + 1 : 0);
			surface.drawLineVert(caretX, c.y - caretHeight / 2, TEXT_COLOUR, caretHeight);
		}
	}

	private void drawList(Control c) {
		c.scroll = clampScroll(c, c.scroll);
		int lineHeight = lineHeight(c.font);
		int rows = Math.min(c.visibleLines, c.entryCount - c.scroll);
		for (int row = 0; row < rows; row++) {
			String entry = c.entries[c.scroll + row];
			if (entry != null && entry.length() > 0) {
				int centre = c.y + row * lineHeight + lineHeight / 2;
				surface.drawString(entry, c.x + 2, baseline(centre, c.font), TEXT_COLOUR, c.font);
			}
		}
		if (c.entryCount <= c.visibleLines || c.height < SCROLLBAR_WIDTH * 2) {
			return;
		}
		int barX = c.x + c.width - SCROLLBAR_WIDTH;
		surface.drawBox(barX, c.y, SCROLLBAR_WIDTH, c.height, SCROLLBAR_TRACK);
		drawArrowButton(barX, c.y, true);
		drawArrowButton(barX, c.y + c.height - SCROLLBAR_WIDTH, false);
		int[] thumb = thumbBounds(c);
		surface.drawBox(barX + 1, thumb[0], SCROLLBAR_WIDTH - 2, thumb[1], SCROLLBAR_THUMB);
		surface.drawBoxBorder(barX + 1, SCROLLBAR_WIDTH - 2, thumb[0], thumb[1], SCROLLBAR_EDGE);
	}

	private void drawArrowButton(int x, int y, boolean up) {
		surface.drawBox(x, y, SCROLLBAR_WIDTH, SCROLLBAR_WIDTH, SCROLLBAR_BUTTON);
		surface.drawBoxBorder(x, SCROLLBAR_WIDTH, y, SCROLLBAR_WIDTH, SCROLLBAR_EDGE);
		// A small triangle: rows of 1, 3, 5 and 7 px pointing up or down.
		for (int i = 0; i < 4; i++) {
			int rowY = up ? y + 4 + i : y + SCROLLBAR_WIDTH - 5 - i;
			surface.drawLineHoriz(x + SCROLLBAR_WIDTH / 2 - i, rowY, i * 2 + 1, TEXT_COLOUR);
		}
	}

	/** Top and height of the thumb inside the track between the two arrow buttons. */
	private static int[] thumbBounds(Control c) {
		int trackTop = c.y + SCROLLBAR_WIDTH;
		int trackHeight = Math.max(1, c.height - SCROLLBAR_WIDTH * 2);
		int thumbHeight = Math.max(MIN_THUMB, trackHeight * c.visibleLines / Math.max(1, c.entryCount));
		thumbHeight = Math.min(trackHeight, thumbHeight);
		int maxScroll = Math.max(1, c.entryCount - c.visibleLines);
		int thumbTop = trackTop + (trackHeight - thumbHeight) * c.scroll / maxScroll;
		return new int[] {thumbTop, thumbHeight};
	}

	private void pressScrollbar(int id, Control c, int mouseX, int mouseY) {
		int barX = c.x + c.width - SCROLLBAR_WIDTH;
		if (c.entryCount <= c.visibleLines || mouseX < barX || mouseX > c.x + c.width
				|| mouseY < c.y || mouseY > c.y + c.height) {
			return;
		}
		int[] thumb = thumbBounds(c);
		if (mouseY < c.y + SCROLLBAR_WIDTH) {
			c.scroll = clampScroll(c, c.scroll - 1);
		} else if (mouseY >= c.y + c.height - SCROLLBAR_WIDTH) {
			c.scroll = clampScroll(c, c.scroll + 1);
		} else if (mouseY < thumb[0]) {
			c.scroll = clampScroll(c, c.scroll - c.visibleLines);
		} else if (mouseY >= thumb[0] + thumb[1]) {
			c.scroll = clampScroll(c, c.scroll + c.visibleLines);
		} else {
			dragList = id;
			dragOffset = mouseY - thumb[0];
		}
	}

	private void dragThumb(Control c, int mouseY) {
		int trackTop = c.y + SCROLLBAR_WIDTH;
		int trackHeight = Math.max(1, c.height - SCROLLBAR_WIDTH * 2);
		int thumbHeight = thumbBounds(c)[1];
		int travel = trackHeight - thumbHeight;
		if (travel <= 0) {
			return;
		}
		int maxScroll = Math.max(0, c.entryCount - c.visibleLines);
		int offset = Math.max(0, Math.min(travel, mouseY - dragOffset - trackTop));
		c.scroll = clampScroll(c, (offset * maxScroll + travel / 2) / travel);
	}
}
