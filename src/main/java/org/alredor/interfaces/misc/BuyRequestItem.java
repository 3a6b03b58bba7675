/*
 * Holds one buy request row: request id, item and amount, price each, buyer name formatted for
 * display, whether the request is the player's own, and time left. Time left becomes an absolute
 * expiry at construction, so getHoursLeft counts down while the object lives.
 */
package org.alredor.interfaces.misc;

import org.alredor.client.entityhandling.instances.Item;
import org.alredor.core.util.StringUtil;

class BuyRequestItem {
	private static final long HOUR_MILLIS = 60L * 60L * 1000L;

	private final int requestID;
	private final Item item;
	private final long priceEach;
	private final String buyer;
	private final boolean mine;
	private final int hoursLeft;
	private final long expiresAtMillis;

	BuyRequestItem(int requestID, int itemID, long amount, long priceEach, String buyer, boolean mine, int hoursLeft) {
		this.requestID = requestID;
		this.item = new Item();
		this.item.setItemDef(itemID);
		this.item.setAmount(amount);
		this.priceEach = priceEach;
		this.buyer = StringUtil.formatDisplayNameCaps(buyer);
		this.mine = mine;
		this.hoursLeft = Math.max(0, hoursLeft);
		long nowMillis = System.currentTimeMillis();
		// The clamp keeps hours × HOUR_MILLIS from overflowing a long.
		long hours = Math.min(this.hoursLeft, Long.MAX_VALUE / HOUR_MILLIS);
		this.expiresAtMillis = nowMillis + (hours * HOUR_MILLIS);
	}

	int getRequestID() {
		return requestID;
	}

	int getItemID() {
		return item.getItemDef().id;
	}

	long getAmount() {
		return item.getAmount();
	}

	long getPriceEach() {
		return priceEach;
	}

	String getBuyer() {
		return buyer;
	}

	boolean isMine() {
		return mine;
	}

	int getHoursLeft() {
		if (expiresAtMillis <= 0L) {
			return hoursLeft;
		}
		long remainingMillis = expiresAtMillis - System.currentTimeMillis();
		if (remainingMillis <= 0L) {
			return 0;
		}
		// Rounds up, so 61 minutes left reads as 2 hours and any time above zero reads as at least
		// 1.
		long hours = (remainingMillis + HOUR_MILLIS - 1L) / HOUR_MILLIS;
		return hours > Integer.MAX_VALUE ? Integer.MAX_VALUE : (int) hours;
	}
}
