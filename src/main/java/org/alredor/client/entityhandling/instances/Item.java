package org.alredor.client.entityhandling.instances;

import org.alredor.client.entityhandling.EntityHandler;
import org.alredor.client.entityhandling.defs.ItemDef;

/** A stack of one item type in a slot (inventory, bank, snapshot ...). */
public class Item implements Cloneable {
	private int catalogId = -1;
	private ItemDef itemDef;
	private long amount;
	private boolean noted;
	private boolean equipped;

	public Item() {
	}

	public Item(int catalogId, long amount, boolean noted, boolean equipped) {
		setItemDef(catalogId);
		this.amount = amount;
		this.noted = noted;
		this.equipped = equipped;
	}

	/**
	 * Sets the item type by id. An id of 0 or more that has no definition gets a plain
	 * "Item N" definition, so a slot the server fills is never left without one; a negative id
	 * (empty slot) has none.
	 */
	public void setItemDef(int id) {
		this.catalogId = id;
		ItemDef def = EntityHandler.getItemDef(id);
		if (def == null && id >= 0) {
			def = new ItemDef(id, "Item " + id, new String[0], 1, false, 0, false, "res/items/box.png", 0, 0);
		}
		this.itemDef = def;
	}

	public ItemDef getItemDef() {
		return itemDef;
	}

	public int getCatalogID() {
		return catalogId;
	}

	public long getAmount() {
		return amount;
	}

	public void setAmount(long amount) {
		this.amount = amount;
	}

	public boolean getNoted() {
		return noted;
	}

	public void setNoted(boolean noted) {
		this.noted = noted;
	}

	public boolean getEquipped() {
		return equipped;
	}

	public void setEquipped(boolean equipped) {
		this.equipped = equipped;
	}

	@Override
	public Item clone() {
		try {
			return (Item) super.clone();
		} catch (CloneNotSupportedException e) {
			throw new AssertionError(e);
		}
	}
}
