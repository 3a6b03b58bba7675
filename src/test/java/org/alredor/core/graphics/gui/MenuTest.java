/*
 * Builds a three-item menu on an offscreen surface and checks that its height, click hit-testing
 * and rendering all resolve the same row under a pointer.
 */
package org.alredor.core.graphics.gui;

import static org.junit.Assert.assertEquals;

import org.alredor.core.enumerations.MenuItemAction;
import org.alredor.core.graphics.two.MudClientGraphics;
import org.junit.Test;

public class MenuTest {
	@Test
	public void clickResolvesRowUnderPointer() {
		MudClientGraphics surface = new MudClientGraphics(512, 346);
		Menu menu = new Menu(surface, 1, "Pouch");
		menu.addItem(MenuItemAction.CANCEL, "", "Withdraw-1");
		menu.addItem(MenuItemAction.CANCEL, "", "Withdraw-5");
		menu.addItem(MenuItemAction.CANCEL, "", "Withdraw-All");
		// A row is the menu font's height plus one pixel, so three items give a height of 3 * row.
		int row = surface.fontHeight(menu.font) + 1;

		assertEquals(3 * row, menu.getHeight());
		assertEquals(0, menu.handleClick(45, 40, 100, 100 + row / 2));
		assertEquals(2, menu.handleClick(45, 40, 100, 100 + 2 * row + 1));
		// y = 100 + 3 * row is the first pixel past the last row, so no item is hit.
		assertEquals(-1, menu.handleClick(45, 40, 100, 100 + 3 * row));
		// The first argument is 39 here, one below the 40 in the second, so the click misses even
		// though y lies inside row 0.
		assertEquals(-1, menu.handleClick(39, 40, 100, 101));
		assertEquals(1, menu.render(100, 40, 100 + row, (byte) -12, 45));
	}
}
