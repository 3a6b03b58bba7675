/*
 * Static helpers for the bank screen. They parse a search box query into name, alias and flag
 * filters, test items against it, compute saturating stack values, keep bounded recent, favourite
 * and keep id sets, and read and write their settings. Search runs through parseSearchQuery, whose
 * SearchQuery feeds matchesExpandedSearch, which compares against item names passed through
 * normalize and compact. Id sets round-trip through settings as comma-separated text via the two
 * parsers and joinIdList. Loads try the account-scoped value on the given client first, then a
 * legacy key for some settings, then the global client setting, then the fallback.
 */
package org.alredor.interfaces.misc;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.alredor.client.entityhandling.defs.ItemDef;
import org.alredor.core.mudclient;

public final class BankUiQoLHelper {
	public static final long DEFAULT_HIGH_VALUE_THRESHOLD = 100000L;
	/**
	 * Upper bound for rememberHistory; ids beyond it, the oldest, are dropped.
	 */
	public static final int MAX_HISTORY = 8;
	/**
	 * At this size toggleKeep evicts the set's first iterated id before adding.
	 */
	public static final int MAX_KEEP = 48;
	/**
	 * At this size toggleFavorite evicts the set's first iterated id before adding.
	 */
	public static final int MAX_FAVORITES = 48;
	public static final int CURRENT_HELP_OFFER_REVISION = 1;

	public static final String SETTING_FAVORITES = "bank_ui_favorites_v1";
	public static final String SETTING_LAST_X_AMOUNT = "bank_ui_last_x_amount_v1";
	public static final String SETTING_WITHDRAW_MODE = "bank_ui_withdraw_mode_v1";
	public static final String SETTING_QTY_MODE = "bank_ui_qty_mode_v1";
	public static final String SETTING_CUSTOM_LAYOUT = "bank_ui_custom_layout_v1";
	public static final String SETTING_HISTORY = "bank_ui_withdraw_history_v1";
	public static final String SETTING_ANDROID_8COL = "bank_ui_android_8col_v1";
	public static final String SETTING_SORT_MODE = "bank_ui_sort_mode_v1";
	public static final String SETTING_STACKABLE_ONLY = "bank_ui_stackable_only_v1";
	public static final String SETTING_ORGANIZE_MODE = "bank_ui_organize_mode_v1";
	public static final String SETTING_HIGH_VALUE_THRESHOLD = "bank_ui_high_value_threshold_v1";
	public static final String SETTING_HIGH_VALUE_CONFIRM = "bank_ui_high_value_confirm_v1";
	public static final String SETTING_LAST_TAB = "bank_ui_last_tab_v1";
	public static final String SETTING_SEARCH_QUERY = "bank_ui_search_query_v1";
	public static final String SETTING_LARGE_FONT = "bank_ui_large_font_v1";
	public static final String SETTING_HIGH_CONTRAST = "bank_ui_high_contrast_v1";
	public static final String SETTING_HOVER_ENABLED = "bank_ui_hover_help_enabled_v1";
	public static final String SETTING_KEEP_LIST = "bank_ui_keep_list_v1";
	public static final String SETTING_HELP_OFFER_REVISION = "bank_ui_help_offer_revision_v1";

	/**
	 * Older key names, read by parseLongSetting and loadBool only when the matching current
	 * account-scoped value is blank.
	 */
	public static final String LEGACY_SETTING_HOVER_ENABLED = "bank_help_hover_enabled";
	public static final String LEGACY_SETTING_HELP_OFFER_REVISION = "bank_help_offer_handled_revision";

	/**
	 * Declaration order is the cycle order used by next(), and label is the button text for each
	 * mode.
	 */
	public enum SortMode {
		DEFAULT("Sort"),
		NAME("Name"),
		VALUE("Value"),
		QUANTITY("Qty"),
		RECENT("Recent");

		public final String label;

		SortMode(String label) {
			this.label = label;
		}

		/**
		 * Wraps around through the modulo, e.g. RECENT has ordinal 4, (4 + 1) % 5 = 0, giving
		 * DEFAULT.
		 */
		public SortMode next() {
			SortMode[] modes = values();
			return modes[(ordinal() + 1) % modes.length];
		}

		/**
		 * Trimmed, case-insensitive parse of a stored name; null or any unknown name yields
		 * DEFAULT instead of throwing.
		 */
		public static SortMode fromName(String raw) {
			if (raw == null) {
				return DEFAULT;
			}
			try {
				return SortMode.valueOf(raw.trim().toUpperCase(Locale.US));
			} catch (Exception ignored) {
				return DEFAULT;
			}
		}
	}

	/**
	 * nameTerm is the non-flag tokens rejoined with single spaces, as typed; the two flags come
	 * from keyword tokens; aliasTerms holds lowercased alias expansions plus nameTerm itself.
	 */
	public static final class SearchQuery {
		public String nameTerm = "";
		public boolean requireStackable;
		public boolean requireNotedOrCert;
		public final Set<String> aliasTerms = new HashSet<>();
	}

	/**
	 * Keys are matched against single space-separated tokens and against the whole name term, so
	 * multi-word keys such as "d long" or "str pot" are hit when they make up the whole name term.
	 */
	private static final Map<String, String[]> SEARCH_ALIASES = buildAliases();

	private BankUiQoLHelper() {
	}

	/**
	 * Values are name fragments tested as substrings, so "plate" finds any name containing "plate
	 * mail" or "platebody", besides "plate" itself.
	 */
	private static Map<String, String[]> buildAliases() {
		Map<String, String[]> aliases = new HashMap<>();
		putAlias(aliases, "addy", "adamant", "adamantite");
		putAlias(aliases, "addyite", "adamantite");
		putAlias(aliases, "rune", "runite");
		putAlias(aliases, "mith", "mithril");
		putAlias(aliases, "lob", "lobster");
		putAlias(aliases, "swor", "swordfish");
		putAlias(aliases, "gp", "coins", "coin");
		putAlias(aliases, "gold", "coins", "coin");
		putAlias(aliases, "cash", "coins", "coin");
		putAlias(aliases, "dds", "dragon dagger");
		putAlias(aliases, "d long", "dragon longsword");
		putAlias(aliases, "d med", "dragon medium helmet");
		putAlias(aliases, "d sq", "dragon square shield");
		putAlias(aliases, "rlong", "rune longsword");
		putAlias(aliases, "r2h", "rune 2-handed sword", "rune two-handed sword");
		putAlias(aliases, "plate", "plate mail", "platebody", "plate mail body");
		putAlias(aliases, "legs", "plate mail legs", "platelegs");
		putAlias(aliases, "kite", "kite shield");
		putAlias(aliases, "sq", "square shield");
		putAlias(aliases, "law", "law-rune", "law rune");
		putAlias(aliases, "nat", "nature-rune", "nature rune");
		putAlias(aliases, "death", "death-rune", "death rune");
		putAlias(aliases, "blood", "blood-rune", "blood rune");
		putAlias(aliases, "air", "air-rune", "air rune");
		putAlias(aliases, "water", "water-rune", "water rune");
		putAlias(aliases, "earth", "earth-rune", "earth rune");
		putAlias(aliases, "fire", "fire-rune", "fire rune");
		putAlias(aliases, "chaos", "chaos-rune", "chaos rune");
		putAlias(aliases, "cosmic", "cosmic-rune", "cosmic rune");
		putAlias(aliases, "mind", "mind-rune", "mind rune");
		putAlias(aliases, "body", "body-rune", "body rune");
		putAlias(aliases, "bone", "bones");
		putAlias(aliases, "big bone", "big bones");
		putAlias(aliases, "anti", "antipoison");
		putAlias(aliases, "str pot", "strength potion");
		putAlias(aliases, "att pot", "attack potion");
		putAlias(aliases, "def pot", "defense potion");
		return aliases;
	}

	/**
	 * Keys are lowercased on insert, so only lowercase tokens hit them; a repeated key would
	 * replace the earlier values.
	 */
	private static void putAlias(Map<String, String[]> aliases, String key, String... values) {
		aliases.put(key.toLowerCase(Locale.US), values);
	}

	/**
	 * Tokens that set requireNotedOrCert, compared after trimming and lowercasing, so "Noted"
	 * counts.
	 */
	public static boolean isNotedOrCertSearchToken(String raw) {
		if (raw == null) {
			return false;
		}
		String token = raw.trim().toLowerCase(Locale.US);
		return "note".equals(token) || "noted".equals(token) || "notes".equals(token)
				|| "cert".equals(token) || "certs".equals(token) || "certificate".equals(token);
	}

	/**
	 * Tokens that set requireStackable, compared after trimming and lowercasing.
	 */
	public static boolean isStackableSearchToken(String raw) {
		if (raw == null) {
			return false;
		}
		String token = raw.trim().toLowerCase(Locale.US);
		return "stack".equals(token) || "stackable".equals(token) || "stacks".equals(token);
	}

	/**
	 * Splits on single spaces, skips the empty tokens that runs of spaces produce, strips flag
	 * tokens, then collects aliases per token and for the whole name term. Example: "d long noted"
	 * sets requireNotedOrCert and nameTerm "d long"; neither "d" nor "long" is a key, but the
	 * phrase is, so aliasTerms becomes {"dragon longsword", "d long"}. Null or empty input returns
	 * an all-empty query, which matchesExpandedSearch rejects.
	 */
	public static SearchQuery parseSearchQuery(String query) {
		SearchQuery parsed = new SearchQuery();
		if (query == null || query.length() == 0) {
			return parsed;
		}

		String[] tokens = query.split(" ");
		StringBuilder nameBuilder = new StringBuilder();
		for (String rawToken : tokens) {
			String token = rawToken == null ? "" : rawToken.trim();
			if (token.length() == 0) {
				continue;
			}
			if (isNotedOrCertSearchToken(token)) {
				parsed.requireNotedOrCert = true;
				continue;
			}
			if (isStackableSearchToken(token)) {
				parsed.requireStackable = true;
				continue;
			}
			if (nameBuilder.length() > 0) {
				nameBuilder.append(' ');
			}
			nameBuilder.append(token);
			String[] aliases = SEARCH_ALIASES.get(token);
			if (aliases != null) {
				for (String alias : aliases) {
					parsed.aliasTerms.add(alias.toLowerCase(Locale.US));
				}
			}
		}

		parsed.nameTerm = nameBuilder.toString().trim();
		String[] phraseAliases = SEARCH_ALIASES.get(parsed.nameTerm);
		if (phraseAliases != null) {
			for (String alias : phraseAliases) {
				parsed.aliasTerms.add(alias.toLowerCase(Locale.US));
			}
		}
		// The typed term is searched as well, so names with no alias still match by substring; an
		// empty term is left out so it cannot match every name.
		if (parsed.nameTerm.length() > 0) {
			parsed.aliasTerms.add(parsed.nameTerm);
		}
		return parsed;
	}

	/**
	 * Flag filters reject first, and a query with only flags matches every item that passes them.
	 * Otherwise it returns true on the first alias found in the normalized name, directly or with
	 * both sides compacted, so "law-rune" matches "Law-Rune" through "lawrune". Next it accepts a
	 * term equal to the item's id, baseItem or realItem as text. Last it checks expandedTerm
	 * against the compacted name, using expandedTerm as given.
	 */
	public static boolean matchesExpandedSearch(ItemDef def, boolean noted, int baseItem, int realItem,
			SearchQuery parsed, String expandedTerm) {
		if (def == null || parsed == null) {
			return false;
		}
		if (parsed.requireStackable && !def.isStackable()) {
			return false;
		}
		if (parsed.requireNotedOrCert && !noted) {
			return false;
		}
		if (parsed.nameTerm.length() == 0 && parsed.aliasTerms.isEmpty()) {
			return parsed.requireStackable || parsed.requireNotedOrCert;
		}

		String normalizedName = normalize(def.getName());
		String compactName = compact(normalizedName);
		for (String alias : parsed.aliasTerms) {
			if (alias == null || alias.length() == 0) {
				continue;
			}
			if (normalizedName.contains(alias)) {
				return true;
			}
			String compactAlias = compact(alias);
			if (compactAlias.length() > 0 && compactName.contains(compactAlias)) {
				return true;
			}
		}
		// An all-digit term such as "546" matches when any of the three numbers is exactly 546.
		if (parsed.nameTerm.length() > 0
				&& (String.valueOf(def.id).equals(parsed.nameTerm)
				|| String.valueOf(baseItem).equals(parsed.nameTerm)
				|| String.valueOf(realItem).equals(parsed.nameTerm))) {
			return true;
		}
		return expandedTerm != null && expandedTerm.length() > 0 && compactName.contains(expandedTerm);
	}

	/**
	 * Lowercases, keeps letters and digits, collapses each run of other characters into one space,
	 * and trims; e.g. "Law-Rune (x2)" becomes "law rune x2". The literal text "null" counts as no
	 * name.
	 */
	public static String normalize(String value) {
		if (value == null || "null".equals(value)) {
			return "";
		}
		StringBuilder normalized = new StringBuilder();
		boolean lastSpace = false;
		for (int i = 0; i < value.length(); i++) {
			char c = Character.toLowerCase(value.charAt(i));
			if (Character.isLetterOrDigit(c)) {
				normalized.append(c);
				lastSpace = false;
			} else if (!lastSpace) {
				normalized.append(' ');
				lastSpace = true;
			}
		}
		return normalized.toString().trim();
	}

	/**
	 * Drops every character that is not a letter or digit and leaves case as it is, e.g. "law
	 * rune" becomes "lawrune".
	 */
	public static String compact(String value) {
		if (value == null) {
			return "";
		}
		StringBuilder compact = new StringBuilder();
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			if (Character.isLetterOrDigit(c)) {
				compact.append(c);
			}
		}
		return compact.toString();
	}

	/**
	 * Any non-positive factor gives 0, and overflow clamps to Long.MAX_VALUE instead of wrapping.
	 * The division test catches overflow before multiplying: left 10^13 and right 10^6 exceeds
	 * MAX_VALUE / 10^6 ≈ 9.2×10^12, so MAX_VALUE is returned.
	 */
	public static long saturatingMultiply(long left, long right) {
		if (left <= 0L || right <= 0L) {
			return 0L;
		}
		if (left > Long.MAX_VALUE / right) {
			return Long.MAX_VALUE;
		}
		return left * right;
	}

	/**
	 * Null defs, untradeable items and non-positive amounts are worth 0; a negative base price is
	 * raised to 0, which saturatingMultiply then turns into 0.
	 */
	public static long stackValue(ItemDef def, long amount) {
		if (def == null || def.untradeable || amount <= 0L) {
			return 0L;
		}
		return saturatingMultiply(Math.max(0, def.getBasePrice()), amount);
	}

	/**
	 * Per-item price under the same rules as stackValue, without the amount.
	 */
	public static long unitValue(ItemDef def) {
		return def == null || def.untradeable ? 0L : Math.max(0, def.getBasePrice());
	}

	/**
	 * Replaces out's contents with the non-negative integers from comma-separated text. Blank,
	 * non-numeric and negative entries are skipped without error, and duplicates collapse, e.g.
	 * "5, x,-1,5,12" gives {5, 12}.
	 */
	public static void parseIdList(String raw, Set<Integer> out) {
		if (out == null) {
			return;
		}
		out.clear();
		if (raw == null || raw.trim().length() == 0) {
			return;
		}
		String[] parts = raw.split(",");
		for (String part : parts) {
			String trimmed = part == null ? "" : part.trim();
			if (trimmed.length() == 0) {
				continue;
			}
			try {
				int value = Integer.parseInt(trimmed);
				if (value >= 0) {
					out.add(value);
				}
			} catch (NumberFormatException ignored) {
			}
		}
	}

	/**
	 * Same parsing as parseIdList, but the LinkedHashSet keeps the stored order, such as history's
	 * most-recent-first; a repeated id keeps its first position.
	 */
	public static void parseIdListPreserveOrder(String raw, LinkedHashSet<Integer> out) {
		if (out == null) {
			return;
		}
		out.clear();
		if (raw == null || raw.trim().length() == 0) {
			return;
		}
		String[] parts = raw.split(",");
		for (String part : parts) {
			String trimmed = part == null ? "" : part.trim();
			if (trimmed.length() == 0) {
				continue;
			}
			try {
				int value = Integer.parseInt(trimmed);
				if (value >= 0) {
					out.add(value);
				}
			} catch (NumberFormatException ignored) {
			}
		}
	}

	/**
	 * Keeps iteration order and drops null or negative ids, so the output parses back to the same
	 * ids.
	 */
	public static String joinIdList(Iterable<Integer> ids) {
		StringBuilder builder = new StringBuilder();
		if (ids == null) {
			return "";
		}
		for (Integer id : ids) {
			if (id == null || id < 0) {
				continue;
			}
			if (builder.length() > 0) {
				builder.append(',');
			}
			builder.append(id.intValue());
		}
		return builder.toString();
	}

	/**
	 * Rebuilds the set because LinkedHashSet cannot insert at the front: itemId goes first, the
	 * rest follow in order, and the result is cut to MAX_HISTORY. E.g. [3, 7, 9] with 7 becomes
	 * [7, 3, 9]; with 8 entries and a new id, the last entry is dropped.
	 */
	public static void rememberHistory(LinkedHashSet<Integer> history, int itemId) {
		if (history == null || itemId < 0) {
			return;
		}
		history.remove(itemId);
		LinkedHashSet<Integer> updated = new LinkedHashSet<>();
		updated.add(itemId);
		updated.addAll(history);
		history.clear();
		int added = 0;
		for (Integer id : updated) {
			if (id == null) {
				continue;
			}
			history.add(id);
			if (++added >= MAX_HISTORY) {
				break;
			}
		}
	}

	/**
	 * Removes the id if present; otherwise adds it, first evicting the first iterated id when
	 * full, which is the oldest only for an insertion-ordered set.
	 */
	public static void toggleFavorite(Set<Integer> favorites, int itemId) {
		if (favorites == null || itemId < 0) {
			return;
		}
		if (favorites.contains(itemId)) {
			favorites.remove(itemId);
			return;
		}
		if (favorites.size() >= MAX_FAVORITES) {
			favorites.remove(favorites.iterator().next());
		}
		favorites.add(itemId);
	}

	/**
	 * Same toggle-and-evict rule as toggleFavorite, capped at MAX_KEEP.
	 */
	public static void toggleKeep(Set<Integer> keepList, int itemId) {
		if (keepList == null || itemId < 0) {
			return;
		}
		if (keepList.contains(itemId)) {
			keepList.remove(itemId);
			return;
		}
		if (keepList.size() >= MAX_KEEP) {
			keepList.remove(keepList.iterator().next());
		}
		keepList.add(itemId);
	}

	/**
	 * Lookup order is the account-scoped key on mc, then the legacy account key for the hover and
	 * help-offer settings, then the global setting with the fallback as its default. With mc null
	 * only the global setting is read. Blank or non-numeric final text returns fallback.
	 */
	public static long parseLongSetting(mudclient mc, String key, long fallback) {
		String raw = mc != null ? mc.loadAccountScopedClientSetting(key, "") : "";
		if ((raw == null || raw.trim().length() == 0) && SETTING_HOVER_ENABLED.equals(key)) {
			raw = mc != null ? mc.loadAccountScopedClientSetting(LEGACY_SETTING_HOVER_ENABLED, "") : "";
		}
		if ((raw == null || raw.trim().length() == 0) && SETTING_HELP_OFFER_REVISION.equals(key)) {
			raw = mc != null ? mc.loadAccountScopedClientSetting(LEGACY_SETTING_HELP_OFFER_REVISION, "") : "";
		}
		if (raw == null || raw.trim().length() == 0) {
			raw = mudclient.loadClientSettingValue(key, String.valueOf(fallback));
		}
		if (raw == null || raw.trim().length() == 0) {
			return fallback;
		}
		try {
			return Long.parseLong(raw.trim());
		} catch (NumberFormatException ignored) {
			return fallback;
		}
	}

	/**
	 * Reads only the global setting.
	 */
	public static long parseLongSetting(String key, long fallback) {
		return parseLongSetting(null, key, fallback);
	}

	/**
	 * Same lookup chain as parseLongSetting, with only the hover legacy key. Only "1" or "true" in
	 * any case reads as true, so any other stored text reads as false, not as the fallback.
	 */
	public static boolean loadBool(mudclient mc, String key, boolean fallback) {
		String raw = mc != null ? mc.loadAccountScopedClientSetting(key, "") : "";
		if ((raw == null || raw.trim().length() == 0) && SETTING_HOVER_ENABLED.equals(key)) {
			raw = mc != null ? mc.loadAccountScopedClientSetting(LEGACY_SETTING_HOVER_ENABLED, "") : "";
		}
		if (raw == null || raw.trim().length() == 0) {
			raw = mudclient.loadClientSettingValue(key, fallback ? "true" : "false");
		}
		return "1".equals(raw) || "true".equalsIgnoreCase(raw);
	}

	public static boolean loadBool(String key, boolean fallback) {
		return loadBool(null, key, fallback);
	}

	/**
	 * Account-scoped values are written as "true"/"false" and global ones as "1"/"0"; loadBool
	 * accepts both forms.
	 */
	public static void saveBool(mudclient mc, String key, boolean value) {
		if (mc != null) {
			mc.saveAccountScopedClientSetting(key, value ? "true" : "false");
		} else {
			mudclient.saveClientSettingValue(key, value ? "1" : "0");
		}
	}

	public static void saveBool(String key, boolean value) {
		saveBool(null, key, value);
	}

	/**
	 * Writes to the account scope when mc is given, otherwise to the global setting.
	 */
	public static void saveLongSetting(mudclient mc, String key, long value) {
		if (mc != null) {
			mc.saveAccountScopedClientSetting(key, String.valueOf(value));
		} else {
			mudclient.saveClientSettingValue(key, String.valueOf(value));
		}
	}

	/**
	 * Null is stored as empty text, which loadStringSetting treats as unset, so a load then falls
	 * through to the global value.
	 */
	public static void saveStringSetting(mudclient mc, String key, String value) {
		if (mc != null) {
			mc.saveAccountScopedClientSetting(key, value != null ? value : "");
		} else {
			mudclient.saveClientSettingValue(key, value != null ? value : "");
		}
	}

	/**
	 * Unlike the other loaders, it does not trim, so text made of spaces counts as set, and it has
	 * no legacy key.
	 */
	public static String loadStringSetting(mudclient mc, String key, String fallback) {
		String raw = mc != null ? mc.loadAccountScopedClientSetting(key, "") : "";
		if (raw == null || raw.length() == 0) {
			raw = mudclient.loadClientSettingValue(key, fallback);
		}
		return raw != null ? raw : fallback;
	}
}
