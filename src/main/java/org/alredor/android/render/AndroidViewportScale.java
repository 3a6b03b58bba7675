/*
 * Converts a host screen pixel measurement into game units by delegating to
 * AndroidViewportMapping; the X and Y methods make the same call.
 */
package org.alredor.android.render;

import org.alredor.core.util.AndroidViewportMapping;

final class AndroidViewportScale {

	private AndroidViewportScale() {}

	/** Game pixels per host pixel. */
	static float gameUnitsPerScreenPixelX(float pixel, int viewport) {
		return AndroidViewportMapping.gameUnitsPerScreenPixel(pixel, viewport);
	}

	static float gameUnitsPerScreenPixelY(float pixel, int viewport) {
		return AndroidViewportMapping.gameUnitsPerScreenPixel(pixel, viewport);
	}

	/** Uses the vertical axis only. */
	static float gameUnitsPerScreenPixel(float gamePixels, float pixel, int viewport, int logicalRes) {
		// The result depends only on pixel and logicalRes, and logicalRes is passed in the
		// viewport position of the vertical-axis method.
		return gameUnitsPerScreenPixelY(pixel, logicalRes);
	}
}
