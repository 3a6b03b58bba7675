/*
 * Keeps one process-wide catalogue of NPCs built from EntityHandler definitions and sorted by
 * normalized name, then id, with search, paging and id lookup over it. It also tracks which NPC
 * ids the server reports as spawned, caches per-NPC drop tables, and turns bundled preload entries
 * into Drop rows. Server text enters through applySharedServerMessage, which replaces the spawn
 * set, invalidates the drop cache or forwards a catalogue index page, then notifies listeners.
 * Outgoing requests are "npcdb" command strings sent through the client. Both rebuildLocalIndex
 * and an invalidate message bump databaseRevision and empty the drop cache.
 */
package org.alredor.interfaces.misc;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.alredor.client.entityhandling.EntityHandler;
import org.alredor.client.entityhandling.defs.NPCDef;
import org.alredor.core.mudclient;

public final class NpcCatalogService {
	public static final int CATALOG_INDEX_PAGE_SIZE = 64;
	public static final int MAX_DROP_ITEMS = 512;
	public static final int GROUND_FILTER_DROP_PAGE_SIZE = 7;
	public static final int DATABASE_DROP_PAGE_SIZE = 4;
	public static final int MAX_DROP_PAGES = 96;

	/**
	 * Immutable summary of one NPC definition; searchName is normalized once here so sorting and
	 * matching never renormalize the name.
	 */
	public static final class Monster {
		public final int id;
		public final String name;
		public final int combatLevel;
		public final boolean attackable;
		public final String searchName;

		Monster(int id, String name, int combatLevel, boolean attackable) {
			this.id = id;
			this.name = name == null ? "" : name;
			// Negative computed levels are stored as 0.
			this.combatLevel = Math.max(0, combatLevel);
			this.attackable = attackable;
			this.searchName = GroundItemFilterRules.normalizeSearch(this.name);
		}

		/**
		 * A null or empty query matches every monster. A query equal to the decimal id matches
		 * regardless of name, so "12" finds NPC 12. Anything else goes to matchesSearch against
		 * the normalized name. searchMonsters passes an already normalized query.
		 */
		public boolean matches(String query) {
			if (query == null || query.length() == 0) {
				return true;
			}
			if (String.valueOf(id).equals(query)) {
				return true;
			}
			return GroundItemFilterRules.matchesSearch(searchName, query);
		}
	}

	public static final class Drop {
		public final int itemId;
		public final long amount;
		public final long maxAmount;
		public final boolean noted;
		public final String condition;
		public final String source;

		Drop(int itemId, long amount, long maxAmount, boolean noted, String condition, String source) {
			this.itemId = itemId;
			this.amount = amount;
			this.maxAmount = maxAmount;
			this.noted = noted;
			this.condition = condition == null ? "standard" : condition;
			this.source = source == null ? "normal" : source;
		}

		/**
		 * Single items get no label. Examples: amount 1, max 1 gives ""; amount 5, max 5 gives "
		 * x5"; amount 2, max 10 gives " x2-10".
		 */
		public String amountLabel() {
			if (amount <= 1 && maxAmount <= 1) {
				return "";
			}
			String range = maxAmount > amount ? "-" + maxAmount : "";
			return " x" + amount + range;
		}
	}

	public static final class DropTable {
		public final int npcId;
		public final List<Drop> drops;
		public final boolean complete;
		public final boolean emptyConfirmed;
		public final boolean failed;
		public final String failureReason;
		public final long loadedAt;

		public DropTable(int npcId, List<Drop> drops, boolean complete, boolean emptyConfirmed,
				boolean failed, String failureReason, long loadedAt) {
			this.npcId = npcId;
			// The drops are copied, so later changes to the caller's list do not reach this table.
			this.drops = Collections.unmodifiableList(new ArrayList<Drop>(drops));
			this.complete = complete;
			this.emptyConfirmed = emptyConfirmed;
			this.failed = failed;
			this.failureReason = failureReason == null ? "" : failureReason;
			this.loadedAt = loadedAt;
		}
	}

	/**
	 * Callbacks run synchronously on the thread that calls applySharedServerMessage. Each
	 * notification loop walks a copy of the listener list.
	 */
	public interface Listener {
		void onCatalogSpawnsUpdated();
		void onDropTableUpdated(int npcId, int dropCount);
		void onCatalogInvalidated();
		void onCatalogIndexPage(int page, int total, int monsterCount, List<Integer> npcIds);
	}

	/**
	 * Created eagerly, so the preload resource is read and the index is built at class
	 * initialization. If EntityHandler has no definitions yet, the catalogue stays empty until
	 * rebuildLocalIndex runs again.
	 */
	private static final NpcCatalogService INSTANCE = new NpcCatalogService();

	private final List<Monster> monsters = new ArrayList<Monster>();
	/**
	 * Holds the same Monster objects as the sorted list, keyed by NPC id for constant-time lookup.
	 */
	private final Map<Integer, Monster> monstersById = new LinkedHashMap<Integer, Monster>();
	private final Set<Integer> spawnedNpcIds = new LinkedHashSet<Integer>();
	/**
	 * Insertion-ordered, so the first key is the oldest insertion. putCachedDrops relies on this
	 * for eviction.
	 */
	private final Map<Integer, DropTable> dropCache = new LinkedHashMap<Integer, DropTable>();
	private final List<Listener> listeners = new ArrayList<Listener>();
	private final NpcDropPreload preload;
	/**
	 * Incremented on every local rebuild and every server invalidate, so callers can compare it to
	 * tell whether data they hold is stale.
	 */
	private int databaseRevision;
	private boolean spawnCatalogueLoaded;
	private boolean indexLoadedFromServer;
	private long spawnCatalogueLoadedAt;
	private long indexLoadedAt;

	private NpcCatalogService() {
		preload = NpcDropPreload.load();
		rebuildLocalIndex();
	}

	public static NpcCatalogService get() {
		return INSTANCE;
	}

	public void addListener(Listener listener) {
		// Null listeners and listeners already registered (by equals) are ignored, so a listener
		// is notified at most once per event.
		if (listener != null && !listeners.contains(listener)) {
			listeners.add(listener);
		}
	}

	public void removeListener(Listener listener) {
		listeners.remove(listener);
	}

	public void rebuildLocalIndex() {
		monsters.clear();
		monstersById.clear();
		int count = EntityHandler.npcCount();
		for (int i = 0; i < count; i++) {
			NPCDef def = EntityHandler.getNpcDef(i);
			// Definitions with a missing or empty name, or named "Unused" in any case, are left
			// out of the catalogue.
			if (def == null || def.getName() == null || def.getName().length() == 0
					|| "Unused".equalsIgnoreCase(def.getName())) {
				continue;
			}
			Monster monster = new Monster(i, def.getName(), combatLevel(def), def.isAttackable());
			monsters.add(monster);
			monstersById.put(i, monster);
		}
		// Sorting by name and then by id gives a stable, repeatable order when several NPCs share
		// a name.
		Collections.sort(monsters, new Comparator<Monster>() {
			public int compare(Monster a, Monster b) {
				int nameCompare = a.searchName.compareTo(b.searchName);
				if (nameCompare != 0) {
					return nameCompare;
				}
				if (a.id < b.id) {
					return -1;
				}
				return a.id == b.id ? 0 : 1;
			}
		});
		// Cached drop tables may refer to the old definitions, so the revision moves on and the
		// cache is emptied.
		databaseRevision++;
		dropCache.clear();
	}

	public int databaseRevision() {
		return databaseRevision;
	}

	public int monsterCount() {
		return monsters.size();
	}

	public List<Monster> allMonsters() {
		return Collections.unmodifiableList(monsters);
	}

	public Monster monster(int npcId) {
		return monstersById.get(npcId);
	}

	public boolean isKnownMonster(int npcId) {
		return monstersById.containsKey(npcId);
	}

	public String monsterName(int npcId) {
		Monster monster = monstersById.get(npcId);
		// Unknown ids get the generic label "NPC" instead of null.
		return monster == null ? "NPC" : monster.name;
	}

	public List<Monster> searchMonsters(String query) {
		// The query is normalized once here, and results keep the catalogue's sorted order.
		String filter = GroundItemFilterRules.normalizeSearch(query);
		List<Monster> results = new ArrayList<Monster>();
		for (Monster monster : monsters) {
			if (monster.matches(filter)) {
				results.add(monster);
			}
		}
		return results;
	}

	public List<Monster> searchMonstersPage(String query, int page, int pageSize) {
		List<Monster> filtered = searchMonsters(query);
		// A page size of zero or less means no paging, and every match is returned.
		if (pageSize <= 0) {
			return filtered;
		}
		// Negative pages count as page 0. With 10 matches and page size 4, page 2 gives start 8
		// and end 10 (two items), and page 3 gives start 12, which is past the end, so the result
		// is empty.
		int start = Math.max(0, page) * pageSize;
		if (start >= filtered.size()) {
			return Collections.emptyList();
		}
		int end = Math.min(filtered.size(), start + pageSize);
		return new ArrayList<Monster>(filtered.subList(start, end));
	}

	public Set<Integer> spawnedNpcIds() {
		return Collections.unmodifiableSet(spawnedNpcIds);
	}

	public boolean isSpawned(int npcId) {
		return spawnedNpcIds.contains(npcId);
	}

	public boolean isSpawnCatalogueLoaded() {
		return spawnCatalogueLoaded;
	}

	public long spawnCatalogueLoadedAt() {
		return spawnCatalogueLoadedAt;
	}

	public void requestSpawnCatalogue(mudclient mudclient) {
		if (mudclient == null) {
			return;
		}
		mudclient.sendCommandString("npcdb spawns");
	}

	public void requestCatalogIndex(mudclient mudclient, int page, String filter) {
		if (mudclient == null) {
			return;
		}
		// Page 2 with filter " goblin " sends "npcdb catalog 2 goblin groundfilter"; an empty
		// filter sends "npcdb catalog 2 groundfilter".
		StringBuilder command = new StringBuilder("npcdb catalog ").append(Math.max(0, page));
		String trimmed = filter == null ? "" : filter.trim();
		if (trimmed.length() > 0) {
			command.append(' ').append(trimmed);
		}
		command.append(" groundfilter");
		mudclient.sendCommandString(command.toString());
	}

	public void requestGroundFilterDrops(mudclient mudclient, int npcId, int page, int pageSize) {
		if (mudclient == null) {
			return;
		}
		// For NPC 5, page 0, size 7 this sends "npcdb 5 0 7 groundfilter". requestDatabaseDrops
		// sends the same form without the suffix.
		mudclient.sendCommandString("npcdb " + npcId + " " + Math.max(0, page) + " "
				+ Math.max(0, pageSize) + " groundfilter");
	}

	public void requestDatabaseDrops(mudclient mudclient, int npcId, int page, int pageSize) {
		if (mudclient == null) {
			return;
		}
		mudclient.sendCommandString("npcdb " + npcId + " " + Math.max(0, page)
				+ " " + Math.max(0, pageSize));
	}

	public DropTable cachedDrops(int npcId) {
		return dropCache.get(npcId);
	}

	public void putCachedDrops(DropTable table) {
		if (table == null) {
			return;
		}
		// Re-putting an id already in the map keeps its original position in a LinkedHashMap, so a
		// refreshed table is still evicted by its first insertion.
		dropCache.put(table.npcId, table);
		// Evict the oldest inserted tables once the cache grows past 64 entries.
		while (dropCache.size() > 64) {
			Integer eldest = dropCache.keySet().iterator().next();
			dropCache.remove(eldest);
		}
	}

	public void clearDropCache() {
		dropCache.clear();
	}

	public List<Drop> preloadDrops(int npcId) {
		List<NpcDropPreload.Entry> entries = preload.dropsFor(npcId);
		if (entries.isEmpty()) {
			return Collections.emptyList();
		}
		List<Drop> drops = new ArrayList<Drop>();
		Set<Integer> seen = new LinkedHashSet<Integer>();
		for (NpcDropPreload.Entry entry : entries) {
			// Only the first entry for each variant key of item id and noted flag is kept. Null
			// entries are skipped.
			if (entry == null || !seen.add(GroundItemFilterRules.variantKey(entry.itemId, entry.noted))) {
				continue;
			}
			drops.add(new Drop(entry.itemId, entry.amount, entry.maxAmount, entry.noted,
					entry.guaranteed ? "always" : "standard", entry.source));
		}
		return drops;
	}

	public Set<Integer> preloadNpcIds() {
		return preload.npcIds();
	}

	/**
	 * Returns true when the message was one of the handled npcdb kinds. Other text, including an
	 * npcdb prefix with an unknown kind, returns false so the caller can handle it.
	 */
	public boolean applySharedServerMessage(String message) {
		if (message == null || !message.startsWith("@@npcdb:")) {
			return false;
		}
		// '%' is used as a line separator in server messages.
		String text = message.replace('%', '\n').replace("\r\n", "\n").replace('\r', '\n');
		if (text.startsWith("@@npcdb:spawns@@")) {
			// Each spawns message replaces the previous set instead of adding to it.
			spawnedNpcIds.clear();
			String body = afterFirstLine(text);
			if (body.length() > 0) {
				for (String part : body.split(",")) {
					try {
						int npcId = Integer.parseInt(part.trim());
						// An id counts if it is in the catalogue or inside the definition range,
						// which includes definitions skipped from the index. For a body of "3,
						// 7,x", ids 3 and 7 are added and "x" is skipped.
						if (isKnownMonster(npcId) || (npcId >= 0 && npcId < EntityHandler.npcCount())) {
							spawnedNpcIds.add(npcId);
						}
					} catch (NumberFormatException ignored) {
					}
				}
			}
			// NPCs with bundled drop data are always marked as spawned, even if the server list
			// omits them or is empty.
			spawnedNpcIds.addAll(preload.npcIds());
			spawnCatalogueLoaded = true;
			spawnCatalogueLoadedAt = System.currentTimeMillis();
			fireSpawnsUpdated();
			return true;
		}
		if (text.startsWith("@@npcdb:invalidate@@")) {
			// Only drops are invalidated here; the spawn set and the monster index are kept.
			databaseRevision++;
			dropCache.clear();
			fireInvalidated();
			return true;
		}
		if (text.startsWith("@@npcdb:catalog:")) {
			return applyCatalogIndexMessage(text);
		}
		return false;
	}

	private boolean applyCatalogIndexMessage(String text) {
		final String prefix = "@@npcdb:catalog:";
		// The expected form is "@@npcdb:catalog:<page>:<total>:<monsterCount>@@" followed by lines
		// whose first '|' field is an NPC id. Malformed headers still return true, so the message
		// counts as handled but no listener is called.
		int payload = text.indexOf("@@", prefix.length());
		if (payload < 0) {
			return true;
		}
		String[] header = text.substring(prefix.length(), payload).split(":");
		if (header.length < 3) {
			return true;
		}
		int page;
		int total;
		int monsterCount;
		try {
			page = Integer.parseInt(header[0]);
			total = Integer.parseInt(header[1]);
			monsterCount = Integer.parseInt(header[2]);
		} catch (NumberFormatException ex) {
			return true;
		}
		List<Integer> npcIds = new ArrayList<Integer>();
		String body = text.substring(payload + 2).replace("\r", "").trim();
		if (body.length() > 0) {
			// For the body "5|a" then "9|b", npcIds becomes [5, 9]. Lines whose first field is not
			// a number, or is negative, are dropped.
			for (String line : body.split("\n")) {
				String[] field = line.trim().split("\\|");
				if (field.length < 1) {
					continue;
				}
				try {
					int npcId = Integer.parseInt(field[0]);
					if (npcId >= 0) {
						npcIds.add(npcId);
					}
				} catch (NumberFormatException ignored) {
				}
			}
		}
		// Set for every page that parses, even one with no ids.
		indexLoadedFromServer = true;
		indexLoadedAt = System.currentTimeMillis();
		// Like the other notifications this iterates a copy, so a listener may add or remove
		// listeners during the callback.
		for (Listener listener : new ArrayList<Listener>(listeners)) {
			listener.onCatalogIndexPage(page, total, monsterCount, npcIds);
		}
		return true;
	}

	public boolean isIndexLoadedFromServer() {
		return indexLoadedFromServer;
	}

	public long indexLoadedAt() {
		return indexLoadedAt;
	}

	/**
	 * The seen set may be shared across pages so a variant listed on page 1 is not repeated on
	 * page 2. max limits the size of seen, which includes keys from earlier pages, not the number
	 * of drops returned. If seen already holds 510 keys and max is 512, at most two more drops are
	 * added.
	 */
	public static List<Drop> parseDetailDrops(String body, Set<Integer> seen, int max) {
		List<Drop> drops = new ArrayList<Drop>();
		if (body == null || body.length() == 0) {
			return drops;
		}
		Set<Integer> localSeen = seen == null ? new LinkedHashSet<Integer>() : seen;
		// Each line: itemId|amount|noted|?|condition|source|amountMax
		for (String line : body.split("\n")) {
			if (localSeen.size() >= max) {
				break;
			}
			String[] field = line.trim().split("\\|");
			if (field.length < 4) {
				continue;
			}
			try {
				String condition = field.length > 4 ? field[4] : "standard";
				String source = field.length > 5 ? field[5] : "normal";
				// Wilderness event drops are shown only while their condition is "event_active".
				if ("wilderness_event".equals(source) && !"event_active".equals(condition)) {
					continue;
				}
				int itemId = Integer.parseInt(field[0]);
				boolean noted = Integer.parseInt(field[2]) == 1;
				if (!localSeen.add(GroundItemFilterRules.variantKey(itemId, noted))) {
					continue;
				}
				long amount = Long.parseLong(field[1]);
				// Without a seventh field, the range collapses to the single amount.
				long amountMax = field.length > 6 ? Long.parseLong(field[6]) : amount;
				drops.add(new Drop(itemId, amount, amountMax, noted, condition, source));
			} catch (NumberFormatException ignored) {
			}
		}
		return drops;
	}

	/**
	 * Returns the ids of local catalogue entries that the server did not list, in catalogue order.
	 * Null input gives an empty list.
	 */
	public List<Integer> missingFromServerCatalog(Set<Integer> serverIds) {
		List<Integer> missing = new ArrayList<Integer>();
		if (serverIds == null) {
			return missing;
		}
		for (Monster monster : monsters) {
			if (!serverIds.contains(monster.id)) {
				missing.add(monster.id);
			}
		}
		return missing;
	}

	private void fireSpawnsUpdated() {
		for (Listener listener : new ArrayList<Listener>(listeners)) {
			listener.onCatalogSpawnsUpdated();
		}
	}

	private void fireInvalidated() {
		for (Listener listener : new ArrayList<Listener>(listeners)) {
			listener.onCatalogInvalidated();
		}
	}

	private static int combatLevel(NPCDef def) {
		if (def == null) {
			return 0;
		}
		// Integer average of four stats: 10 + 12 + 8 + 15 = 45, and 45 / 4 gives 11.
		return Math.max(0, (def.getAtt() + def.getStr() + def.getDef() + def.getHits()) / 4);
	}

	private static String afterFirstLine(String message) {
		int first = message.indexOf('\n');
		if (first < 0) {
			// A spawns message with only its header line yields an empty body, so the spawn set
			// ends up holding only preload ids.
			return "";
		}
		return message.substring(first + 1).trim();
	}
}
