/*
 * Keeps the forum session the app reads back, acting as a facade over PlayAuthSessionVault. save
 * and saveRefreshing hand remember-me tokens to the vault and copy the username, expiry and
 * remember flag into this store's own preferences. token, forumUsername and expiresAtEpochSeconds
 * read the vault's active account first and fall back to those preferences. Every public read
 * first runs the vault's migration, which imports a Keystore-encrypted token still held under
 * KEY_TOKEN here while the vault is empty; the package-private legacy getters exist for that step.
 * save stores nothing unless remember-me is set.
 */
package org.alredor.client.android.playauth;

import android.content.Context;
import android.content.SharedPreferences;

import java.nio.charset.StandardCharsets;

/**
 * In-app RSC Revived forum session. Tokens are Keystore-encrypted; only remember-me
 * tokens are kept for later sessions.
 */
public final class PlayAuthSessionStore {
    /**
     * Preferences file separate from the vault's own file; clear and clearAllAccounts wipe every
     * key in it.
     */
    private static final String PREFS = "alredor_play_auth_session";
    private static final String KEY_TOKEN = "session_token";
    /**
     * Nothing in this store ever writes this key; save and legacyDecryptToken only delete it.
     */
    private static final String KEY_TOKEN_PLAIN_LEGACY = "session_token_plain";
    private static final String KEY_FORUM_USER = "forum_username";
    private static final String KEY_EXPIRES = "expires_at";
    private static final String KEY_REMEMBER = "remember_me";
    /**
     * Only decrypts the single token under KEY_TOKEN; vault rows use per-username aliases instead.
     */
    private static final String KEYSTORE_ALIAS = "alredor_play_auth_session_key";

    private PlayAuthSessionStore() {
    }

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * True only when token resolves to a non-empty string, meaning an unexpired vault token that
     * decrypts, or a decryptable token under KEY_TOKEN.
     */
    public static boolean hasRememberedSession(Context context) {
        PlayAuthSessionVault.migrateFromLegacyIfNeeded(context);
        return token(context).length() > 0;
    }

    /**
     * Unlike hasRememberedSession, this needs no decryption: any unexpired vault row, or the
     * remember flag alone, makes it true.
     */
    public static boolean wantsRemember(Context context) {
        PlayAuthSessionVault.migrateFromLegacyIfNeeded(context);
        return PlayAuthSessionVault.listEntries(context).size() > 0
                || prefs(context).getBoolean(KEY_REMEMBER, false);
    }

    public static void save(
            Context context,
            String forumToken,
            String forumUsername,
            long expiresAtEpochSeconds,
            boolean rememberMe
    ) {
        if (context == null) {
            return;
        }
        // Runs before the remember-me check, so even a non-remembered login deletes this key.
        prefs(context).edit().remove(KEY_TOKEN_PLAIN_LEGACY).apply();
        // Returning here leaves existing vault rows untouched, so a login without remember-me does
        // not sign other remembered accounts out of storage.
        if (!rememberMe || forumToken == null || forumToken.trim().isEmpty() || forumUsername == null
                || forumUsername.trim().isEmpty()) {
            return;
        }
        PlayAuthSessionVault.upsert(
                context,
                forumToken.trim(),
                forumUsername.trim(),
                expiresAtEpochSeconds,
                true
        );
        // Removing KEY_TOKEN stops the legacy fallback from returning an older token, and stops a
        // later migration from importing it, now that the vault holds the current one.
        prefs(context).edit()
                .putString(KEY_FORUM_USER, forumUsername.trim())
                .putLong(KEY_EXPIRES, expiresAtEpochSeconds)
                .putBoolean(KEY_REMEMBER, true)
                .remove(KEY_TOKEN)
                .apply();
    }

    /**
     * Fills blank arguments from the current session before saving with remember-me forced on.
     * Example: token "", user "alice", expiry 0 keeps the stored token and expiry and saves them
     * under "alice".
     */
    public static void saveRefreshing(Context context, String forumToken, String forumUsername, long expiresAtEpochSeconds) {
        String token = forumToken == null ? "" : forumToken.trim();
        if (token.length() == 0) {
            // With a null context token returns "", so the method ends at the next check without
            // saving.
            token = token(context);
        }
        if (token.length() == 0) {
            return;
        }
        String safeUser = forumUsername == null ? "" : forumUsername.trim();
        if (safeUser.length() == 0) {
            safeUser = forumUsername(context);
        }
        // Zero or a negative value keeps the stored expiry; if that is also 0, the row never
        // expires under the vault's checks.
        long safeExpires = expiresAtEpochSeconds > 0L
                ? expiresAtEpochSeconds
                : expiresAtEpochSeconds(context);
        save(
                context,
                token,
                safeUser,
                safeExpires,
                true
        );
    }

    public static void clear(Context context) {
        if (context == null) {
            return;
        }
        // Only the active account is cleared; other saved remember-me accounts remain.
        String active = PlayAuthSessionVault.activeForumUsername(context);
        // With no active name, every vault row is removed rather than just one.
        if (active.length() > 0) {
            PlayAuthSessionVault.remove(context, active);
        } else {
            PlayAuthSessionVault.clearAll(context);
        }
        // Wipes the mirror keys, including KEY_TOKEN, before they are rewritten for the next
        // account.
        prefs(context).edit().clear().apply();
        // Restore legacy mirrors to whichever remembered account is now active (if any).
        String nextActive = PlayAuthSessionVault.activeForumUsername(context);
        if (nextActive.length() > 0) {
            prefs(context).edit()
                    .putString(KEY_FORUM_USER, nextActive)
                    .putLong(KEY_EXPIRES, PlayAuthSessionVault.expiresFor(context, nextActive))
                    .putBoolean(KEY_REMEMBER, true)
                    .apply();
        }
    }

    /** Removes every saved forum account and legacy remember-me state. */
    public static void clearAllAccounts(Context context) {
        if (context == null) {
            return;
        }
        PlayAuthSessionVault.clearAll(context);
        prefs(context).edit().clear().apply();
    }

    /**
     * Checks the vault's active account first; KEY_TOKEN is consulted only when that yields
     * nothing.
     */
    public static String token(Context context) {
        if (context == null) {
            return "";
        }
        PlayAuthSessionVault.migrateFromLegacyIfNeeded(context);
        String active = PlayAuthSessionVault.tokenForActive(context);
        if (active.length() > 0) {
            return active;
        }
        return legacyDecryptToken(context);
    }

    public static String forumUsername(Context context) {
        if (context == null) {
            return "";
        }
        PlayAuthSessionVault.migrateFromLegacyIfNeeded(context);
        String active = PlayAuthSessionVault.activeForumUsername(context);
        if (active.length() > 0) {
            return active;
        }
        String legacy = prefs(context).getString(KEY_FORUM_USER, "");
        return legacy == null ? "" : legacy.trim();
    }

    public static long expiresAtEpochSeconds(Context context) {
        if (context == null) {
            return 0L;
        }
        PlayAuthSessionVault.migrateFromLegacyIfNeeded(context);
        String active = PlayAuthSessionVault.activeForumUsername(context);
        if (active.length() > 0) {
            return PlayAuthSessionVault.expiresFor(context, active);
        }
        return prefs(context).getLong(KEY_EXPIRES, 0L);
    }

    /**
     * Called by PlayAuthSessionVault.migrateFromLegacyIfNeeded; the expiry and remember checks in
     * legacyDecryptToken already apply.
     */
    static String legacyTokenPlainIfAny(Context context) {
        return legacyDecryptToken(context);
    }

    static String legacyForumUsernameIfAny(Context context) {
        String legacy = prefs(context).getString(KEY_FORUM_USER, "");
        return legacy == null ? "" : legacy.trim();
    }

    static long legacyExpiresIfAny(Context context) {
        return prefs(context).getLong(KEY_EXPIRES, 0L);
    }

    static boolean legacyRememberIfAny(Context context) {
        return prefs(context).getBoolean(KEY_REMEMBER, false);
    }

    /**
     * Returns "" unless the remember flag is set, the expiry has not passed, and KEY_TOKEN
     * decrypts under KEYSTORE_ALIAS; any decryption exception also yields "".
     */
    private static String legacyDecryptToken(Context context) {
        SharedPreferences prefs = prefs(context);
        if (prefs.contains(KEY_TOKEN_PLAIN_LEGACY)) {
            prefs.edit().remove(KEY_TOKEN_PLAIN_LEGACY).apply();
        }
        if (!prefs.getBoolean(KEY_REMEMBER, false)) {
            return "";
        }
        long expiresAt = prefs.getLong(KEY_EXPIRES, 0L);
        // Seconds are converted to milliseconds and given a 300,000 ms (five minute) grace.
        // Example: expiresAt 1,000,000,000 gives 1,000,000,300,000 ms, after which the token is
        // expired; expiresAt 0 never expires.
        if (expiresAt > 0L && expiresAt * 1000L + 300_000L < System.currentTimeMillis()) {
            return "";
        }
        String stored = prefs.getString(KEY_TOKEN, "");
        if (stored == null || stored.isEmpty()) {
            return "";
        }
        try {
            byte[] raw = PlayKeystoreSecrets.decryptFromBase64(KEYSTORE_ALIAS, stored);
            return new String(raw, StandardCharsets.UTF_8).trim();
        } catch (Exception ignored) {
            return "";
        }
    }
}
