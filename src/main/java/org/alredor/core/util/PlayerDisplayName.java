/*
 * Converts a raw player name to display form, turning underscores into spaces, capitalizing each
 * letter at the start or after a space, hyphen, dot or bracket and lower-casing the rest;
 * "mc_STEVE.jr" becomes "Mc Steve.Jr", and null becomes empty.
 */
package org.alredor.core.util;

public final class PlayerDisplayName {
    private PlayerDisplayName() {
    }

    public static String format(String raw) {
        if (raw == null) {
            return "";
        }

        StringBuilder out = new StringBuilder(raw.length());
        boolean capitalizeNext = true;
        for (int i = 0; i < raw.length(); i++) {
            char c = raw.charAt(i);
            if (c == '_') {
                c = ' ';
            }

            if (Character.isLetter(c)) {
                out.append(capitalizeNext ? Character.toUpperCase(c) : Character.toLowerCase(c));
                capitalizeNext = false;
                continue;
            }

            out.append(c);
            capitalizeNext = c == ' ' || c == '-' || c == '.' || c == '[' || c == ']';
        }
        return out.toString();
    }
}
