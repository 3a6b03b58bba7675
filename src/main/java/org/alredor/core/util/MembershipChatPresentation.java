/*
 * Maps a membership tier number to the text token placed before a chat name, and treats any value
 * outside 0 to 4 as no membership. Tier 4 gets the diamond marker joined with the two-tone marker
 * instead of a single color token.
 */
package org.alredor.core.util;

/**
 * Style tokens for membership chat names.
 *
 * <pre>0 none  1 silver  2 gold  3 platinum  4 gold+platinum</pre>
 *
 * Tier 4 combines the {@link MembershipDiamond} marker with the
 * {@link MembershipTwoTone} marker.
 */
public final class MembershipChatPresentation {
	public static final int NONE = 0, SILVER = 1, GOLD = 2,
		PLATINUM = 3, GOLD_PLATINUM = 4;
	public static final String NONE_COLOR = "@yel@";
	public static final String SILVER_COLOR = "@gre@";
	public static final String GOLD_COLOR = "@#FFD400@";
	public static final String PLATINUM_COLOR = "@cya@";
	public static final String COMBO_NAME_COLOR = "@cya@";

	private MembershipChatPresentation() {
	}

	public static String prefix(int membership) {
		// Clamping first sends unknown tiers, and tier 0 itself, to the default branch, so they
		// get no prefix.
		switch (clampTier(membership)) {
			case SILVER: return SILVER_COLOR;
			case GOLD: return GOLD_COLOR;
			case PLATINUM: return PLATINUM_COLOR;
			case GOLD_PLATINUM:
				return MembershipDiamond.MARKER + MembershipTwoTone.MARKER;
			default: return "";
		}
	}

	/** Mode-locked name plates only get the diamond marker, and only for tier 4. */
	public static String prefixForModeLockedNamePlate(int membership) {
		return clampTier(membership) == GOLD_PLATINUM ? MembershipDiamond.MARKER : "";
	}

	public static boolean isActive(int membershipOrDayField) {
		return clampTier(membershipOrDayField) != NONE;
	}

	public static int clampTier(int value) {
		// For example, -1 and 7 both become NONE, while 3 passes through unchanged.
		return value < NONE || value > GOLD_PLATINUM ? NONE : value;
	}
}
