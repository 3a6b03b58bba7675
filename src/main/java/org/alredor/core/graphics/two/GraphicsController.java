package org.alredor.core.graphics.two;

import org.alredor.client.model.Sprite;

/**
 * Software frame buffer: an opaque RGB pixel array (0xRRGGBB, row-major) of width2 x height2 and
 * a clip rectangle that every drawing call respects.
 */
public class GraphicsController {
	public int[] pixelData;
	public int width2;
	public int height2;

	/** Clip rectangle: x in [clipLeft, clipRight), y in [clipTop, clipBottom). */
	protected int clipLeft;
	protected int clipRight;
	protected int clipTop;
	protected int clipBottom;

	protected GraphicsController(int width2, int height2) {
		this.width2 = width2;
		this.height2 = height2;
		this.pixelData = new int[width2 * height2];
		this.clipRight = width2;
		this.clipBottom = height2;
	}

	/** Filled rectangle, blended with alpha 0..255 (255 opaque). */
	public void drawBoxAlpha(int x, int y, int w, int h, int colour, int alpha) {
		fillRect(x, y, w, h, colour, alpha);
	}

	/** 1-pixel outline; note the argument order x, width, y, height. */
	public void drawBoxBorder(int x, int w, int y, int h, int colour) {
		fillRect(x, y, w, 1, colour, 255);
		fillRect(x, y + h - 1, w, 1, colour, 255);
		fillRect(x, y, 1, h, colour, 255);
		fillRect(x + w - 1, y, 1, h, colour, 255);
	}

	/**
	 * Draws the sprite scaled into w x h. Grey pixels are tinted with colourMask and blue pixels
	 * with blueMask (0 = no tint). arg6, arg10 and arg11 are not used; a null sprite draws nothing.
	 */
	public void drawSpriteClipping(Sprite s, int x, int y, int w, int h, int colourMask, int arg6, int blueMask,
								   boolean mirror, int arg10, int arg11) {
		drawSpriteScaled(s, x, y, w, h, colourMask, blueMask, mirror);
	}

	protected void fillRect(int x, int y, int w, int h, int colour, int alpha) {
		if (alpha <= 0) {
			return;
		}
		int x0 = Math.max(x, clipLeft);
		int x1 = Math.min(x + w, clipRight);
		int y0 = Math.max(y, clipTop);
		int y1 = Math.min(y + h, clipBottom);
		for (int py = y0; py < y1; py++) {
			int row = py * width2;
			for (int px = x0; px < x1; px++) {
				pixelData[row + px] = alpha >= 255 ? colour & 0xffffff : blend(pixelData[row + px], colour, alpha);
			}
		}
	}

	/** Writes one pixel if it lies inside the clip. */
	protected void plot(int x, int y, int colour, int alpha) {
		if (x < clipLeft || x >= clipRight || y < clipTop || y >= clipBottom || alpha <= 0) {
			return;
		}
		int idx = y * width2 + x;
		pixelData[idx] = alpha >= 255 ? colour & 0xffffff : blend(pixelData[idx], colour, alpha);
	}

	protected void drawSpriteScaled(Sprite s, int x, int y, int w, int h, int colourMask, int blueMask, boolean mirror) {
		if (s == null || s.getPixels() == null || s.getWidth() <= 0 || s.getHeight() <= 0 || w <= 0 || h <= 0) {
			return;
		}
		int[] src = s.getPixels();
		int sw = s.getWidth();
		int sh = s.getHeight();
		for (int dy = 0; dy < h; dy++) {
			int sy = dy * sh / h;
			for (int dx = 0; dx < w; dx++) {
				int sx = (mirror ? w - 1 - dx : dx) * sw / w;
				int argb = src[sy * sw + sx];
				plot(x + dx, y + dy, tint(argb, colourMask, blueMask), (argb >>> 24) & 0xff);
			}
		}
	}

	/** A grey pixel is multiplied by colourMask, a blue one (red = green, blue above) by blueMask. */
	private static int tint(int argb, int colourMask, int blueMask) {
		int r = (argb >> 16) & 0xff;
		int g = (argb >> 8) & 0xff;
		int b = argb & 0xff;
		int max = Math.max(r, Math.max(g, b));
		int min = Math.min(r, Math.min(g, b));
		if (colourMask != 0 && max - min <= 8) {
			return multiply(colourMask, max);
		}
		if (blueMask != 0 && Math.abs(r - g) <= 8 && b - Math.max(r, g) > 8) {
			return multiply(blueMask, b);
		}
		return argb & 0xffffff;
	}

	private static int multiply(int colour, int level) {
		int r = ((colour >> 16) & 0xff) * level / 255;
		int g = ((colour >> 8) & 0xff) * level / 255;
		int b = (colour & 0xff) * level / 255;
		return (r << 16) | (g << 8) | b;
	}

	protected static int blend(int dst, int colour, int alpha) {
		int inv = 255 - alpha;
		int r = (((colour >> 16) & 0xff) * alpha + ((dst >> 16) & 0xff) * inv) / 255;
		int g = (((colour >> 8) & 0xff) * alpha + ((dst >> 8) & 0xff) * inv) / 255;
		int b = ((colour & 0xff) * alpha + (dst & 0xff) * inv) / 255;
		return (r << 16) | (g << 8) | b;
	}
}
