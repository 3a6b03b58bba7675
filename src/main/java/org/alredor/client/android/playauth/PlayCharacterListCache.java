/*
 * Keeps one JSON snapshot of a successful character fetch in private shared preferences, tagged
 * with the forum username it belongs to and the time it was written. save turns the result's
 * characters and hub fields into a single string and overwrites any earlier snapshot, so only one
 * account's list is ever held. readIfFresh returns the snapshot only when the requested username
 * matches the stored owner, ignoring case and surrounding spaces. It rebuilds each character
 * through CharacterInfo.fromJson and marks the snapshot stale once its TTL has passed. clear drops
 * all keys at once.
 */
package org.alredor.client.android.playauth;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Instant-open snapshot of the last successful hub character fetch for one signed-in account.
 */
public final class PlayCharacterListCache {

    private static final String PREFS = "alredor_play_character_cards";
    private static final String KEY_JSON = "payload_json";
    private static final String KEY_FETCHED_AT = "fetched_at_ms";
    private static final String KEY_OWNER = "forum_username";
    /**
     * Ten minutes in milliseconds; readIfFresh uses it only when the computed TTL comes out not
     * positive.
     */
    private static final long DEFAULT_TTL_MS = 10 * 60 * 1000L;

    private PlayCharacterListCache() {}

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static void save(Context context, String forumUsername, PlayAuthApi.Result result) {
        // Failed or partial results are never cached, so a bad fetch leaves the previous snapshot
        // in place.
        if (context == null || result == null || !result.ok || result.characters == null) {
            return;
        }
        try {
            JSONObject root = new JSONObject();
            // A non-positive server TTL is stored as 600 seconds, so readIfFresh always finds a
            // usable value.
            root.put("cache_ttl_seconds", result.cacheTtlSeconds > 0 ? result.cacheTtlSeconds : 600);
            root.put("character_count", result.characterCount);
            root.put("character_limit", result.characterLimit);
            root.put("logo_nav_url", result.logoNavUrl);
            root.put("logo_wide_url", result.logoWideUrl);
            JSONArray arr = new JSONArray();
            for (PlayAuthApi.CharacterInfo c : result.characters) {
                JSONObject item = new JSONObject();
                item.put("user_hash", c.userHash);
                item.put("username", c.username);
                item.put("combat", c.combat);
                item.put("skill_total", c.skillTotal);
                item.put("online", c.online);
                item.put("banned", c.banned);
                item.put("avatar_url", c.avatarUrl);
                item.put("account_type_label", c.accountTypeLabel);
                item.put("last_login_at", c.lastLoginAt);
                item.put("last_login_label", c.lastLoginLabel);
                item.put("created_at", c.createdAt);
                item.put("created_label", c.createdLabel);
                item.put("character_age_label", c.characterAgeLabel);
                item.put("play_seconds", c.playSeconds);
                item.put("play_label", c.playLabel);
                arr.put(item);
            }
            root.put("characters", arr);
            // Payload, fetch time and owner go through one editor, so they are applied together
            // and a reader never sees a payload paired with another account's owner.
            prefs(context).edit()
                    .putString(KEY_JSON, root.toString())
                    .putLong(KEY_FETCHED_AT, System.currentTimeMillis())
                    .putString(KEY_OWNER, forumUsername == null ? "" : forumUsername.trim())
                    .apply();
        } catch (Exception ignored) {
            // non-fatal cache write
        }
    }

    public static void clear(Context context) {
        prefs(context).edit().clear().apply();
    }

    /**
     * Returns cached characters when the snapshot is for the same forum account. Callers should
     * treat {@link CachedList#stale} as "show now, refresh in background".
     */
    public static CachedList readIfFresh(Context context, String forumUsername) {
        SharedPreferences p = prefs(context);
        String owner = p.getString(KEY_OWNER, "");
        // A blank requested name never matches, which also covers snapshots saved with a null
        // username and stored as empty.
        if (forumUsername == null || forumUsername.trim().isEmpty()) {
            return null;
        }
        // Case-insensitive match after trimming: a snapshot saved for " Bob" is returned for
        // "bob".
        if (owner == null || !owner.equalsIgnoreCase(forumUsername.trim())) {
            return null;
        }
        String json = p.getString(KEY_JSON, "");
        long fetchedAt = p.getLong(KEY_FETCHED_AT, 0L);
        if (json == null || json.length() == 0 || fetchedAt <= 0) {
            return null;
        }
        try {
            JSONObject root = new JSONObject(json);
            // The TTL is floored at 60 seconds, so a stored 30 gives 60000 ms and a stored 600
            // gives 600000 ms; the check below catches a product that is not positive.
            long ttlMs = Math.max(60L, root.optLong("cache_ttl_seconds", 600L)) * 1000L;
            if (ttlMs <= 0) {
                ttlMs = DEFAULT_TTL_MS;
            }
            // Staleness only flags the result; expired data is still returned so callers can show
            // it while refreshing.
            boolean stale = (System.currentTimeMillis() - fetchedAt) > ttlMs;
            List<PlayAuthApi.CharacterInfo> chars = new ArrayList<>();
            JSONArray arr = root.optJSONArray("characters");
            if (arr != null) {
                for (int i = 0; i < arr.length(); i++) {
                    JSONObject item = arr.optJSONObject(i);
                    if (item != null) {
                        // Entries that are not JSON objects are skipped rather than failing the
                        // whole read.
                        chars.add(PlayAuthApi.CharacterInfo.fromJson(item));
                    }
                }
            }
            // A missing count defaults to the number of characters read, and a missing limit
            // defaults to 50.
            return new CachedList(
                    chars,
                    root.optInt("character_count", chars.size()),
                    root.optInt("character_limit", 50),
                    root.optString("logo_nav_url", ""),
                    root.optString("logo_wide_url", ""),
                    stale,
                    fetchedAt);
        } catch (Exception e) {
            // Any parse failure is treated as a cache miss.
            return null;
        }
    }

    /**
     * Value handed to callers: logo URLs are never null, and fetchedAtMs is the wall-clock save
     * time in milliseconds.
     */
    public static final class CachedList {
        public final List<PlayAuthApi.CharacterInfo> characters;
        public final int characterCount;
        public final int characterLimit;
        public final String logoNavUrl;
        public final String logoWideUrl;
        public final boolean stale;
        public final long fetchedAtMs;

        CachedList(
                List<PlayAuthApi.CharacterInfo> characters,
                int characterCount,
                int characterLimit,
                String logoNavUrl,
                String logoWideUrl,
                boolean stale,
                long fetchedAtMs) {
            this.characters = characters;
            this.characterCount = characterCount;
            this.characterLimit = characterLimit;
            this.logoNavUrl = logoNavUrl == null ? "" : logoNavUrl;
            this.logoWideUrl = logoWideUrl == null ? "" : logoWideUrl;
            this.stale = stale;
            this.fetchedAtMs = fetchedAtMs;
        }
    }
}
