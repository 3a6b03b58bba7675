package org.alredor.core;

import java.util.HashMap;
import java.util.Map;

/**
 * The bank contents the server last sent. There is no bank window in this client, so the touch
 * and function-key hooks that InputImpl calls never take the input.
 */
public class Bank {
	private final Map<Integer, Long> amounts = new HashMap<Integer, Long>();
	private boolean snapshotKnown;
	private int snapshotRevision;

	public boolean isBankSnapshotKnown() {
		return snapshotKnown;
	}

	/** Total of that item id in the last snapshot; 0 when absent or unknown. */
	public long getKnownBankItemAmount(int itemId) {
		Long amount = amounts.get(itemId);
		return amount == null ? 0L : amount;
	}

	/** Goes up whenever the known contents change. */
	public int getBankSnapshotRevision() {
		return snapshotRevision;
	}

	/** Replaces the contents with the server's snapshot. */
	public void setSnapshot(int[] itemIds, long[] itemAmounts, int count) {
		amounts.clear();
		for (int i = 0; i < count; i++) {
			Long before = amounts.get(itemIds[i]);
			amounts.put(itemIds[i], (before == null ? 0L : before) + itemAmounts[i]);
		}
		snapshotKnown = true;
		snapshotRevision++;
	}

	/** Back to unknown, as after a logout. */
	public void clear() {
		amounts.clear();
		snapshotKnown = false;
		snapshotRevision++;
	}

	public void clearTouchBankDrag() {
	}

	public boolean handleFunctionKeySlot(int slot) {
		return false;
	}

	public boolean isTouchBankItemDragStart(int x, int y) {
		return false;
	}
}
