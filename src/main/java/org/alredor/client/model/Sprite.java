package org.alredor.client.model;

/**
 * A picture held as ARGB pixels (row-major, as Bitmap.getPixels gives them); alpha 0 is
 * transparent.
 */
public class Sprite {
	private final int[] pixels;
	private final int width;
	private final int height;
	private int fullWidth;
	private int fullHeight;

	public Sprite(int[] pixels, int width, int height) {
		this.pixels = pixels;
		this.width = width;
		this.height = height;
		this.fullWidth = width;
		this.fullHeight = height;
	}

	/** Sets the size the sprite is drawn at when it is drawn unscaled. */
	public void setFullSize(int width, int height) {
		this.fullWidth = width;
		this.fullHeight = height;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	public int[] getPixels() {
		return pixels;
	}

	public int getFullWidth() {
		return fullWidth;
	}

	public int getFullHeight() {
		return fullHeight;
	}
}
