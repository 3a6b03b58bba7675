package org.alredor.core.graphics.two;

import org.alredor.client.entityhandling.defs.EntityDef;
import org.alredor.client.model.Sprite;
import org.alredor.core.graphics.emoji.EmojiGlyphBackend;

/**
 * The game's drawing surface. Fonts 0..5 are drawn with the device typeface through the installed
 * glyph backend, one pixel size per font index. Text y is the baseline; 5-character colour tags
 * such as {@code @yel@} switch the colour and are neither drawn nor measured.
 */
public class MudClientGraphics extends GraphicsController {
	/** Pixel size of fonts 0..5. */
	private static final int[] FONT_SIZES = {11, 12, 13, 15, 16, 28};
	/** measureWidth includes a blank column on each side of the text; segments after a tag start that much closer. */
	private static final int GLYPH_PAD = 2;

	private static volatile EmojiGlyphBackend glyphBackend;

	public MudClientGraphics(int width2, int height2) {
		super(width2, height2);
	}

	/** Installs the text rasterizer used for every font (and emoji). */
	public static void installGlyphBackend(EmojiGlyphBackend backend) {
		glyphBackend = backend;
	}

	public static EmojiGlyphBackend getGlyphBackend() {
		return glyphBackend;
	}

	/** Re-allocates the frame for a new size and resets the clip. */
	public void resize(int width2, int height2) {
		if (width2 != this.width2 || height2 != this.height2 || pixelData == null) {
			this.width2 = width2;
			this.height2 = height2;
			pixelData = new int[width2 * height2];
		}
		setClip(0, width2, height2, 0);
	}

	/** Clip for all drawing: x in [left, right), y in [top, bottom). */
	public void setClip(int left, int right, int bottom, int top) {
		clipLeft = Math.max(0, left);
		clipRight = Math.min(width2, right);
		clipTop = Math.max(0, top);
		clipBottom = Math.min(height2, bottom);
	}

	public void drawBox(int x, int y, int w, int h, int colour) {
		fillRect(x, y, w, h, colour, 255);
	}

	public void drawLineHoriz(int x, int y, int length, int colour) {
		fillRect(x, y, length, 1, colour, 255);
	}

	public void drawLineVert(int x, int y, int colour, int length) {
		fillRect(x, y, 1, length, colour, 255);
	}

	/** Filled circle blended with alpha; arg6 is not used. */
	public void drawCircle(int cx, int cy, int radius, int colour, int alpha, int arg6) {
		for (int dy = -radius; dy <= radius; dy++) {
			for (int dx = -radius; dx <= radius; dx++) {
				if (dx * dx + dy * dy <= radius * radius) {
					plot(cx + dx, cy + dy, colour, alpha);
				}
			}
		}
	}

	public void drawVerticalGradient(int x, int y, int w, int h, int topColour, int bottomColour) {
		for (int row = 0; row < h; row++) {
			int f = h > 1 ? row * 255 / (h - 1) : 0;
			fillRect(x, y + row, w, 1, blend(topColour, bottomColour, f), 255);
		}
	}

	public void drawSprite(Sprite s, int x, int y) {
		if (s != null) {
			drawSpriteScaled(s, x, y, s.getFullWidth(), s.getFullHeight(), 0, 0, false);
		}
	}

	/** Draws the sprite scaled into w x h; arg6 (an overlay value, 0 = none) is not used. */
	public void drawSprite(Sprite s, int x, int y, int w, int h, int arg6) {
		drawSpriteScaled(s, x, y, w, h, 0, 0, false);
	}

	public Sprite spriteSelect(EntityDef def) {
		return def == null ? null : def.getSprite();
	}

	/** No custom sprite archive is loaded by this client, so callers draw their fallback. */
	public Sprite resolveCustomSpriteLocation(String key) {
		return null;
	}

	public void drawString(String s, int x, int y, int colour, int font) {
		drawText(s, x, y, colour, font);
	}

	/** arg6 is not used. */
	public void drawColoredString(int x, int y, String s, int font, int colour, int arg6) {
		drawText(s, x, y, colour, font);
	}

	/** arg4 is not used. */
	public void drawColoredStringCentered(int centreX, String s, int colour, int arg4, int font, int y) {
		drawText(s, centreX - stringWidth(font, s) / 2, y, colour, font);
	}

	public void drawBoldString(String s, int x, int y, int colour, int font) {
		drawText(s, x, y, colour, font);
		drawText(s, x + 1, y, colour, font);
	}

	/** Text with a black shadow one pixel down-right; centred = true makes x the centre. */
	public void drawShadowText(String s, int x, int y, int colour, int font, boolean centred) {
		if (centred) {
			x -= stringWidth(font, s) / 2;
		}
		drawText(stripTags(s), x + 1, y + 1, 0, font);
		drawText(s, x, y, colour, font);
	}

	/**
	 * Word-wraps s (also at '\n') to maxWidth and draws each line centred on centreX, one font
	 * height apart from baseline y; a colour tag carries over to the next lines. Callers always pass
	 * flag = true; it is not used.
	 */
	public void drawWrappedCenteredString(String s, int centreX, int y, int maxWidth, int font, int colour,
										  boolean flag) {
		if (s == null) {
			return;
		}
		int lineHeight = fontHeight(font);
		for (String paragraph : s.split("\n")) {
			String line = "";
			for (String word : paragraph.split(" ")) {
				String candidate = line.isEmpty() ? word : line + " " + word;
				if (!line.isEmpty() && stringWidth(font, candidate) > maxWidth) {
					colour = drawText(line, centreX - stringWidth(font, line) / 2, y, colour, font);
					y += lineHeight;
					line = word;
				} else {
					line = candidate;
				}
			}
			colour = drawText(line, centreX - stringWidth(font, line) / 2, y, colour, font);
			y += lineHeight;
		}
	}

	/** Pixel width of s in font, colour tags excluded. */
	public int stringWidth(int font, String s) {
		String plain = stripTags(s);
		return plain.isEmpty() ? 0 : measure(plain, fontSize(font));
	}

	public int fontHeight(int font) {
		return fontSize(font) + 2;
	}

	private static int fontSize(int font) {
		return FONT_SIZES[Math.max(0, Math.min(FONT_SIZES.length - 1, font))];
	}

	/** Without a backend the width is estimated from the character count. */
	private static int measure(String text, int size) {
		EmojiGlyphBackend backend = glyphBackend;
		if (backend != null && backend.isAvailable()) {
			return backend.measureWidth(text, size);
		}
		return text.length() * size * 11 / 20;
	}

	/** Draws s segment by segment, switching colour at each tag; returns the colour in force at the end. */
	private int drawText(String s, int x, int y, int colour, int font) {
		if (s == null) {
			return colour;
		}
		int size = fontSize(font);
		StringBuilder drawn = new StringBuilder();
		StringBuilder segment = new StringBuilder();
		for (int i = 0; i <= s.length(); i++) {
			boolean tag = i < s.length() && isTagAt(s, i);
			if (i == s.length() || tag) {
				if (segment.length() > 0) {
					int segX = drawn.length() == 0 ? x : x + measure(drawn.toString(), size) - GLYPH_PAD;
					blitText(segment.toString(), segX, y, size, colour);
					drawn.append(segment);
					segment.setLength(0);
				}
				if (tag) {
					colour = tagColour(s.substring(i + 1, i + 4), colour);
					i += 4;
				}
			} else {
				segment.append(s.charAt(i));
			}
		}
		return colour;
	}

	/**
	 * The backend puts the bottom of the glyph box (descent) on the baseline it is given, so the
	 * baseline is moved down by about a quarter of the size to keep y the text baseline. Drawing
	 * outside the clip goes through a copy of the clipped area.
	 */
	private void blitText(String text, int x, int y, int size, int colour) {
		EmojiGlyphBackend backend = glyphBackend;
		if (backend == null || !backend.isAvailable()) {
			return;
		}
		int baseline = y + Math.round(size * 0.25f) - 1;
		int w = backend.measureWidth(text, size);
		int top = baseline - 2 * size;
		int bottom = baseline + size;
		if (x >= clipLeft && x + w <= clipRight && top >= clipTop && bottom <= clipBottom) {
			backend.blit(pixelData, width2, height2, x, baseline, text, size, colour);
			return;
		}
		int x0 = Math.max(x, clipLeft);
		int x1 = Math.min(x + w, clipRight);
		int y0 = Math.max(top, clipTop);
		int y1 = Math.min(bottom, clipBottom);
		if (x0 >= x1 || y0 >= y1) {
			return;
		}
		int bw = x1 - x0;
		int[] area = new int[bw * (y1 - y0)];
		for (int row = y0; row < y1; row++) {
			System.arraycopy(pixelData, row * width2 + x0, area, (row - y0) * bw, bw);
		}
		backend.blit(area, bw, y1 - y0, x - x0, baseline - y0, text, size, colour);
		for (int row = y0; row < y1; row++) {
			System.arraycopy(area, (row - y0) * bw, pixelData, row * width2 + x0, bw);
		}
	}

	/** A tag is '@', three letters or digits, '@'. */
	private static boolean isTagAt(String s, int i) {
		return s.charAt(i) == '@' && i + 4 < s.length() && s.charAt(i + 4) == '@'
			&& Character.isLetterOrDigit(s.charAt(i + 1)) && Character.isLetterOrDigit(s.charAt(i + 2))
			&& Character.isLetterOrDigit(s.charAt(i + 3));
	}

	private static String stripTags(String s) {
		if (s == null) {
			return "";
		}
		StringBuilder out = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			if (isTagAt(s, i)) {
				i += 4;
			} else {
				out.append(s.charAt(i));
			}
		}
		return out.toString();
	}

	/** Colour of a tag name; an unknown tag keeps the current colour. */
	private static int tagColour(String name, int current) {
		switch (name.toLowerCase()) {
			case "whi": return 0xffffff;
			case "bla": return 0x000000;
			case "gry": return 0x909090;
			case "red": return 0xff0000;
			case "lre": return 0xff8080;
			case "dre": return 0xc00000;
			case "yel": return 0xffff00;
			case "gre": return 0x00ff00;
			case "gr1": return 0xc0ff00;
			case "gr2": return 0x80ff00;
			case "gr3": return 0x40ff00;
			case "cya": return 0x00ffff;
			case "blu": return 0x0000ff;
			case "mag": return 0xff00ff;
			case "ora": return 0xff9040;
			case "or1": return 0xffb000;
			case "or2": return 0xff7000;
			case "or3": return 0xff3000;
			case "ran": return (int) (Math.random() * 0xffffff);
			default: return current;
		}
	}
}
