/*
 * Checks InputXPrompt.parseAmount: text it accepts gives a count scaled by a k, m or b suffix,
 * after trimming and dropping commas, and any text it refuses gives -1.
 */
package org.alredor.core.graphics.gui;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class InputXPromptTest {
	@Test
	public void parsesAmountsWithSuffixes() {
		assertEquals(1000000L, InputXPrompt.parseAmount("1m"));
		assertEquals(500000L, InputXPrompt.parseAmount(" 500K "));
		assertEquals(1500000000L, InputXPrompt.parseAmount("1.5b"));
		assertEquals(250000L, InputXPrompt.parseAmount("250,000"));
		// 99999999999 billion is too large for a long, and the parser is expected to clamp the
		// result to Long.MAX_VALUE rather than let it wrap.
		assertEquals(Long.MAX_VALUE, InputXPrompt.parseAmount("99999999999b"));
	}

	@Test
	public void rejectsBadAmounts() {
		assertEquals(-1L, InputXPrompt.parseAmount(""));
		assertEquals(-1L, InputXPrompt.parseAmount("abc"));
		assertEquals(-1L, InputXPrompt.parseAmount("5x"));
		assertEquals(-1L, InputXPrompt.parseAmount("-5"));
		assertEquals(-1L, InputXPrompt.parseAmount("1.2.3k"));
	}
}
