/*
 * Turns function-key events into Rift Anchor quick-slot activations while the teleport or quick
 * interface is open and the configure interface is not. Each slot fires once per press, tracked
 * until release, and a new activation is refused while an earlier one is still pending, for at
 * most 2.5 seconds. clearPending ends that wait early, and reset clears everything.
 */
package org.alredor.interfaces.misc;

import org.alredor.core.mudclient;

/**
 * Maps F1–F9 to Rift Anchor quick slots 1–9, with one request in flight at a time.
 */
public final class RiftAnchorFunctionKeys {
    private final mudclient mc;
    /**
     * Indexed by slot 0 to 8; true from key-down until key-up, so auto-repeated key-downs do
     * nothing.
     */
    private final boolean[] slotHeld = new boolean[9];
    private boolean pendingRequest;
    /**
     * Time in milliseconds of the last request; a pending request older than 2500 ms no longer
     * blocks.
     */
    private long pendingStartedAt;

    public RiftAnchorFunctionKeys(mudclient mc) {
        this.mc = mc;
    }

    /**
     * @param slot zero-indexed quick slot (0 = F1 … 8 = F9)
     * @param pressed {@code true} on key-down, {@code false} on release
     * @return {@code true} if the key event was handled (consume / skip normal key path)
     */
    public boolean handleFunctionKey(int slot, boolean pressed) {
        if (slot < 0 || slot > 8) {
            return false;
        }
        if (!isRiftFunctionKeyContextActive()) {
            // Clearing the held flag when the context is gone keeps a key held while an interface
            // closes from staying stuck; returning false hands the event to normal handling.
            slotHeld[slot] = false;
            return false;
        }
        if (!pressed) {
            slotHeld[slot] = false;
            return true;
        }
        if (slotHeld[slot]) {
            return true;
        }
        // The flag is set before the pending and modal checks, so a blocked press still needs a
        // release before it can try again.
        slotHeld[slot] = true;
        if (pendingRequest && System.currentTimeMillis() - pendingStartedAt < 2500L) {
            return true;
        }
        if (isBlockingModal()) {
            return true;
        }
        // Assign mode swallows the key without activating a slot.
        if (mc.riftAnchorQuickInterface != null
                && mc.riftAnchorQuickInterface.isVisible()
                && mc.riftAnchorQuickInterface.isAssignMode()) {
            return true;
        }
        int slotNum = slot + 1;
        pendingRequest = true;
        pendingStartedAt = System.currentTimeMillis();
        // The quick interface takes priority when both interfaces are visible.
        if (mc.riftAnchorQuickInterface != null && mc.riftAnchorQuickInterface.isVisible()) {
            mc.riftAnchorQuickInterface.activateSlotFromKey(slotNum);
        } else if (mc.riftAnchorTeleportInterface != null && mc.riftAnchorTeleportInterface.isVisible()) {
            mc.riftAnchorTeleportInterface.activateQuickSlot(slotNum);
        }
        return true;
    }

    public void clearPending() {
        pendingRequest = false;
    }

    public void reset() {
        pendingRequest = false;
        pendingStartedAt = 0L;
        for (int i = 0; i < slotHeld.length; i++) {
            slotHeld[i] = false;
        }
    }

    public boolean isRiftFunctionKeyContextActive() {
        if (mc == null) {
            return false;
        }
        boolean teleport = mc.riftAnchorTeleportInterface != null
                && mc.riftAnchorTeleportInterface.isVisible();
        boolean quick = mc.riftAnchorQuickInterface != null
                && mc.riftAnchorQuickInterface.isVisible();
        if (!teleport && !quick) {
            return false;
        }
        // A visible configure interface disables the keys entirely.
        return mc.riftAnchorConfigureInterface == null
                || !mc.riftAnchorConfigureInterface.isVisible();
    }

    private boolean isBlockingModal() {
        if (mc.riftAnchorTeleportInterface != null
                && mc.riftAnchorTeleportInterface.isWildernessConfirmVisible()) {
            return true;
        }
        if (mc.riftAnchorQuickInterface != null && mc.riftAnchorQuickInterface.isBlockingModal()) {
            return true;
        }
        return mc.riftAnchorTeleportInterface != null
                && mc.riftAnchorTeleportInterface.isSearchFocused();
    }
}
