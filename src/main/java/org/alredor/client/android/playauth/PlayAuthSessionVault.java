/*
 * Stores several remember-me forum accounts in one preferences file. It keeps a JSON array of
 * rows, each holding the trimmed username, a Base64 token encrypted under a Keystore alias derived
 * from that username, and an expiry in epoch seconds, plus the name of the active account. upsert
 * encrypts a token, replaces or appends its row and makes it active; listEntries, tokenFor and
 * expiresFor read rows, matching usernames case-insensitively after trimming. Expired or
 * unreadable rows are dropped as they are met, and when the active row disappears the first
 * remaining row becomes active. PlayAuthSessionStore calls into this class and supplies the values
 * that migrateFromLegacyIfNeeded imports.
 */
package org.alredor.client.android.playauth;

import android.content.Context;
import android.content.SharedPreferences;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Keystore-encrypted storage for multiple remember-me forum tokens.
 */
public final class PlayAuthSessionVault {
    private static final String PREFS = "alredor_play_auth_session_vault";
    private static final String KEY_ACTIVE = "active_forum_user";
    /**
     * Holds the array as a string; each row has the keys forum_username, token and expires_at.
     */
    private static final String KEY_ENTRIES = "entries_json";
    private static final String KEYSTORE_PREFIX = "rsc_play_auth_";

    /**
     * Public view of a row without its token; expiresAt 0 means the row never expires.
     */
    public static final class Entry {
        public final String forumUsername;
        public final long expiresAt;

        Entry(String forumUsername, long expiresAt) {
            this.forumUsername = forumUsername == null ? "" : forumUsername.trim();
            this.expiresAt = expiresAt;
        }
    }

    private PlayAuthSessionVault() {
    }

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    private static String norm(String value) {
        return value == null ? "" : value.trim();
    }

    /**
     * Comparison key for rows and aliases, so "Alice " and "alice" address the same row and the
     * same Keystore alias.
     */
    private static String normKey(String value) {
        return norm(value).toLowerCase(Locale.ROOT);
    }

    /**
     * Built from the lowercased, trimmed name, so a token encrypted for "Alice" decrypts when
     * later looked up as "alice".
     */
    private static String aliasFor(String forumUsername) {
        return KEYSTORE_PREFIX + Integer.toHexString(normKey(forumUsername).hashCode());
    }

    /**
     * Imports a legacy single remember-me session into the multi-account vault while the vault is empty.
     */
    public static void migrateFromLegacyIfNeeded(Context context) {
        if (context == null) {
            return;
        }
        // listEntries also prunes expired rows, so the import can run again once every remembered
        // row has expired.
        if (listEntries(context).size() > 0) {
            return;
        }
        String token = PlayAuthSessionStore.legacyTokenPlainIfAny(context);
        String user = PlayAuthSessionStore.legacyForumUsernameIfAny(context);
        long expires = PlayAuthSessionStore.legacyExpiresIfAny(context);
        boolean remember = PlayAuthSessionStore.legacyRememberIfAny(context);
        if (!remember || token == null || token.length() == 0 || user == null || user.length() == 0) {
            return;
        }
        // Makes the imported account the active one, the same as a fresh save.
        upsert(context, token, user, expires, true);
    }

    /**
     * Returns unexpired rows in stored order. As a side effect, malformed or expired rows are
     * written out of storage. If reading throws, whatever was collected so far is returned and
     * storage is left unchanged.
     */
    public static List<Entry> listEntries(Context context) {
        List<Entry> out = new ArrayList<>();
        if (context == null) {
            return out;
        }
        try {
            JSONArray arr = readEntries(context);
            long now = System.currentTimeMillis();
            JSONArray kept = new JSONArray();
            boolean mutated = false;
            for (int i = 0; i < arr.length(); i++) {
                JSONObject raw = arr.optJSONObject(i);
                if (raw == null) {
                    mutated = true;
                    continue;
                }
                String user = raw.optString("forum_username", "");
                long expiresAt = raw.optLong("expires_at", 0L);
                String stored = raw.optString("token", "");
                if (user.length() == 0 || stored.length() == 0
                        || (expiresAt > 0L && expiresAt * 1000L + 300_000L < now)) {
                    mutated = true;
                    continue;
                }
                kept.put(raw);
                out.add(new Entry(user, expiresAt));
            }
            // Rewrites only when a row was dropped, so ordinary reads cause no preference writes.
            if (mutated) {
                writeEntries(context, kept);
                String active = activeForumUsername(context);
                // If the active row was dropped, the first kept row becomes active, or the name is
                // cleared when none remain.
                if (active.length() > 0 && indexOf(kept, active) < 0) {
                    setActiveForumUsername(context, out.isEmpty() ? "" : out.get(0).forumUsername);
                }
            }
        } catch (Exception ignored) {
        }
        return out;
    }

    public static String activeForumUsername(Context context) {
        if (context == null) {
            return "";
        }
        String active = prefs(context).getString(KEY_ACTIVE, "");
        return active == null ? "" : active.trim();
    }

    public static void setActiveForumUsername(Context context, String forumUsername) {
        if (context == null) {
            return;
        }
        prefs(context).edit().putString(KEY_ACTIVE, norm(forumUsername)).apply();
    }

    public static String tokenForActive(Context context) {
        return tokenFor(context, activeForumUsername(context));
    }

    /**
     * Finds the row, drops it if expired, and decrypts its token. Any exception, including a
     * decryption failure, also removes the row, so an account whose token can no longer be
     * decrypted must sign in again.
     */
    public static String tokenFor(Context context, String forumUsername) {
        if (context == null) {
            return "";
        }
        String user = norm(forumUsername);
        if (normKey(user).length() == 0) {
            return "";
        }
        try {
            JSONArray arr = readEntries(context);
            int index = indexOf(arr, user);
            if (index < 0) {
                return "";
            }
            JSONObject entry = arr.getJSONObject(index);
            long expiresAt = entry.optLong("expires_at", 0L);
            if (expiresAt > 0L && expiresAt * 1000L + 300_000L < System.currentTimeMillis()) {
                remove(context, user);
                return "";
            }
            String stored = entry.optString("token", "");
            if (stored.length() == 0) {
                return "";
            }
            byte[] raw = PlayKeystoreSecrets.decryptFromBase64(aliasFor(user), stored);
            return new String(raw, StandardCharsets.UTF_8).trim();
        } catch (Exception ignored) {
            remove(context, user);
            return "";
        }
    }

    /**
     * Performs no expiry check and returns the stored value as is. A missing row, an unreadable
     * array or a null context all end in 0 through the catch.
     */
    public static long expiresFor(Context context, String forumUsername) {
        try {
            JSONArray arr = readEntries(context);
            int index = indexOf(arr, forumUsername);
            if (index < 0) {
                return 0L;
            }
            return arr.getJSONObject(index).optLong("expires_at", 0L);
        } catch (Exception ignored) {
            return 0L;
        }
    }

    /**
     * Encryption runs before the array is read, so if it fails the catch removes any older row for
     * this user instead of leaving its token in place.
     */
    public static void upsert(
            Context context,
            String forumToken,
            String forumUsername,
            long expiresAtEpochSeconds,
            boolean remember
    ) {
        if (context == null) {
            return;
        }
        String user = norm(forumUsername);
        String token = forumToken == null ? "" : forumToken.trim();
        if (!remember || user.length() == 0 || token.length() == 0) {
            return;
        }
        try {
            String stored = PlayKeystoreSecrets.encryptToBase64(
                    aliasFor(user),
                    token.getBytes(StandardCharsets.UTF_8)
            );
            JSONArray arr = readEntries(context);
            int index = indexOf(arr, user);
            // Built fresh each time, so no other keys from an earlier row for this user survive.
            JSONObject row = new JSONObject();
            row.put("forum_username", user);
            row.put("token", stored);
            row.put("expires_at", expiresAtEpochSeconds);
            if (index >= 0) {
                // Replacing in place keeps the row order, which the first-row fallback for the
                // active account depends on.
                arr.put(index, row);
            } else {
                arr.put(row);
            }
            writeEntries(context, arr);
            // Stores the name trimmed but with its case as given.
            setActiveForumUsername(context, user);
        } catch (Exception ignored) {
            remove(context, user);
        }
    }

    /**
     * Drops every row whose name matches case-insensitively, along with any non-object rows, then
     * moves the active name to the first remaining row if it was removed.
     */
    public static void remove(Context context, String forumUsername) {
        if (context == null) {
            return;
        }
        String user = normKey(forumUsername);
        try {
            JSONArray arr = readEntries(context);
            JSONArray kept = new JSONArray();
            for (int i = 0; i < arr.length(); i++) {
                JSONObject entry = arr.optJSONObject(i);
                if (entry == null) {
                    continue;
                }
                if (normKey(entry.optString("forum_username", "")).equals(user)) {
                    continue;
                }
                kept.put(entry);
            }
            writeEntries(context, kept);
            String active = normKey(activeForumUsername(context));
            if (active.equals(user)) {
                if (kept.length() > 0) {
                    setActiveForumUsername(context, kept.getJSONObject(0).optString("forum_username", ""));
                } else {
                    setActiveForumUsername(context, "");
                }
            }
        } catch (Exception ignored) {
            // If the array cannot be parsed, the whole file is wiped, including the active name.
            prefs(context).edit().clear().apply();
        }
    }

    public static void clearAll(Context context) {
        if (context == null) {
            return;
        }
        prefs(context).edit().clear().apply();
    }

    /**
     * Returns the first row whose name matches case-insensitively, or -1.
     */
    private static int indexOf(JSONArray arr, String forumUsername) throws Exception {
        String user = normKey(forumUsername);
        for (int i = 0; i < arr.length(); i++) {
            JSONObject entry = arr.optJSONObject(i);
            if (entry == null) {
                continue;
            }
            if (normKey(entry.optString("forum_username", "")).equals(user)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * A missing or empty value gives an empty array; malformed JSON throws to the caller's catch.
     */
    private static JSONArray readEntries(Context context) throws Exception {
        String raw = prefs(context).getString(KEY_ENTRIES, "");
        if (raw == null || raw.length() == 0) {
            return new JSONArray();
        }
        return new JSONArray(raw);
    }

    private static void writeEntries(Context context, JSONArray arr) {
        // A null array is stored as "[]".
        prefs(context).edit().putString(KEY_ENTRIES, arr == null ? "[]" : arr.toString()).apply();
    }
}
