/*
 * Recognises stroke acknowledgement chat lines from the server and forwards their result,
 * operation token and revision to the landscape editor manager. The caller passes in each incoming
 * message; a true return means it was a stroke acknowledgement and has been handled here.
 */
package org.alredor.core.editor;

import org.alredor.core.mudclient;

/** Routes {@code [STROKE ok|fail ...]} server messages into {@link LandscapeEditorManager}. */
public final class EditorStrokeAckBridge {

    private EditorStrokeAckBridge() {
    }

    public static boolean consumeIfStrokeAck(mudclient client, String rawMessage) {
        if (rawMessage == null || client == null) {
            return false;
        }
        String message = stripColor(rawMessage);
        // Colour codes are stripped first, so the markers are found even when tags sit inside
        // them.
        if (!message.contains("[STROKE ok") && !message.contains("[STROKE fail")) {
            return false;
        }
        // A message that contains both markers counts as ok.
        boolean ok = message.contains("[STROKE ok");
        String opToken = extractToken(message, "op=");
        // Example: "[STROKE ok op=paint r=42]" gives ok, "paint" and 42; a missing or non-numeric
        // revision becomes 0.
        long revision = extractLongToken(message, "r=");
        LandscapeEditorManager.getInstance().onStrokeServerAck(client, ok, opToken, revision);
        return true;
    }

    private static String stripColor(String input) {
        StringBuilder out = new StringBuilder(input.length());
        for (int i = 0; i < input.length(); i++) {
            char c = input.charAt(i);
            // An '@' starts a tag only if another '@' follows within six characters, so "@red@x"
            // becomes "x"; a lone '@' is kept.
            if (c == '@') {
                int end = input.indexOf('@', i + 1);
                if (end > i && end - i <= 6) {
                    i = end;
                    continue;
                }
            }
            out.append(c);
        }
        return out.toString();
    }

    private static String extractToken(String message, String prefix) {
        int at = message.indexOf(prefix);
        if (at < 0) {
            return "";
        }
        int start = at + prefix.length();
        int end = start;
        while (end < message.length()) {
            char c = message.charAt(end);
            // A token ends at a space, ']', ',' or ')'; a missing prefix gives an empty string.
            if (c == ' ' || c == ']' || c == ',' || c == ')') {
                break;
            }
            end++;
        }
        return message.substring(start, end);
    }

    private static long extractLongToken(String message, String prefix) {
        String token = extractToken(message, prefix);
        if (token.length() == 0) {
            return 0L;
        }
        try {
            return Long.parseLong(token);
        } catch (NumberFormatException ex) {
            return 0L;
        }
    }
}
