/*
 * Unit tests of GroundItemFilterRules' static helpers, with no client running. The first test
 * decodes comma-separated variant ids under a size limit and a known-item check, then encodes them
 * back. The second checks search normalisation and matching, and the category packs.
 */
package org.alredor.interfaces.misc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

import org.junit.Test;

public class GroundItemFilterRulesTest {
	/**
	 * Ids under 1000 count as known, so 5000 is dropped when the list is decoded.
	 */
	private static final GroundItemFilterRules.KnownItems BELOW_1000 = id -> id < 1000;

	@Test
	public void plainIdsDecodeAsUnnotedAndNotedVariantsRoundTrip() {
		// From "42, 20n,abc,,5000,-3" only 42 (unnoted) and 20n (noted) are kept, in input order;
		// "abc", the empty entry, 5000 and -3 are all dropped.
		Set<Integer> ids = GroundItemFilterRules.decodeVariantIds("42, 20n,abc,,5000,-3", 10, BELOW_1000);
		assertEquals(new LinkedHashSet<Integer>(Arrays.asList(GroundItemFilterRules.variantKey(42, false),
			GroundItemFilterRules.variantKey(20, true))), ids);
		assertEquals("42,20n", GroundItemFilterRules.encodeVariantIds(ids, 10));
		// With a limit of 1, encoding keeps only the first id, "42", and decoding "1,2,3" keeps a
		// single one.
		assertEquals("42", GroundItemFilterRules.encodeVariantIds(ids, 1));
		assertEquals(1, GroundItemFilterRules.decodeVariantIds("1,2,3", 1, BELOW_1000).size());
		assertTrue(GroundItemFilterRules.variantIsNoted(GroundItemFilterRules.variantKey(20, true)));
		assertEquals(20, GroundItemFilterRules.variantItemId(GroundItemFilterRules.variantKey(20, true)));
	}

	@Test
	public void searchPatternsAndPacks() {
		// Trimming, lower case and a hyphen turned into a space make "  Fire-Rune " into "fire
		// rune".
		assertEquals("fire rune", GroundItemFilterRules.normalizeSearch("  Fire-Rune "));
		assertTrue(GroundItemFilterRules.matchesSearch("law rune", "lawrune"));
		assertTrue(GroundItemFilterRules.ruleMatchesItem("party", "Red party hat", "red party hat"));
		assertFalse(GroundItemFilterRules.ruleMatchesItem("rune", "Bones", "bones"));
		assertTrue(GroundItemFilterRules.matchesCategoryPack("runes", "law rune"));
		assertFalse(GroundItemFilterRules.matchesCategoryPack("runes", "rune long sword"));
		assertTrue(GroundItemFilterRules.matchesCategoryPack("bones", "bat bones"));
		assertTrue(GroundItemFilterRules.matchesCategoryPack("herbs", "herb"));
		assertFalse(GroundItemFilterRules.matchesCategoryPack("coins", "coins"));
	}
}
