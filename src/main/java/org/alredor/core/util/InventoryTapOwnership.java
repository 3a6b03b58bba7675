package org.alredor.core.util;

/**
 * Remembers which pointer went down on which inventory slot. The tap stays owned until the
 * pointer moves beyond the slop from its down point, is released, or is cancelled.
 */
public final class InventoryTapOwnership {
    private int pointer = -1;
    private int slot = -1;
    private float downX;
    private float downY;
    private boolean lost;

    public void begin(int pointer, int slot, float x, float y) {
        this.pointer = pointer;
        this.slot = slot;
        this.downX = x;
        this.downY = y;
        this.lost = false;
    }

    public void update(int pointer, float x, float y, float slop) {
        if (!owns(pointer)) {
            return;
        }
        float dx = x - downX;
        float dy = y - downY;
        if (dx * dx + dy * dy > slop * slop) {
            lost = true;
        }
    }

    public boolean owns(int pointer) {
        return this.pointer >= 0 && this.pointer == pointer;
    }

    /** Returns the slot and ends the ownership; below 0 when the tap was lost or not owned. */
    public int release(int pointer) {
        int result = owns(pointer) && !lost ? slot : -1;
        cancel();
        return result;
    }

    public void cancel() {
        pointer = -1;
        slot = -1;
        lost = false;
    }
}
