package org.alredor.core;

final class SavedLoginDisplayLayout {
	private SavedLoginDisplayLayout() {
	}

	/**
	 * Returns how many login slots to show, always between 1 and max(1, maxSlots).
	 */
	static int displaySlotCount(String[] slots, int maxSlots) {
		int safeMax = Math.max(1, maxSlots);
		int highestOccupied = -1;
		if (slots != null) {
			for (int i = 0; i < slots.length && i < safeMax; i++) {
				String slot = slots[i];
				if (slot != null && slot.trim().length() > 0) {
					highestOccupied = i;
				}
			}
		}
		// Show every slot up to the last occupied one, plus one empty slot.
		return Math.max(1, Math.min(safeMax, highestOccupied + 2));
	}
}
