/*
 * Drives a Panel through mouse and key events: pressing a text entry focuses it, and key presses
 * then edit it within its length limit. Hidden entries refuse focus and input, and scrollbar
 * arrows move a list without passing its last full page.
 */
package org.alredor.core.graphics.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.alredor.core.graphics.two.MudClientGraphics;
import org.junit.Test;

public class PanelTest {
	/**
	 * JUnit builds a new instance for each test, so every test starts with an empty panel.
	 */
	private final Panel panel = new Panel(new MudClientGraphics(512, 346), 4);

	@Test
	public void pressFocusesEntryAndKeysEditUpToMaxLength() {
		int entry = panel.addLeftTextEntry(100, 50, 120, 18, 1, 3, false, true);
		// x 10 lies left of the entry, which starts at x 100, so this press leaves it unfocused.
		panel.handleMouse(10, 50, 1, 1);
		assertFalse(panel.focusOn(entry));
		// Releasing the button first lets the next call count as a fresh press.
		panel.handleMouse(0, 0, 0, 0);
		panel.handleMouse(110, 52, 1, 1);
		assertTrue(panel.focusOn(entry));

		for (char c : "abcd".toCharArray()) {
			// The entry's limit is 3, so the fourth key, 'd', is dropped.
			panel.keyPress(c);
		}
		assertEquals("abc", panel.getControlText(entry));
		panel.keyPress(8);
		// 8 deletes the last character, and 13 adds nothing to the text.
		panel.keyPress(13);
		assertEquals("ab", panel.getControlText(entry));
		// a, b and the emoji are counted as three, which meets the limit, so the trailing '!' is
		// left out while the call still reports true.
		assertTrue(panel.insertUnicodeText("\uD83D\uDC4D!"));
		assertEquals("ab\uD83D\uDC4D", panel.getControlText(entry));
	}

	@Test
	public void hiddenEntryIsNotFocusable() {
		int entry = panel.addLeftTextEntry(100, 50, 120, 18, 1, 10, false, true);
		panel.setFocus(entry);
		panel.hide(entry);
		assertFalse(panel.focusOn(entry));
		// Neither setFocus nor a press inside its bounds can focus the entry once it is hidden.
		panel.setFocus(entry);
		panel.handleMouse(110, 50, 1, 1);
		assertFalse(panel.focusOn(entry));
		panel.keyPress('x');
		assertEquals("", panel.getControlText(entry));
	}

	@Test
	public void scrollbarArrowsMoveListWithinEntries() {
		int list = panel.addScrollingList(0, 0, 200, 100, 512, 1, true);
		panel.setListVisibleLineCount(list, 10);
		for (int i = 0; i < 12; i++) {
			panel.setListEntry(list, i, "", 0, null, null);
		}
		for (int i = 0; i < 3; i++) {
			panel.handleMouse(195, 95, 1, 1);
			panel.handleMouse(195, 95, 0, 0);
		}
		// Three presses on the lower arrow would reach 3, but 12 entries with 10 visible leave
		// only two lines to scroll, so the position stops at 2.
		assertEquals(2, panel.getScrollPosition(list));
		panel.handleMouse(195, 3, 1, 1);
		assertEquals(1, panel.getScrollPosition(list));
	}
}
