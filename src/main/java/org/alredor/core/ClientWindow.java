package org.alredor.core;

/**
 * Open/closed state of a window that the client does not draw yet. While it is closed, or while
 * it draws nothing, its hit tests miss and it never holds the camera.
 */
public class ClientWindow {
	public boolean visible;

	public boolean isVisible() {
		return visible;
	}

	/** Opens the window; the settings quick tools call this until the real window joins. */
	public void open() {
		visible = true;
	}

	public boolean containsPoint(int x, int y) {
		return false;
	}

	public boolean allowsCameraRotationAt(int x, int y) {
		return !visible || !containsPoint(x, y);
	}

	public boolean isResizeHandleHit(int x, int y) {
		return false;
	}

	public boolean isTouchItemActionArea(int x, int y) {
		return false;
	}
}
