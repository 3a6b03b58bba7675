package org.alredor.interfaces.misc;

import org.alredor.client.entityhandling.defs.ItemDef;
import org.alredor.client.entityhandling.instances.Item;
import org.alredor.core.ServerState;
import org.alredor.core.mudclient;

/**
 * The live state the quest guide, the tracker and the waypoint catalog read: the single detail
 * store and tracker, and queries on what the server last sent about inventory, equipment, NPCs and
 * ground items. mudclient binds itself at start; before that every query answers false.
 */
public final class QuestGuideRuntime {
	public static final QuestGuideDetailState DETAILS = new QuestGuideDetailState();
	public static final QuestTracker TRACKER = new QuestTracker();

	private static volatile ServerState state;

	private QuestGuideRuntime() {
	}

	public static void bind(mudclient mc) {
		state = mc == null ? null : mc.serverState;
		DETAILS.bind(state);
	}

	/** Changes whenever inventory, equipment, position, NPCs or ground items change. */
	static int worldStateRevision() {
		ServerState s = state;
		return s == null ? 0 : s.worldRevision;
	}

	static boolean hasInventoryItem(int itemId) {
		ServerState s = state;
		if (s == null) {
			return false;
		}
		for (int i = 0; i < s.inventoryCount; i++) {
			Item item = s.inventory[i];
			if (item != null && item.getCatalogID() == itemId) {
				return true;
			}
		}
		return false;
	}

	static boolean hasEquippedItem(int itemId) {
		ServerState s = state;
		if (s == null) {
			return false;
		}
		for (ItemDef def : s.equipped) {
			if (def != null && def.id == itemId) {
				return true;
			}
		}
		return false;
	}

	/** That item lies on the tile x, y (the floor folded into y). */
	static boolean hasGroundItemAt(int itemId, int x, int y) {
		ServerState s = state;
		if (s == null) {
			return false;
		}
		for (ServerState.GroundItem item : s.groundItems) {
			if (item.id == itemId && item.x == x && item.y == y) {
				return true;
			}
		}
		return false;
	}

	static boolean hasGroundItemVisible(int itemId) {
		ServerState s = state;
		if (s == null) {
			return false;
		}
		for (ServerState.GroundItem item : s.groundItems) {
			if (item.id == itemId) {
				return true;
			}
		}
		return false;
	}

	static boolean hasNpcVisible(int npcId) {
		ServerState s = state;
		if (s == null) {
			return false;
		}
		for (ServerState.ViewNpc npc : s.npcs) {
			if (npc.id == npcId) {
				return true;
			}
		}
		return false;
	}
}
