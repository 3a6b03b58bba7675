/*
 * Talks to the mobile account web API for the Play flavor. Every public operation builds a JSON
 * body whose action field names the operation. post sends that body to one fixed endpoint, and
 * parse maps the reply, or the lack of one, onto the shared Result type. No path throws to the
 * caller: failures come back as a Result with ok false and a short error code such as network,
 * parse_error or client_error. Result and CharacterInfo replace null strings with empty ones, so
 * callers need no null checks.
 */
package org.alredor.client.android.playauth;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Play flavor client for the mobile account API.
 */
public final class PlayAuthApi {

    /**
     * Values of the action field; each selects a server operation on the same endpoint.
     */
    private static final String OPERATION_LOGIN = "login";
    private static final String OPERATION_SESSION = "session";
    private static final String OPERATION_LOGOUT = "logout";
    private static final String OPERATION_LIST_CHARACTERS = "list_characters";
    private static final String OPERATION_GAME_PLAY = "game_play";
    private static final String OPERATION_VERIFY_GAME_PASSWORD = "verify_game_password";
    private static final String OPERATION_REGISTER = "register";
    private static final String OPERATION_CREATE_CHARACTER = "create_character";

    private PlayAuthApi() {
    }

    /** The account site's address; the system property points it at another host. */
    static String portalBase() {
        return System.getProperty("alredor.portal.base", "https://game-portal.example");
    }

    /**
     * One character row from a server reply; string fields are never null, and absent numbers are
     * zero.
     */
    public static final class CharacterInfo {
        public final String userHash;
        public final String username;
        public final int combat;
        public final int skillTotal;
        public final boolean online;
        public final boolean banned;
        public final String avatarUrl;
        public final String accountTypeLabel;
        public final long lastLoginAt;
        public final String lastLoginLabel;
        public final long createdAt;
        public final String createdLabel;
        public final String characterAgeLabel;
        public final long playSeconds;
        public final String playLabel;

        public CharacterInfo(String userHash, String username, int combat, boolean online, boolean banned) {
            // The short form leaves skill total, timestamps and play time at zero and all labels
            // empty.
            this(userHash, username, combat, 0, online, banned, "", "", 0L, "", 0L, "", "", 0L, "");
        }

        public CharacterInfo(String userHash, String username, int combat, int skillTotal, boolean online, boolean banned,
                String avatarUrl, String accountTypeLabel, long lastLoginAt, String lastLoginLabel,
                long createdAt, String createdLabel, String characterAgeLabel, long playSeconds, String playLabel) {
            this.userHash = userHash == null ? "" : userHash;
            this.username = username == null ? "" : username;
            this.combat = combat;
            this.skillTotal = skillTotal;
            this.online = online;
            this.banned = banned;
            this.avatarUrl = avatarUrl == null ? "" : avatarUrl;
            this.accountTypeLabel = accountTypeLabel == null ? "" : accountTypeLabel;
            this.lastLoginAt = lastLoginAt;
            this.lastLoginLabel = lastLoginLabel == null ? "" : lastLoginLabel;
            this.createdAt = createdAt;
            this.createdLabel = createdLabel == null ? "" : createdLabel;
            this.characterAgeLabel = characterAgeLabel == null ? "" : characterAgeLabel;
            this.playSeconds = playSeconds;
            this.playLabel = playLabel == null ? "" : playLabel;
        }

        public static CharacterInfo fromJson(JSONObject object) {
            if (object == null) {
                // A null object yields an unnamed row with combat 3, the same default used below
                // when the combat key is absent.
                return new CharacterInfo("", "", 3, false, false);
            }
            return new CharacterInfo(
                    object.optString("user_hash", ""),
                    object.optString("username", ""),
                    object.optInt("combat", 3),
                    object.optInt("skill_total", 0),
                    object.optBoolean("online", false),
                    object.optBoolean("banned", false),
                    object.optString("avatar_url", ""),
                    object.optString("account_type_label", ""),
                    object.optLong("last_login_at", 0L),
                    object.optString("last_login_label", ""),
                    object.optLong("created_at", 0L),
                    object.optString("created_label", ""),
                    object.optString("character_age_label", ""),
                    object.optLong("play_seconds", 0L),
                    object.optString("play_label", ""));
        }
    }

    /**
     * A single reply shape for every operation; any field missing from an operation's reply keeps
     * its default.
     */
    public static final class Result {
        public final boolean ok;
        public final String error;
        public final String message;
        public final String sessionToken;
        public final String forumUsername;
        public final String characterName;
        public final String userHash;
        public final long expiresAt;
        /**
         * Can differ from characters.size() when the server sends its own count.
         */
        public final int characterCount;
        public final int characterLimit;
        public final List<CharacterInfo> characters;
        public final int cacheTtlSeconds;
        public final String logoNavUrl;
        public final String logoWideUrl;

        public Result(boolean ok, String error, String message, String sessionToken, String forumUsername,
                      String characterName, String userHash, long expiresAt, int characterCount,
                      int characterLimit, List<CharacterInfo> characters) {
            // Defaults the cache time to 600 seconds and leaves both logo URLs empty.
            this(ok, error, message, sessionToken, forumUsername, characterName, userHash, expiresAt,
                    characterCount, characterLimit, characters, 600, "", "");
        }

        public Result(boolean ok, String error, String message, String sessionToken, String forumUsername,
                      String characterName, String userHash, long expiresAt, int characterCount,
                      int characterLimit, List<CharacterInfo> characters, int cacheTtlSeconds,
                      String logoNavUrl, String logoWideUrl) {
            this.ok = ok;
            this.error = error == null ? "" : error;
            this.message = message == null ? "" : message;
            this.sessionToken = sessionToken == null ? "" : sessionToken;
            this.forumUsername = forumUsername == null ? "" : forumUsername;
            this.characterName = characterName == null ? "" : characterName;
            this.userHash = userHash == null ? "" : userHash;
            this.expiresAt = expiresAt;
            this.characterCount = characterCount;
            this.characterLimit = characterLimit;
            // A null list becomes a new empty list; a non-null list is kept as the same reference,
            // not copied.
            this.characters = characters == null ? new ArrayList<>() : characters;
            // Non-positive values fall back to 600: a TTL of 0 or -5 becomes 600, while 300 stays
            // 300.
            this.cacheTtlSeconds = cacheTtlSeconds > 0 ? cacheTtlSeconds : 600;
            this.logoNavUrl = logoNavUrl == null ? "" : logoNavUrl;
            this.logoWideUrl = logoWideUrl == null ? "" : logoWideUrl;
        }

        public static Result failure(String error, String message) {
            // Uses the short constructor, so failures carry empty logo URLs and no characters.
            return new Result(false, error, message, "", "", "", "", 0L, 0, 0, null);
        }
    }

    public static Result login(String websiteUsername, String websitePassword, String deviceName) {
        try {
            JSONObject body = new JSONObject();
            body.put("action", OPERATION_LOGIN);
            body.put("website_username", websiteUsername);
            body.put("website_password", websitePassword);
            // A null device name is sent as Play Store.
            body.put("device_name", deviceName != null ? deviceName : "Play Store");
            return post(body);
        } catch (Exception e) {
            return Result.failure("client_error", "Could not build login request.");
        }
    }

    public static Result session(String sessionToken) {
        try {
            JSONObject body = new JSONObject();
            body.put("action", OPERATION_SESSION);
            body.put("session_token", sessionToken);
            // Whether the token is still valid is decided entirely by the server's reply.
            return post(body);
        } catch (Exception e) {
            return Result.failure("client_error", "Could not validate session.");
        }
    }

    public static Result logout(String sessionToken) {
        try {
            JSONObject body = new JSONObject();
            body.put("action", OPERATION_LOGOUT);
            body.put("session_token", sessionToken);
            return post(body);
        } catch (Exception e) {
            return Result.failure("client_error", "Could not log out.");
        }
    }

    public static Result register(
            String websiteUsername,
            String websitePassword,
            String websitePasswordConfirm,
            String email,
            String characterName,
            String characterPassword,
            String characterPasswordConfirm,
            boolean rulesAccepted,
            String requestId) {
        try {
            JSONObject body = new JSONObject();
            body.put("action", OPERATION_REGISTER);
            body.put("website_username", websiteUsername);
            body.put("website_password", websitePassword);
            body.put("website_password_confirm", websitePasswordConfirm);
            body.put("email", email);
            body.put("character_name", characterName);
            body.put("character_password", characterPassword);
            body.put("character_password_confirm", characterPasswordConfirm);
            body.put("rules_accepted", rulesAccepted);
            // requestId goes to the server unchanged; unlike login, the device name is fixed here.
            body.put("request_id", requestId);
            body.put("device_name", "Play Store");
            return post(body);
        } catch (Exception e) {
            return Result.failure("client_error", "Could not build registration request.");
        }
    }

    public static Result createCharacter(
            String sessionToken,
            String characterName,
            String characterPassword,
            String characterPasswordConfirm,
            boolean rulesAccepted) {
        try {
            JSONObject body = new JSONObject();
            body.put("action", OPERATION_CREATE_CHARACTER);
            body.put("session_token", sessionToken);
            body.put("character_name", characterName);
            body.put("character_password", characterPassword);
            body.put("character_password_confirm", characterPasswordConfirm);
            // rules_accepted is sent as a JSON boolean, not a string.
            body.put("rules_accepted", rulesAccepted);
            return post(body);
        } catch (Exception e) {
            return Result.failure("client_error", "Could not build character request.");
        }
    }

    public static Result listCharacters(String sessionToken) {
        try {
            JSONObject body = new JSONObject();
            body.put("action", OPERATION_LIST_CHARACTERS);
            body.put("session_token", sessionToken);
            return post(body);
        } catch (Exception e) {
            return Result.failure("client_error", "Could not load characters.");
        }
    }

    public static Result gamePlay(String sessionToken, String userHash, String characterName) {
        try {
            JSONObject body = new JSONObject();
            body.put("action", OPERATION_GAME_PLAY);
            body.put("session_token", sessionToken);
            // A null hash or name becomes an empty string; the token gets no such default.
            body.put("user_hash", userHash != null ? userHash : "");
            body.put("character_name", characterName != null ? characterName : "");
            return post(body);
        } catch (Exception e) {
            return Result.failure("client_error", "Could not start play session.");
        }
    }

    public static Result verifyGamePassword(
            String sessionToken,
            String userHash,
            String characterName,
            String characterPassword) {
        try {
            JSONObject body = new JSONObject();
            body.put("action", OPERATION_VERIFY_GAME_PASSWORD);
            body.put("session_token", sessionToken);
            body.put("user_hash", userHash != null ? userHash : "");
            body.put("character_name", characterName != null ? characterName : "");
            // The password is defaulted to an empty string as well, so the key is always present.
            body.put("character_password", characterPassword != null ? characterPassword : "");
            return post(body);
        } catch (Exception e) {
            return Result.failure("client_error", "Could not verify game password.");
        }
    }

    private static Result post(JSONObject json) {
        String endpoint = portalBase() + "/api/mobile_account.php";
        // The endpoint is a fixed literal, so this check yields misconfigured only if that literal
        // is blank.
        if (endpoint.trim().isEmpty()) {
            return Result.failure("misconfigured", "Account API is not configured.");
        }
        HttpURLConnection conn = null;
        try {
            URL url = new URL(endpoint);
            conn = (HttpURLConnection) url.openConnection();
            // Connecting waits up to 15 seconds and reading up to 30; a timeout lands in the catch
            // below as a network failure.
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(30000);
            // Redirects are not followed. A 3xx status is under 400, so its body goes to parse,
            // where a non-JSON page ends as parse_error.
            conn.setInstanceFollowRedirects(false);
            conn.setDoInput(true);
            conn.setDoOutput(true);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
            conn.setRequestProperty("Accept", "application/json");
            conn.setRequestProperty("User-Agent", "AlreDor-PlayAuth/2.0");

            byte[] payload = json.toString().getBytes(StandardCharsets.UTF_8);
            // The length is the UTF-8 byte count, not the character count: an é counts as two
            // bytes. This lets the body stream without chunking.
            conn.setFixedLengthStreamingMode(payload.length);
            OutputStream out = conn.getOutputStream();
            try {
                out.write(payload);
                // The body is written and the stream closed before getResponseCode, which sends
                // the request and waits for the status.
                out.flush();
            } finally {
                out.close();
            }

            int status = conn.getResponseCode();
            // Status 400 and above is read from the error stream, which can be null; readAll then
            // returns an empty string and parse treats it as an empty object.
            String body = readAll(status >= 400 ? conn.getErrorStream() : conn.getInputStream());
            return parse(body, status);
        } catch (Exception e) {
            return Result.failure("network", "Unable to connect to AlreDor. Please try again.");
        } finally {
            if (conn != null) {
                // Disconnect runs on success and on failure alike, releasing the connection.
                conn.disconnect();
            }
        }
    }

    /**
     * Joins lines without their line breaks. In JSON a raw line break can only be whitespace
     * between tokens, so the parsed result is unchanged.
     */
    private static String readAll(InputStream stream) throws Exception {
        if (stream == null) {
            return "";
        }
        BufferedReader reader = new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8));
        try {
            StringBuilder sb = new StringBuilder();
            for (String line; (line = reader.readLine()) != null; ) {
                sb.append(line);
            }
            return sb.toString();
        } finally {
            reader.close();
        }
    }

    private static Result parse(String body, int httpStatus) {
        try {
            // An empty or blank body parses as an empty object, so ok defaults to false.
            JSONObject object = new JSONObject(body == null || body.trim().isEmpty() ? "{}" : body);
            // A reply without an ok key counts as a failure.
            boolean ok = object.optBoolean("ok", false);
            List<CharacterInfo> characters = new ArrayList<>();
            JSONArray arr = object.optJSONArray("characters");
            if (arr != null) {
                // Entries that are not objects are skipped, so the list can be shorter than the
                // array.
                for (int i = 0; i < arr.length(); i++) {
                    JSONObject row = arr.optJSONObject(i);
                    if (row != null) {
                        characters.add(CharacterInfo.fromJson(row));
                    }
                }
            }
            // Covers 5xx replies with no error key. For example, a 503 with an empty body gives
            // verify_unavailable, while a 500 with an error key falls through and keeps the
            // server's error and message. A 5xx HTML page never gets here: it fails to parse and
            // becomes parse_error.
            if (!ok && httpStatus >= 500 && (body == null || body.trim().isEmpty() || !object.has("error"))) {
                return Result.failure(
                        "verify_unavailable",
                        "Login service temporarily unavailable. Please try again.");
            }
            // Only 4xx replies reach this test without an error key, because 5xx ones were handled
            // above. A 404 whose body holds only ok false becomes http_404, while a 4xx body with
            // ok true passes through unchanged.
            if (!ok && httpStatus >= 400 && !object.has("error")) {
                return Result.failure("http_" + httpStatus, "Request failed. Please try again.");
            }
            String logoNavUrl = "";
            String logoWideUrl = "";
            // Logo URLs come from an optional brand object nested in the reply.
            JSONObject brand = object.optJSONObject("brand");
            if (brand != null) {
                logoNavUrl = brand.optString("logo_nav_url", "");
                logoWideUrl = brand.optString("logo_wide_url", "");
            }
            // When brand data is missing or its URLs are empty, the built-in logo paths are used,
            // so every reply that gets this far carries both URLs.
            if (logoNavUrl.isEmpty()) {
                logoNavUrl = portalBase() + "/assets/img/site-logo-nav.png";
            }
            if (logoWideUrl.isEmpty()) {
                logoWideUrl = portalBase() + "/assets/img/logo-wide.png";
            }
            return new Result(
                    ok,
                    object.optString("error", ""),
                    object.optString("message", ok ? "" : "Request failed."),
                    object.optString("session_token", ""),
                    object.optString("forum_username", ""),
                    object.optString("character_name", ""),
                    object.optString("user_hash", ""),
                    object.optLong("expires_at", 0L),
                    object.optInt("character_count", characters.size()),
                    object.optInt("character_limit", 50),
                    characters,
                    object.optInt("cache_ttl_seconds", 600),
                    logoNavUrl,
                    logoWideUrl);
        } catch (Exception e) {
            return Result.failure("parse_error", "Unexpected server response.");
        }
    }
}
