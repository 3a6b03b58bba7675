/*
 * Filters typed lottery amount text down to digits, with an optional single decimal point followed
 * by at most two digits and one trailing scale letter k, m or b. It stops reading once maxLength
 * characters are kept.
 */
package org.alredor.core.util;

/** Numeric cleanup for lottery amount entry. */
public final class LotteryAmountInput {
	private LotteryAmountInput() {
	}

	public static String clean(CharSequence input, boolean allowScaleSuffix, int maxLength) {
		if (input == null || maxLength <= 0) {
			return "";
		}
		StringBuilder out = new StringBuilder(maxLength);
		boolean suffixSeen = false;
		boolean decimalSeen = false;
		int decimalDigits = 0;
		for (int i = 0; i < input.length() && out.length() < maxLength; i++) {
			char c = input.charAt(i);
			char lower = Character.toLowerCase(c);
			if (c == ',' || c == '_') {
				continue;
			}
			if (Character.isDigit(c) && !suffixSeen) {
				// Digits after the second fraction digit are dropped, and digits after the scale
				// letter never reach here; with suffixes allowed, "1,234.567k" becomes "1234.56k".
				if (!decimalSeen || decimalDigits < 2) {
					out.append(c);
					if (decimalSeen) {
						decimalDigits++;
					}
				}
			} else if (allowScaleSuffix && c == '.' && !decimalSeen && !suffixSeen && out.length() > 0) {
				out.append(c);
				decimalSeen = true;
			} else if (allowScaleSuffix && (lower == 'k' || lower == 'm' || lower == 'b')
				&& !suffixSeen && out.length() > 0 && out.charAt(out.length() - 1) != '.') {
				out.append(lower);
				suffixSeen = true;
			}
		}
		return out.toString();
	}
}
