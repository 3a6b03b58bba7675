package org.alredor.core;

/**
 * The Rift Anchor teleport window's state, as the quick-teleport panel and the F-key handler use
 * it. The window itself is not drawn by this client, so it keeps only its open state: it has no
 * search box or wilderness prompt, and it closes when the server ends the Rift session.
 */
public class RiftAnchorTeleportWindow extends ClientWindow {

	/** F1..F9 while this window is open; it has no slot list of its own, so nothing happens. */
	public void activateQuickSlot(int slot) {
	}

	public boolean isWildernessConfirmVisible() {
		return false;
	}

	public boolean isSearchFocused() {
		return false;
	}

	/** The quick panel closed back to this window. */
	public void onQuickClosed() {
	}

	public void closeFromServer() {
		visible = false;
	}
}
