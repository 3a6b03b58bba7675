/*
 * Decodes item and GUI pictures into Sprites under Robolectric's native graphics mode, checking
 * sizes, transparency, colours and caching. It also checks the noted-item picture, which is built
 * from the paper sprite. Pixels are ints with alpha in the top byte, red in bits 16 to 23 and
 * green in bits 8 to 15, as the shifts show.
 */
package org.alredor.client.entityhandling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.alredor.client.entityhandling.defs.ItemDef;
import org.alredor.client.model.Sprite;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** Pictures decoded with BitmapFactory into Sprites. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SpriteDecodeTest {

	/**
	 * The unsigned shift by 24 leaves only the alpha byte, so a pixel counts as opaque when it has
	 * any alpha at all.
	 */
	private static int opaque(Sprite s) {
		int n = 0;
		for (int p : s.getPixels()) {
			if ((p >>> 24) != 0) {
				n++;
			}
		}
		return n;
	}

	@Test
	public void itemAndGuiPicturesDecode() {
		Sprite coins = EntityHandler.getItemDef(10).getSprite();
		assertNotNull(coins);
		assertEquals(48, coins.getWidth());
		assertEquals(32, coins.getHeight());
		assertTrue(opaque(coins) > 50);
		assertTrue(opaque(coins) < 48 * 32);                 // a shape on a transparent ground
		// The same Sprite instance comes back on a second call, so getSprite keeps the picture
		// after the first decode.
		assertSame(coins, EntityHandler.getItemDef(10).getSprite());

		// The rows follow GUIPARTS.values(), so they match the enum's declaration order, one row
		// per part.
		int[][] sizes = {{18, 18}, {10, 10}, {10, 10}, {69, 22}, {69, 22}};
		EntityHandler.GUIPARTS[] parts = EntityHandler.GUIPARTS.values();
		for (int i = 0; i < parts.length; i++) {
			Sprite s = parts[i].getDef().getSprite();
			assertNotNull(parts[i].name(), s);
			assertEquals(sizes[i][0], s.getWidth());
			assertEquals(sizes[i][1], s.getHeight());
		}
		// Accept is green, decline is red (centre-left pixel of the button face).
		int accept = EntityHandler.GUIPARTS.ACCEPTBUTTON.getDef().getSprite().getPixels()[11 * 69 + 4];
		// Index 11 * 69 + 4 is row 11, column 4 of a button 69 pixels wide.
		int decline = EntityHandler.GUIPARTS.DECLINEBUTTON.getDef().getSprite().getPixels()[11 * 69 + 4];
		assertTrue(((accept >> 8) & 0xFF) > ((accept >> 16) & 0xFF));
		assertTrue(((decline >> 16) & 0xFF) > ((decline >> 8) & 0xFF));

		// A missing picture resource gives null rather than an exception.
		assertNull(EntityHandler.loadSprite("res/items/no-such-picture.png"));
	}

	@Test
	public void notedPictureIsThePaperWithTheItemOnIt() {
		Sprite paper = EntityHandler.noteDef.getSprite();
		ItemDef noted = ItemDef.asNote(EntityHandler.getItemDef(10));
		Sprite composed = noted.getSprite();
		assertNotNull(paper);
		assertNotNull(composed);
		assertEquals(paper.getWidth(), composed.getWidth());
		assertEquals(0, noted.getPictureMask());
		// Counting pixels that differ from the plain paper shows the coin picture was drawn onto
		// it. The index-by-index comparison relies on the equal widths checked above.
		int differing = 0;
		for (int i = 0; i < paper.getPixels().length; i++) {
			if (paper.getPixels()[i] != composed.getPixels()[i]) {
				differing++;
			}
		}
		assertTrue(differing > 50);
	}
}
