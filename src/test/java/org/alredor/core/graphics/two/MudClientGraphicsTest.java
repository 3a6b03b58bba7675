/*
 * Draws into a 200x40 MudClientGraphics pixel buffer and inspects the pixels directly: colour tags
 * inside a string switch the colour without being drawn or measured, an alpha box blends only
 * inside the clip, and text is cut at the clip. The glyph backend is installed before each test.
 */
package org.alredor.core.graphics.two;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.alredor.android.render.AndroidEmojiGlyphBackend;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MudClientGraphicsTest {
	/**
	 * Pixel index i maps to x = i % width2 and y = i / width2; the probes below use width 200.
	 */
	private final MudClientGraphics g = new MudClientGraphics(200, 40);

	@Before
	public void installBackend() {
		MudClientGraphics.installGlyphBackend(new AndroidEmojiGlyphBackend());
	}

	@Test
	public void colourTagsSwitchColourAndAreNeitherDrawnNorMeasured() {
		String tagged = "@red@HHHH@gre@HHHH";
		int width = g.stringWidth(1, tagged);
		// The tags add no width, so both strings measure the same.
		assertEquals(g.stringWidth(1, "HHHHHHHH"), width);

		g.drawString(tagged, 10, 25, 0xffffff, 1);
		int lastRed = -1;
		int firstGreen = Integer.MAX_VALUE;
		for (int i = 0; i < g.pixelData.length; i++) {
			int x = i % g.width2;
			int c = g.pixelData[i];
			if (c == 0) {
				continue;
			}
			// Nothing (such as a drawn "@red@") lies beyond the measured width.
			assertTrue("pixel at x=" + x, x >= 10 && x < 10 + width);
			if (c == 0xff0000) {
				lastRed = Math.max(lastRed, x);
			} else if (c == 0x00ff00) {
				firstGreen = Math.min(firstGreen, x);
			}
		}
		assertTrue(lastRed >= 0 && firstGreen < Integer.MAX_VALUE);
		// Red pixels all lie left of green ones, so the colour changed where the tag sat.
		assertTrue(lastRed < firstGreen);
	}

	@Test
	public void alphaBoxBlendsInsideTheClipOnly() {
		g.drawBox(0, 0, 200, 40, 0x0000ff);
		// The probes below show the clip as x from 10 up to 20 and y from 5 up to 30, both ends
		// exclusive.
		g.setClip(10, 20, 30, 5);
		g.drawBoxAlpha(0, 0, 200, 40, 0xff0000, 128);

		// Half red over pure blue gives 0x80 red and 0x7f blue at (10, 5), the clip's top-left
		// pixel.
		assertEquals(0x80007f, g.pixelData[5 * 200 + 10]);
		assertEquals(0x80007f, g.pixelData[29 * 200 + 19]);
		assertEquals(0x0000ff, g.pixelData[4 * 200 + 10]);
		assertEquals(0x0000ff, g.pixelData[29 * 200 + 20]);
		assertEquals(0x0000ff, g.pixelData[30 * 200 + 15]);
	}

	@Test
	public void textIsCutAtTheClip() {
		// The same argument order gives x from 30 up to 60 over the full height, so the string
		// starting at x 10 is cut on both sides.
		g.setClip(30, 60, 40, 0);
		g.drawString("HHHHHHHHHHHHHHHH", 10, 25, 0xffffff, 3);

		boolean inside = false;
		for (int i = 0; i < g.pixelData.length; i++) {
			int x = i % g.width2;
			if (g.pixelData[i] != 0) {
				assertTrue("pixel at x=" + x, x >= 30 && x < 60);
				inside = true;
			}
		}
		assertTrue(inside);
	}
}
