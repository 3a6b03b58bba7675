/*
 * Finds the y coordinate where two-tone text switches from the top color to the bottom color.
 */
package org.alredor.core.util;

/** Two-tone text marker: gold top half, platinum bottom half. */
public final class MembershipTwoTone {
	public static final String MARKER = "#twt#";
	public static final int TOP_COLOR = 0xffd400;
	public static final int BOTTOM_COLOR = 0x00ffff;
	public static final int TOP_PERCENT = 50;
	public static final int BOTTOM_PERCENT = 50;

	private MembershipTwoTone() {
	}

	public static int splitFromGlyph(int baseline, int ascent, int capHeight) {
		// Adding 99 before dividing rounds up: baseline 20, ascent 12 and cap height 9 give 8 +
		// 549 / 100 = 13.
		return baseline - ascent + ((Math.max(1, capHeight) * TOP_PERCENT) + 99) / 100;
	}

	public static int splitFromBaseline(int baseline, int fontSize) {
		int glyphHeight = Math.max(1, fontSize) * 3 / 4;
		glyphHeight = Math.max(1, glyphHeight);
		return baseline - glyphHeight
			+ ((glyphHeight * TOP_PERCENT) + 99) / 100;
	}
}
