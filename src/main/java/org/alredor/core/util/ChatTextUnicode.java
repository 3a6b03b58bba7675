/*
 * Approximates user-visible character clusters for public chat so length limits and backspace
 * treat an emoji sequence as one unit. nextGraphemeEnd steps over one cluster: a code point, or a
 * pair of regional indicators, plus trailing variation selectors, skin tones, tag characters, a
 * keycap mark, and any emoji joined by zero-width joiners. graphemeCount and deleteLastGrapheme
 * both walk the string from the start with it. The remaining methods are independent checks: which
 * code points chat accepts, whether a line fits the byte and cluster limits, and whether text
 * needs emoji rendering rather than the bitmap font.
 */
package org.alredor.core.util;

import java.nio.charset.StandardCharsets;

/**
 * Unicode limits and grapheme handling for public chat input.
 */
public final class ChatTextUnicode {
	/** Max visible grapheme clusters in public chat. */
	public static final int MAX_PUBLIC_CHAT_GRAPHEMES = 100;

	/** Max UTF-8 bytes per public chat line. */
	public static final int MAX_PUBLIC_CHAT_UTF8_BYTES = 300;

	/** Unicode version targeted by the emoji / ZWJ rules. */
	public static final String SUPPORTED_UNICODE_VERSION = "15.1";

	private ChatTextUnicode() {
	}

	/**
	 * Counts user-visible grapheme clusters (simplified emoji / ZWJ rules without
	 * {@code java.text.BreakIterator}).
	 */
	public static int graphemeCount(String text) {
		if (text == null || text.isEmpty()) {
			return 0;
		}
		int count = 0;
		int i = 0;
		while (i < text.length()) {
			// Each step advances at least one code point, so the loop always ends.
			i = nextGraphemeEnd(text, i);
			count++;
		}
		return count;
	}

	/** Removes one grapheme cluster from the end of the string. */
	public static String deleteLastGrapheme(String text) {
		if (text == null || text.isEmpty()) {
			return "";
		}
		// Boundaries are found by walking forward; lastStart ends as the start of the final
		// cluster. Example: "a" followed by a thumbs-up and skin tone gives lastStart 1 and
		// returns "a".
		int i = 0;
		int lastStart = 0;
		while (i < text.length()) {
			lastStart = i;
			i = nextGraphemeEnd(text, i);
		}
		return text.substring(0, lastStart);
	}

	public static int nextGraphemeEnd(String text, int start) {
		// Out-of-range input returns the length (0 for null), which ends the callers' loops.
		if (text == null || start < 0 || start >= text.length()) {
			return text == null ? 0 : text.length();
		}
		int cp = text.codePointAt(start);
		int end = start + Character.charCount(cp);
		// Two regional indicators form one flag; a third starts a new cluster, so four indicators
		// count as two. Flags never take part in joiner sequences.
		if (isRegionalIndicator(cp) && end < text.length()) {
			int next = text.codePointAt(end);
			if (isRegionalIndicator(next)) {
				end += Character.charCount(next);
			}
			return extendTrailingModifiers(text, end);
		}
		if (end >= text.length()) {
			return end;
		}
		end = extendTrailingModifiers(text, end);
		while (end < text.length()) {
			int joiner = text.codePointAt(end);
			if (joiner != 0x200D) {
				break;
			}
			int afterZwj = end + Character.charCount(joiner);
			// A joiner at the very end of the text is absorbed into the current cluster.
			if (afterZwj >= text.length()) {
				return afterZwj;
			}
			int nextCp = text.codePointAt(afterZwj);
			// A joiner followed by a non-emoji ends the cluster before the joiner, which then
			// starts the next cluster on its own.
			if (!isEmojiBase(nextCp) && !isEmojiPresentation(nextCp)) {
				break;
			}
			end = afterZwj + Character.charCount(nextCp);
			end = extendTrailingModifiers(text, end);
		}
		return end;
	}

	private static int extendTrailingModifiers(String text, int end) {
		while (end < text.length()) {
			int cp = text.codePointAt(end);
			if (cp == 0xFE0E || cp == 0xFE0F || (cp >= 0x1F3FB && cp <= 0x1F3FF)
				|| (cp >= 0xE0020 && cp <= 0xE007F) || cp == 0xE007F) {
				end += Character.charCount(cp);
				continue;
			}
			break;
		}
		// A keycap mark is taken once after the modifiers, so "1", U+FE0F, U+20E3 counts as one
		// cluster.
		if (end < text.length() && text.codePointAt(end) == 0x20E3) {
			end += Character.charCount(0x20E3);
		}
		return end;
	}

	private static boolean isEmojiBase(int cp) {
		// Everything from U+1F000 up, and the U+2600 to U+27BF block, count as emoji here.
		if (cp >= 0x1F000) {
			return true;
		}
		if (cp >= 0x2600 && cp <= 0x27BF) {
			return true;
		}
		if (cp >= 0x1F300 && cp <= 0x1FAFF) {
			return true;
		}
		if (cp == 0x2640 || cp == 0x2642 || cp == 0x2695 || cp == 0x2696 || cp == 0x2708
			|| cp == 0x2764 || cp == 0x26A0) {
			return true;
		}
		return Character.isSurrogate((char) Math.min(cp, 0xFFFF)) && cp > 0xFFFF;
	}

	private static boolean isEmojiPresentation(int cp) {
		return isEmojiBase(cp) || (cp >= 0x1F1E6 && cp <= 0x1F1FF);
	}

	/**
	 * Legacy bitmap fonts cannot draw emoji ZWJ / flags / symbol text-presentation forms.
	 * Returns true when the text contains such characters.
	 */
	public static boolean needsEmojiRaster(String text) {
		if (text == null || text.isEmpty()) {
			return false;
		}
		for (int i = 0; i < text.length();) {
			int cp = text.codePointAt(i);
			i += Character.charCount(cp);
			// Any joiner, variation selector, keycap, or code point in the emoji, flag, tag or
			// skin-tone ranges means the text needs emoji drawing.
			if (cp == 0x200D || cp == 0xFE0F || cp == 0xFE0E || cp == 0x20E3) {
				return true;
			}
			if (cp >= 0x1F000) {
				return true;
			}
			if (cp >= 0x2600 && cp <= 0x27BF) {
				return true;
			}
			if (cp >= 0x1F300 && cp <= 0x1FAFF) {
				return true;
			}
			if (cp >= 0x1F1E6 && cp <= 0x1F1FF) {
				return true;
			}
			if (cp >= 0xE0020 && cp <= 0xE007F) {
				return true;
			}
			if (cp >= 0x1F3FB && cp <= 0x1F3FF) {
				return true;
			}
		}
		// Also true when the text starts with a surrogate pair whose code point fell outside the
		// ranges above.
		return text.length() >= 2 && Character.isSurrogate(text.charAt(0));
	}

	/**
	 * Characters allowed in expanded public chat (letters, emoji, common symbols, whitespace).
	 * Rejects control characters, private-use, surrogate and unassigned code points but allows
	 * zero-width joiners / variation selectors.
	 */
	public static boolean isAllowedChatCodePoint(int cp) {
		// Tab is the only C0 control accepted; DEL is rejected next.
		if (cp < 0x20 && cp != 0x9) {
			return false;
		}
		if (cp == 0x7F) {
			return false;
		}
		int type = Character.getType(cp);
		// Code points of category CONTROL, such as the C1 range U+0080 to U+009F, are rejected
		// unless listed here.
		if (type == Character.CONTROL) {
			return cp == 0x200D || cp == 0xFE0E || cp == 0xFE0F
				|| (cp >= 0xE0020 && cp <= 0xE007F);
		}
		if (type == Character.PRIVATE_USE) {
			return false;
		}
		if (type == Character.SURROGATE) {
			return false;
		}
		if (type == Character.UNASSIGNED) {
			return false;
		}
		return true;
	}

	public static boolean isAllowedChatText(String text) {
		if (text == null) {
			// Null counts as allowed.
			return true;
		}
		for (int i = 0; i < text.length();) {
			int cp = text.codePointAt(i);
			i += Character.charCount(cp);
			if (!isAllowedChatCodePoint(cp)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Validates a public chat line for expanded clients: UTF-8 byte limit and grapheme limit.
	 */
	public static boolean withinPublicChatLimits(String text) {
		if (text == null) {
			return true;
		}
		// The byte limit is checked first. Example: 75 four-byte emoji use exactly 300 bytes and
		// pass; 76 fail on bytes though they are only 76 clusters.
		int utf8 = text.getBytes(StandardCharsets.UTF_8).length;
		if (utf8 > MAX_PUBLIC_CHAT_UTF8_BYTES) {
			return false;
		}
		return graphemeCount(text) <= MAX_PUBLIC_CHAT_GRAPHEMES;
	}

	private static boolean isRegionalIndicator(int cp) {
		return cp >= 0x1F1E6 && cp <= 0x1F1FF;
	}
}
