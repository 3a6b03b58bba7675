/*
 * Reads bundled NPC drop data once, from ClientAssetStore first, then the classpath under the full
 * resource path, then the bare file name, and groups the entries by NPC id. The file is read line
 * by line: keys are recognized by line prefixes, and a small state machine of the current NPC id,
 * whether a drops array is open, and the entry being built turns each object into an Entry. A
 * missing resource or a read failure gives an empty catalogue. After loading, each per-NPC list is
 * made unmodifiable.
 */
package org.alredor.interfaces.misc;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.alredor.core.assets.ClientAssetStore;

final class NpcDropPreload {
	private static final String RESOURCE_PATH = "res/npc-drop-catalogue.json";

	/**
	 * One preloaded drop. An empty source falls back to "Preloaded catalogue" and an empty rarity
	 * falls back to "Rare".
	 */
	static final class Entry {
		final int itemId;
		final long amount;
		final long maxAmount;
		final boolean noted;
		final double chance;
		final boolean guaranteed;
		final String source;
		final String rarity;

		private Entry(int itemId, long amount, long maxAmount, boolean noted, double chance,
				boolean guaranteed, String source, String rarity) {
			this.itemId = itemId;
			this.amount = amount;
			this.maxAmount = maxAmount;
			this.noted = noted;
			this.chance = chance;
			this.guaranteed = guaranteed;
			this.source = source == null || source.length() == 0 ? "Preloaded catalogue" : source;
			this.rarity = rarity == null || rarity.length() == 0 ? "Rare" : rarity;
		}
	}

	private final Map<Integer, List<Entry>> dropsByNpc;

	private NpcDropPreload(Map<Integer, List<Entry>> dropsByNpc) {
		this.dropsByNpc = dropsByNpc;
	}

	static NpcDropPreload load() {
		Map<Integer, List<Entry>> map = new LinkedHashMap<Integer, List<Entry>>();
		try (InputStream in = openResource()) {
			if (in == null) {
				return new NpcDropPreload(map);
			}
			parse(in, map);
		} catch (IOException ignored) {
			// Partially parsed data is thrown away, so a failed read yields no preloaded drops at
			// all.
			map.clear();
		}
		for (Map.Entry<Integer, List<Entry>> entry : map.entrySet()) {
			entry.setValue(Collections.unmodifiableList(entry.getValue()));
		}
		return new NpcDropPreload(map);
	}

	Set<Integer> npcIds() {
		// Returns a copy, so callers never see the internal key set. NPC ids with empty drop lists
		// are included.
		return Collections.unmodifiableSet(new LinkedHashSet<Integer>(dropsByNpc.keySet()));
	}

	List<Entry> dropsFor(int npcId) {
		List<Entry> drops = dropsByNpc.get(npcId);
		return drops == null ? Collections.<Entry>emptyList() : drops;
	}

	private static InputStream openResource() throws IOException {
		InputStream externalized = ClientAssetStore.openIfAvailable(RESOURCE_PATH);
		if (externalized != null) {
			return externalized;
		}
		ClassLoader loader = NpcDropPreload.class.getClassLoader();
		InputStream in = loader.getResourceAsStream(RESOURCE_PATH);
		if (in != null) {
			return in;
		}
		return loader.getResourceAsStream("npc-drop-catalogue.json");
	}

	// Line-based reader for the pretty-printed catalogue JSON; expects one key per line.
	private static void parse(InputStream in, Map<Integer, List<Entry>> map) throws IOException {
		// The file is decoded as UTF-8 whatever the platform default charset is.
		BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
		int npcId = -1;
		EntryBuilder current = null;
		boolean inDrops = false;
		String line;
		while ((line = reader.readLine()) != null) {
			String trimmed = line.trim();
			if (trimmed.length() == 0) {
				continue;
			}
			// The NPC is registered even if it has no drops, so it still shows up in npcIds. The
			// id stays current until the next npc_id line.
			if (!inDrops && trimmed.startsWith("\"npc_id\"")) {
				npcId = parseInt(trimmed, -1);
				map.putIfAbsent(npcId, new ArrayList<Entry>());
			} else if (!inDrops && trimmed.startsWith("\"drops\"")) {
				// An inline empty array such as "drops": [] never opens drop parsing.
				inDrops = trimmed.indexOf("[]") < 0;
			} else if (inDrops && trimmed.startsWith("{")) {
				current = new EntryBuilder();
			} else if (inDrops && trimmed.startsWith("}")) {
				addEntry(map, npcId, current);
				current = null;
			} else if (inDrops && trimmed.startsWith("]")) {
				inDrops = false;
				// A closing bracket also flushes the current entry. If "}" already flushed it,
				// current is null and nothing is added.
				addEntry(map, npcId, current);
				current = null;
			} else if (inDrops && current != null) {
				if (trimmed.startsWith("\"item_id\"")) {
					current.itemId = parseInt(trimmed, -1);
				} else if (trimmed.startsWith("\"amount\"")) {
					current.amount = parseLong(trimmed, 1L);
				} else if (trimmed.startsWith("\"amount_max\"")) {
					// The fallback is the amount read so far, so it only matches the real amount
					// when the amount line comes first.
					current.amountMax = parseLong(trimmed, current.amount);
				} else if (trimmed.startsWith("\"noted\"")) {
					current.noted = parseBoolean(trimmed);
				} else if (trimmed.startsWith("\"effective_chance\"")) {
					current.chance = parseDouble(trimmed);
				} else if (trimmed.startsWith("\"drop_kind\"")) {
					current.kind = parseString(trimmed);
				} else if (trimmed.startsWith("\"source\"")) {
					current.source = parseString(trimmed);
				} else if (trimmed.startsWith("\"rarity\"")) {
					current.rarity = parseString(trimmed);
				}
			}
		}
		// Flushes an entry left open when the input ends without closing brackets.
		addEntry(map, npcId, current);
	}

	private static void addEntry(Map<Integer, List<Entry>> map, int npcId, EntryBuilder builder) {
		// Entries with no item id, entries with no valid NPC id, and "no_drop" markers are
		// discarded.
		if (builder == null || npcId < 0 || builder.itemId < 0 || "no_drop".equals(builder.kind)) {
			return;
		}
		List<Entry> entries = map.get(npcId);
		if (entries == null) {
			entries = new ArrayList<Entry>();
			map.put(npcId, entries);
		}
		// The amount is at least 1 and the maximum is never below it. Amount 0 and max 0 become 1
		// and 1; amount 3 and max 2 become 3 and 3. Negative chances become 0, and only the kind
		// "guaranteed" sets the guaranteed flag.
		entries.add(new Entry(builder.itemId, Math.max(1L, builder.amount),
				Math.max(Math.max(1L, builder.amount), builder.amountMax), builder.noted, Math.max(0.0D, builder.chance),
				"guaranteed".equals(builder.kind), builder.source, builder.rarity));
	}

	/**
	 * Takes the text after the first colon and drops one trailing comma, so "amount": 25, gives
	 * "25".
	 */
	private static String scalar(String line) {
		int colon = line.indexOf(':');
		if (colon < 0) {
			return "";
		}
		String value = line.substring(colon + 1).trim();
		if (value.endsWith(",")) {
			value = value.substring(0, value.length() - 1).trim();
		}
		return value;
	}

	private static int parseInt(String line, int fallback) {
		try {
			return Integer.parseInt(scalar(line));
		} catch (NumberFormatException ex) {
			return fallback;
		}
	}

	private static long parseLong(String line, long fallback) {
		try {
			return Long.parseLong(scalar(line));
		} catch (NumberFormatException ex) {
			return fallback;
		}
	}

	private static double parseDouble(String line) {
		try {
			return Double.parseDouble(scalar(line));
		} catch (NumberFormatException ex) {
			return 0.0D;
		}
	}

	private static boolean parseBoolean(String line) {
		return "true".equalsIgnoreCase(scalar(line));
	}

	/**
	 * Only one pair of surrounding quotes is stripped, and escapes inside the value are left as
	 * they are.
	 */
	private static String parseString(String line) {
		String value = scalar(line);
		return value.length() >= 2 && value.charAt(0) == '"' && value.charAt(value.length() - 1) == '"'
				? value.substring(1, value.length() - 1)
				: value;
	}

	/**
	 * The defaults match Entry's fallbacks. The kind "weighted" leaves an entry not guaranteed
	 * unless its drop_kind line says otherwise.
	 */
	private static final class EntryBuilder {
		private int itemId = -1;
		private long amount = 1L;
		private long amountMax = 1L;
		private boolean noted;
		private double chance;
		private String kind = "weighted";
		private String source = "Preloaded catalogue";
		private String rarity = "Rare";
	}
}
