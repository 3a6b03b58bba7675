/*
 * Names the preference files used by the Play account layer and offers two ways to wipe
 * device-held account data. Both delegate to the session store and the character list cache, and
 * the full wipe also clears the character vault.
 */
package org.alredor.client.android.playauth;

import android.content.Context;

/**
 * Device-local account data kept by the Play app/account layer.
 */
public final class AndroidDeviceUserData {

    /**
     * Public constants; this class never reads them itself.
     */
    public static final String PREFS_AUTH_SESSION = "alredor_play_auth_session";
    public static final String PREFS_AUTH_SESSION_VAULT = "alredor_play_auth_session_vault";
    public static final String PREFS_CHARACTER_CARDS = "alredor_play_character_cards";
    public static final String PREFS_CHARACTER_ORDER = "alredor_play_character_order";
    public static final String PREFS_CHARACTER_VAULT = "alredor_play_char_vault";
    public static final String PREFS_LEGACY_GAME_LOGIN = "alredor_legacy_game_login";

    private AndroidDeviceUserData() {
    }

    public static boolean hasRememberedAccountSession(Context context) {
        return PlayAuthSessionStore.hasRememberedSession(context);
    }

    /** Clears the account session and the cached character list only. */
    public static void clearAccountSessionOnly(Context context) {
        PlayAuthSessionStore.clear(context);
        PlayCharacterListCache.clear(context);
    }

    /**
     * Clears all remembered account sessions, the cached character list and the character vault.
     */
    public static void clearAllAccountDeviceData(Context context) {
        // Calls clearAllAccounts where clearAccountSessionOnly calls clear, and additionally wipes
        // the vault.
        PlayAuthSessionStore.clearAllAccounts(context);
        PlayCharacterListCache.clear(context);
        PlayCharacterVault.clearAll(context);
    }

}
