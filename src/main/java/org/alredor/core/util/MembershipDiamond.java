/*
 * Describes a small diamond icon as a character grid and turns each grid cell into an RGB color,
 * one lookup per pixel.
 */
package org.alredor.core.util;

/** 9x11 diamond bitmap drawn for the membership diamond marker. */
public final class MembershipDiamond {
	public static final int WIDTH = 9;
	public static final int HEIGHT = 11;
	public static final int GAP = 2;
	public static final String MARKER = "#gpl#";
	private static final int OUTLINE = 0x6a7f8c;
	private static final int BODY = 0xc9d7e2;
	private static final int HIGHLIGHT = 0xf4faff;
	private static final int GOLD = 0xe8c06a;
	private static final String[] PIXELS = {
		"....o....",
		"...hbh...",
		"..ohbho..",
		".ohbbbho.",
		"ohbbbbbho",
		".ohbbbho.",
		"..ohbho..",
		"...ogo...",
		"...ogo...",
		"....g....",
		"....o...."
	};

	private MembershipDiamond() {
	}

	public static int colorAt(int x, int y) {
		if (x < 0 || y < 0 || x >= WIDTH || y >= HEIGHT) {
			return -1;
		}
		// Every row string must have WIDTH characters and there must be HEIGHT rows. '.' cells and
		// coordinates outside the grid both return -1, and colorAt(4, 0) gives OUTLINE.
		switch (PIXELS[y].charAt(x)) {
			case 'o': return OUTLINE;
			case 'b': return BODY;
			case 'h': return HIGHLIGHT;
			case 'g': return GOLD;
			default: return -1;
		}
	}
}
