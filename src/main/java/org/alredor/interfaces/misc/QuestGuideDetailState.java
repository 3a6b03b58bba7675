package org.alredor.interfaces.misc;

import org.alredor.core.ServerState;

/**
 * Per-quest named integer flags the server sends (key -> value under a quest id), read by the
 * quest guide, the item checklists and the waypoint catalog. The flags live in the bound
 * ServerState, which PacketHandler fills and clears on logout; until one is bound every flag reads
 * as unset.
 */
public class QuestGuideDetailState {
	private volatile ServerState source;

	void bind(ServerState source) {
		this.source = source;
	}

	/** The flag exists and is non-zero. */
	public boolean isSet(int questId, String key) {
		ServerState state = source;
		return state != null && state.getQuestDetail(questId, key, 0) != 0;
	}

	/** The server sent the key, whatever its value (0 included). */
	public boolean hasFlag(int questId, String key) {
		ServerState state = source;
		return state != null && state.hasQuestDetail(questId, key);
	}

	public int getInt(int questId, String key, int def) {
		ServerState state = source;
		return state == null ? def : state.getQuestDetail(questId, key, def);
	}

	/** Goes up on every change. */
	public int getRevision() {
		ServerState state = source;
		return state == null ? 0 : state.questDetailRevision;
	}
}
