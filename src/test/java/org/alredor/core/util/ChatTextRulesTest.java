package org.alredor.core.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ChatTextRulesTest {

	@Test
	public void publicChatLimitsCountBytesBeforeGraphemes() {
		String emoji = new String(Character.toChars(0x1F600));
		assertTrue(ChatTextUnicode.withinPublicChatLimits(emoji.repeat(75)));
		assertFalse(ChatTextUnicode.withinPublicChatLimits(emoji.repeat(76)));
		assertFalse(ChatTextUnicode.withinPublicChatLimits("a".repeat(101)));
		assertEquals("a", ChatTextUnicode.deleteLastGrapheme("a" + emoji));
		assertFalse(ChatTextUnicode.isAllowedChatText("bad\u0001"));
	}

	@Test
	public void linkAfterADottedCapitalIIsColoured() {
		assertEquals("\u0130stanbul: @cya@http://example.com@whi@",
			ChatUrlSupport.colorizeUrls("\u0130stanbul: http://example.com"));
	}

	@Test
	public void lotteryAmountKeepsDigitsOneDecimalAndOneScaleLetter() {
		assertEquals("1234.56k", LotteryAmountInput.clean("1,234.567k", true, 20));
		assertEquals("1234567", LotteryAmountInput.clean("1,234.567k", false, 20));
		assertEquals("12m", LotteryAmountInput.clean("m12mk9", true, 20));
		assertEquals("123", LotteryAmountInput.clean("12345", true, 3));
	}
}
