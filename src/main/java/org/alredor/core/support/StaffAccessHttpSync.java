/*
 * Builds requests for the staff access API: finding an account, reading or setting per-user and
 * per-rank policies, enabling or disabling staff, and changing rank. Each action has a blocking
 * overload that returns the response text, or null when input fails validation, and most also have
 * a callback overload that reports bad input straight to the callback on the calling thread.
 * Lookups are sent as GET with URL-encoded query parameters. Changes are sent as a JSON POST to
 * API_URL, with an action field naming the operation. The token goes both in the bearer header and
 * inside the query or body.
 */
package org.alredor.core.support;

import java.net.URLEncoder;

import org.alredor.core.multiclient.ClientPort;

/**
 * Owner-only staff access sync.
 * Overloads without a callback block the calling thread; the callback overloads hand the
 * request to the client port or to {@link ClientHttpTransport}'s background thread.
 */
public final class StaffAccessHttpSync {

    public static final String API_URL = System.getProperty("alredor.web.base", "https://game-server.example") + "/api/staff_access.php";

    private StaffAccessHttpSync() {
    }

    /**
     * Input errors here are delivered as JSON envelopes on the calling thread, not as null like
     * the POST actions.
     */
    public static void findStaff(ClientPort port, String bearerToken, String name, ClientPort.HttpTextCallback cb) {
        if (cb == null) return;
        if (isBlank(bearerToken)) {
            cb.done("{\"ok\":false,\"error\":\"missing_token\",\"message\":\"Owner sync token missing.\"}");
            return;
        }
        if (isBlank(name)) {
            cb.done("{\"ok\":false,\"error\":\"name_required\",\"message\":\"Enter an exact account or character name.\"}");
            return;
        }
        // The name is trimmed and URL-encoded, so "a b&c" becomes a+b%26c and spaces or ampersands
        // cannot break the query string.
        String q = urlEncode(name.trim());
        String tok = urlEncode(bearerToken);
        String url = API_URL + "?action=find&q=" + q + "&support_token=" + tok;
        dispatchGet(port, url, bearerToken, cb);
    }

    /**
     * Blocking variant: returns null on blank input, otherwise the text from getAuthBlocking,
     * which is never null; it must not run on the game loop.
     */
    public static String findStaff(String bearerToken, String name) {
        if (isBlank(bearerToken) || isBlank(name)) {
            return null;
        }
        String q = urlEncode(name.trim());
        String tok = urlEncode(bearerToken);
        String url = API_URL + "?action=find&q=" + q + "&support_token=" + tok;
        return ClientHttpTransport.getAuthBlocking(url, bearerToken);
    }

    public static void savePolicies(ClientPort port, String bearerToken, int userId,
                                    String policiesJson, ClientPort.HttpTextCallback cb) {
        if (cb == null) return;
        // Ids of zero or below are rejected before any request, and the callback receives null
        // rather than an envelope.
        if (isBlank(bearerToken) || userId <= 0 || isBlank(policiesJson)) {
            cb.done(null);
            return;
        }
        // policiesJson is spliced in unescaped, so the caller must pass a well-formed JSON value;
        // only the token and rank strings go through jsonEscape.
        String body = "{\"action\":\"set_policies\",\"user_id\":" + userId
                + ",\"support_token\":\"" + jsonEscape(bearerToken) + "\",\"policies\":" + policiesJson + "}";
        dispatchPost(port, body, bearerToken, cb);
    }

    /**
     * Builds the same body as the callback overload but sends it on the calling thread; returns
     * null on invalid input.
     */
    public static String savePolicies(String bearerToken, int userId, String policiesJson) {
        if (isBlank(bearerToken) || userId <= 0 || isBlank(policiesJson)) {
            return null;
        }
        String body = "{\"action\":\"set_policies\",\"user_id\":" + userId
                + ",\"support_token\":\"" + jsonEscape(bearerToken) + "\",\"policies\":" + policiesJson + "}";
        return ClientHttpTransport.postJsonAuthBlocking(API_URL, bearerToken, body);
    }

    public static void disableStaff(ClientPort port, String bearerToken, int userId, ClientPort.HttpTextCallback cb) {
        if (cb == null) return;
        if (isBlank(bearerToken) || userId <= 0) {
            cb.done(null);
            return;
        }
        String body = "{\"action\":\"disable_staff\",\"user_id\":" + userId
                + ",\"support_token\":\"" + jsonEscape(bearerToken) + "\"}";
        dispatchPost(port, body, bearerToken, cb);
    }

    public static String disableStaff(String bearerToken, int userId) {
        if (isBlank(bearerToken) || userId <= 0) {
            return null;
        }
        String body = "{\"action\":\"disable_staff\",\"user_id\":" + userId
                + ",\"support_token\":\"" + jsonEscape(bearerToken) + "\"}";
        return ClientHttpTransport.postJsonAuthBlocking(API_URL, bearerToken, body);
    }

    public static void enableStaff(ClientPort port, String bearerToken, int userId, ClientPort.HttpTextCallback cb) {
        if (cb == null) return;
        if (isBlank(bearerToken) || userId <= 0) {
            cb.done(null);
            return;
        }
        String body = "{\"action\":\"enable_staff\",\"user_id\":" + userId
                + ",\"support_token\":\"" + jsonEscape(bearerToken) + "\"}";
        dispatchPost(port, body, bearerToken, cb);
    }

    public static String enableStaff(String bearerToken, int userId) {
        if (isBlank(bearerToken) || userId <= 0) {
            return null;
        }
        String body = "{\"action\":\"enable_staff\",\"user_id\":" + userId
                + ",\"support_token\":\"" + jsonEscape(bearerToken) + "\"}";
        return ClientHttpTransport.postJsonAuthBlocking(API_URL, bearerToken, body);
    }

    public static void setRank(ClientPort port, String bearerToken, int userId, String rankName,
                               ClientPort.HttpTextCallback cb) {
        if (cb == null) return;
        if (isBlank(bearerToken) || userId <= 0 || isBlank(rankName)) {
            cb.done(null);
            return;
        }
        // The rank is trimmed before escaping, so " mod " is sent as mod.
        String body = "{\"action\":\"set_rank\",\"user_id\":" + userId
                + ",\"rank\":\"" + jsonEscape(rankName.trim()) + "\",\"support_token\":\""
                + jsonEscape(bearerToken) + "\"}";
        dispatchPost(port, body, bearerToken, cb);
    }

    public static void getRankPolicies(ClientPort port, String bearerToken, String rankName,
                                       ClientPort.HttpTextCallback cb) {
        if (cb == null) return;
        // A blank rank is reported with the same missing_token error as a blank token.
        if (isBlank(bearerToken) || isBlank(rankName)) {
            cb.done("{\"ok\":false,\"error\":\"missing_token\"}");
            return;
        }
        String q = urlEncode(rankName.trim());
        String tok = urlEncode(bearerToken);
        String url = API_URL + "?action=get_rank_policies&rank=" + q + "&support_token=" + tok;
        dispatchGet(port, url, bearerToken, cb);
    }

    public static void saveRankPolicies(ClientPort port, String bearerToken, String rankName,
                                        String policiesJson, ClientPort.HttpTextCallback cb) {
        if (cb == null) return;
        if (isBlank(bearerToken) || isBlank(rankName) || isBlank(policiesJson)) {
            cb.done(null);
            return;
        }
        String body = "{\"action\":\"set_rank_policies\",\"rank\":\"" + jsonEscape(rankName.trim())
                + "\",\"support_token\":\"" + jsonEscape(bearerToken) + "\",\"policies\":"
                + policiesJson + "}";
        dispatchPost(port, body, bearerToken, cb);
    }

    public static String setRank(String bearerToken, int userId, String rankName) {
        if (isBlank(bearerToken) || userId <= 0 || isBlank(rankName)) {
            return null;
        }
        String body = "{\"action\":\"set_rank\",\"user_id\":" + userId
                + ",\"rank\":\"" + jsonEscape(rankName.trim()) + "\",\"support_token\":\""
                + jsonEscape(bearerToken) + "\"}";
        return ClientHttpTransport.postJsonAuthBlocking(API_URL, bearerToken, body);
    }

    /**
     * With a port the request goes through the port's own HTTP call; without one it falls back to
     * a daemon thread from ClientHttpTransport.
     */
    private static void dispatchGet(ClientPort port, String url, String bearer,
                                    ClientPort.HttpTextCallback cb) {
        if (port != null) {
            port.httpGetAuth(url, bearer, cb);
        } else {
            ClientHttpTransport.getAuth(url, bearer, cb);
        }
    }

    /**
     * Unlike dispatchGet, the target is always API_URL, because the action travels in the JSON
     * body.
     */
    private static void dispatchPost(ClientPort port, String json, String bearer,
                                     ClientPort.HttpTextCallback cb) {
        if (port != null) {
            port.httpPostJsonAuth(API_URL, bearer, json, cb);
        } else {
            ClientHttpTransport.postJsonAuth(API_URL, bearer, json, cb);
        }
    }

    /**
     * If encoding fails, the raw text is sent unchanged.
     */
    private static String urlEncode(String s) {
        try {
            return URLEncoder.encode(s, "UTF-8");
        } catch (Exception ex) {
            return s;
        }
    }

    /** Escapes backslashes and quotes; control characters become spaces. */
    private static String jsonEscape(String s) {
        if (s == null) return "";
        StringBuilder sb = new StringBuilder(s.length() + 8);
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // A quote becomes backslash-quote, and tab or newline become spaces, so the value
            // stays a single JSON string; a null input becomes the empty string.
            if (c == '\\' || c == '"') {
                sb.append('\\').append(c);
            } else if (c < 0x20) {
                sb.append(' ');
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Whitespace-only strings count as blank, so "  " fails validation just like null.
     */
    private static boolean isBlank(String s) {
        return s == null || s.trim().length() == 0;
    }
}
