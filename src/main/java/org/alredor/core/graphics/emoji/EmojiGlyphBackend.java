package org.alredor.core.graphics.emoji;

/**
 * Platform text rasterizer. The surface draws its fonts and emoji through the installed backend
 * (see MudClientGraphics.installGlyphBackend).
 */
public interface EmojiGlyphBackend {
	/** @return true when the backend can measure and draw text */
	boolean isAvailable();

	/** @return width in pixels of text drawn at fontSize */
	int measureWidth(String text, int fontSize);

	/**
	 * Alpha-blends the glyphs of text in colour (0xRRGGBB) into the opaque RGB buffer pixels of
	 * width x height, starting at x, on the given baseline.
	 */
	void blit(int[] pixels, int width, int height, int x, int baseline, String text, int fontSize, int colour);
}
