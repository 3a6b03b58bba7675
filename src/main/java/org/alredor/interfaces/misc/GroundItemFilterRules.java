package org.alredor.interfaces.misc;

import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;

/**
 * The ground-item filter's pure rules: search text, name patterns, category packs and the
 * stored form of item variants. A variant keeps the noted and unnoted forms of an item apart;
 * stored lists write an unnoted variant as its plain id (the form the older editor used) and a
 * noted one as the id followed by "n".
 */
public final class GroundItemFilterRules {

	/** Tells the decoder which item ids exist. */
	public interface KnownItems {
		boolean isKnownItem(int itemId);
	}

	private static final String[] HERB_NAMES = {
		"guam", "marrentill", "tarromin", "harralander", "ranarr", "irit", "avantoe", "kwuarm",
		"cadantine", "dwarf weed", "torstol", "snapdragon", "toadflax", "lantadyme", "herb"
	};

	private GroundItemFilterRules() {
	}

	/** Lower case, every run of other characters than letters and digits folded into one space. */
	public static String normalizeSearch(String value) {
		if (value == null) {
			return "";
		}
		String lower = value.toLowerCase(Locale.ENGLISH);
		StringBuilder out = new StringBuilder(lower.length());
		boolean lastSpace = false;
		for (int i = 0; i < lower.length(); i++) {
			char c = lower.charAt(i);
			if (Character.isLetterOrDigit(c)) {
				out.append(c);
				lastSpace = false;
			} else if (!lastSpace) {
				out.append(' ');
				lastSpace = true;
			}
		}
		return out.toString().trim();
	}

	/** Letters and digits only: "law rune" gives "lawrune". */
	public static String compactSearch(String value) {
		if (value == null) {
			return "";
		}
		StringBuilder out = new StringBuilder(value.length());
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			if (Character.isLetterOrDigit(c)) {
				out.append(Character.toLowerCase(c));
			}
		}
		return out.toString();
	}

	public static boolean matchesSearch(String searchName, String query) {
		if (searchName == null || query == null) {
			return false;
		}
		if (searchName.contains(query)) {
			return true;
		}
		String compactQuery = compactSearch(query);
		return compactQuery.length() > 0 && compactSearch(searchName).contains(compactQuery);
	}

	/** A name pattern shown as *rule*; the legacy name keeps the older editor's patterns working. */
	public static boolean ruleMatchesItem(String rule, String legacyName, String searchName) {
		if (rule == null || rule.length() == 0) {
			return false;
		}
		if (legacyName != null && legacyName.toLowerCase(Locale.ENGLISH).contains(rule)) {
			return true;
		}
		if (searchName != null && searchName.contains(rule)) {
			return true;
		}
		String compactRule = compactSearch(rule);
		return compactRule.length() > 0
			&& (compactSearch(legacyName).contains(compactRule) || compactSearch(searchName).contains(compactRule));
	}

	/** The Bones, Ashes, Runes and Herbs packs. */
	public static boolean matchesCategoryPack(String packId, String searchName) {
		if (packId == null || searchName == null) {
			return false;
		}
		String name = normalizeSearch(searchName);
		switch (packId) {
			case "bones":
				return name.contains("bones");
			case "ashes":
				return name.contains("ashes");
			case "runes":
				return name.endsWith(" rune") && name.indexOf(' ') == name.lastIndexOf(' ');
			case "herbs":
				for (String herb : HERB_NAMES) {
					if (name.equals(herb) || name.startsWith(herb + " ") || name.endsWith(" " + herb)
						|| name.startsWith("unidentified " + herb)) {
						return true;
					}
				}
				return false;
			default:
				return false;
		}
	}

	public static int variantKey(int id, boolean noted) {
		return (id << 1) | (noted ? 1 : 0);
	}

	public static int variantItemId(int variantKey) {
		return variantKey >> 1;
	}

	public static boolean variantIsNoted(int variantKey) {
		return (variantKey & 1) != 0;
	}

	public static String variantBadge(boolean noted) {
		return noted ? "[N]" : "[U]";
	}

	/** At most limit tokens, comma-separated, in the set's order. */
	public static String encodeVariantIds(Set<Integer> ids, int limit) {
		if (ids == null || ids.isEmpty()) {
			return "";
		}
		StringBuilder out = new StringBuilder();
		int count = 0;
		for (Integer key : ids) {
			if (key == null) {
				continue;
			}
			if (count >= limit) {
				break;
			}
			if (count > 0) {
				out.append(',');
			}
			out.append(variantItemId(key));
			if (variantIsNoted(key)) {
				out.append('n');
			}
			count++;
		}
		return out.toString();
	}

	public static Set<Integer> decodeVariantIds(String encoded, int limit, KnownItems knownItems) {
		Set<Integer> out = new LinkedHashSet<Integer>();
		if (encoded == null || encoded.trim().length() == 0) {
			return out;
		}
		for (String token : encoded.split(",")) {
			decodeVariantToken(token, out, limit, knownItems);
		}
		return out;
	}

	/** A plain id is the unnoted variant; garbage and unknown items are skipped. */
	public static void decodeVariantToken(String token, Set<Integer> target, int limit, KnownItems knownItems) {
		if (token == null || target == null) {
			return;
		}
		String text = token.trim();
		boolean noted = false;
		if (text.endsWith("n") || text.endsWith("N")) {
			noted = true;
			text = text.substring(0, text.length() - 1);
		}
		if (text.length() == 0 || text.length() > 9) {
			return;
		}
		for (int i = 0; i < text.length(); i++) {
			if (!Character.isDigit(text.charAt(i))) {
				return;
			}
		}
		int id = Integer.parseInt(text);
		if (knownItems != null && !knownItems.isKnownItem(id)) {
			return;
		}
		if (target.size() < limit) {
			target.add(variantKey(id, noted));
		}
	}
}
