package org.alredor.core;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.alredor.client.entityhandling.defs.ItemDef;
import org.alredor.client.entityhandling.instances.Item;

/**
 * What the game server has told this client: inventory, worn items, bank, stats, quests, the
 * local player and what is in view. PacketHandler writes it on the game thread; mudclient's
 * getters read it there. worldRevision goes up whenever inventory, equipment, position, NPCs or
 * ground items change.
 */
public class ServerState {
	public static final int INVENTORY_SIZE = 30;
	public static final int EQUIPMENT_SLOTS = 14;
	public static final int MAX_STATS = 32;
	/** Quest ids index the stage array; the guide needs ids up to 91. */
	public static final int MAX_QUESTS = 128;

	public final Item[] inventory = new Item[INVENTORY_SIZE];
	public int inventoryCount;
	/** One entry per equipment slot, null = empty; the same array object for the whole session. */
	public final ItemDef[] equipped = new ItemDef[EQUIPMENT_SLOTS];
	public final Bank bank = new Bank();

	public final int[] statBase = new int[MAX_STATS];
	public final int[] statCurrent = new int[MAX_STATS];
	public final int[] statExperience = new int[MAX_STATS];

	/** By quest id: below 0 completed, 0 not started, above 0 in progress. */
	public final int[] questStage = new int[MAX_QUESTS];
	public final String[] questNames = new String[MAX_QUESTS];
	public int questPoints;
	/** Guide text per quest id, as the server sent it. */
	public final Map<Integer, QuestGuideText> questGuides = new HashMap<Integer, QuestGuideText>();
	/** Display names of the stats by stat index, and each skill's guide rows, as the server sent them. */
	public final String[] skillNames = new String[MAX_STATS];
	public final Map<Integer, List<SkillGuideRow>> skillGuides = new HashMap<Integer, List<SkillGuideRow>>();
	private final Map<Integer, Map<String, Integer>> questDetails = new HashMap<Integer, Map<String, Integer>>();
	public int questDetailRevision;

	/** Null until logged in. */
	public ORSCharacter localPlayer;
	/** The account's last login (days ago, -1 none, 0 today; its IP) and subscription status. */
	public int lastLoggedInDays = -1;
	public String lastLoggedInIp = "";
	public String subscriptionStatus = "unavailable";
	public int localX;
	public int localZ;

	public final List<ORSCharacter> players = new ArrayList<ORSCharacter>();
	public final List<ViewNpc> npcs = new ArrayList<ViewNpc>();
	public final List<GroundItem> groundItems = new ArrayList<GroundItem>();
	public int worldRevision;

	public static final class ViewNpc {
		public final int id;
		public final int x;
		public final int y;

		public ViewNpc(int id, int x, int y) {
			this.id = id;
			this.x = x;
			this.y = y;
		}
	}

	public static final class GroundItem {
		public final int id;
		public final long amount;
		public final int x;
		public final int y;

		public GroundItem(int id, long amount, int x, int y) {
			this.id = id;
			this.amount = amount;
			this.x = x;
			this.y = y;
		}
	}

	public static final class QuestGuideText {
		public final String title;
		public final String startWho;
		public final String startWhere;
		public final String[] requirements;
		public final String[] rewards;

		public QuestGuideText(String title, String startWho, String startWhere, String[] requirements,
				String[] rewards) {
			this.title = title;
			this.startWho = startWho;
			this.startWhere = startWhere;
			this.requirements = requirements;
			this.rewards = rewards;
		}
	}

	/** One unlock in a skill guide: an item, or an NPC when npc is set. */
	public static final class SkillGuideRow {
		public final boolean npc;
		public final int id;
		public final String name;
		public final String requirements;

		public SkillGuideRow(boolean npc, int id, String name, String requirements) {
			this.npc = npc;
			this.id = id;
			this.name = name;
			this.requirements = requirements;
		}
	}

	/** Stage of the quest with that name (case and outer spaces ignored), or Integer.MIN_VALUE. */
	public int getQuestStageByName(String questName) {
		if (questName == null) {
			return Integer.MIN_VALUE;
		}
		String wanted = questName.trim();
		for (int id = 0; id < MAX_QUESTS; id++) {
			if (questNames[id] != null && questNames[id].trim().equalsIgnoreCase(wanted)) {
				return questStage[id];
			}
		}
		return Integer.MIN_VALUE;
	}

	public void setQuestDetail(int questId, String key, int value) {
		Map<String, Integer> flags = questDetails.get(questId);
		if (flags == null) {
			flags = new HashMap<String, Integer>();
			questDetails.put(questId, flags);
		}
		flags.put(key, value);
		questDetailRevision++;
	}

	/** The server sent this key for the quest, whatever its value. */
	public boolean hasQuestDetail(int questId, String key) {
		Map<String, Integer> flags = questDetails.get(questId);
		return flags != null && flags.containsKey(key);
	}

	public int getQuestDetail(int questId, String key, int def) {
		Map<String, Integer> flags = questDetails.get(questId);
		Integer value = flags == null ? null : flags.get(key);
		return value == null ? def : value;
	}

	/** Forgets everything, as after a logout. */
	public void reset() {
		Arrays.fill(inventory, null);
		inventoryCount = 0;
		Arrays.fill(equipped, null);
		bank.clear();
		Arrays.fill(statBase, 0);
		Arrays.fill(statCurrent, 0);
		Arrays.fill(statExperience, 0);
		Arrays.fill(questStage, 0);
		Arrays.fill(questNames, null);
		questPoints = 0;
		questGuides.clear();
		Arrays.fill(skillNames, null);
		skillGuides.clear();
		questDetails.clear();
		questDetailRevision++;
		localPlayer = null;
		lastLoggedInDays = -1;
		lastLoggedInIp = "";
		subscriptionStatus = "unavailable";
		localX = 0;
		localZ = 0;
		players.clear();
		npcs.clear();
		groundItems.clear();
		worldRevision++;
	}
}
