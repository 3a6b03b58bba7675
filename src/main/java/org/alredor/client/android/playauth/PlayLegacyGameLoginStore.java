/*
 * Keeps an optional saved username and password for the game login in a private SharedPreferences
 * file, with the password encrypted through PlayKeystoreSecrets under a fixed alias. save decides
 * what is kept from the remember flag, and getPassword decrypts only while remembering is on. The
 * clear methods drop the password alone or everything. getPassword, save and
 * clearPasswordKeepUsername also delete the old plain-text password key, so it does not survive
 * any of them.
 */
package org.alredor.client.android.playauth;

import android.content.Context;
import android.content.SharedPreferences;

import java.nio.charset.StandardCharsets;

/** Optional local memory for the legacy game username/password (user opt-in). */
public final class PlayLegacyGameLoginStore {
    private static final String PREFS = "alredor_legacy_game_login";
    private static final String KEY_REMEMBER = "legacy_game_remember";
    private static final String KEY_USER = "legacy_game_username";
    private static final String KEY_PASS = "legacy_game_password";
    /**
     * Never written here, only removed.
     */
    private static final String KEY_PASS_PLAIN = "plain_legacy_game_password";
    private static final String KEYSTORE_ALIAS = "alredor_legacy_game_login_key";

    private PlayLegacyGameLoginStore() {
    }

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static boolean isRememberEnabled(Context context) {
        return context != null && prefs(context).getBoolean(KEY_REMEMBER, false);
    }

    /**
     * Reads the stored name without checking the remember flag; save removes the name when
     * remembering is turned off.
     */
    public static String getUsername(Context context) {
        if (context == null) {
            return "";
        }
        String value = prefs(context).getString(KEY_USER, "");
        return value == null ? "" : value;
    }

    /**
     * Any decryption failure, such as a lost keystore key or a corrupt value, deletes the stored
     * password and returns empty, so later calls do not retry it.
     */
    public static String getPassword(Context context) {
        if (context == null || !isRememberEnabled(context)) {
            return "";
        }
        SharedPreferences preferences = prefs(context);
        if (preferences.contains(KEY_PASS_PLAIN)) {
            preferences.edit().remove(KEY_PASS_PLAIN).apply();
        }
        String encrypted = preferences.getString(KEY_PASS, "");
        if (encrypted == null || encrypted.isEmpty()) {
            return "";
        }
        try {
            byte[] plain = PlayKeystoreSecrets.decryptFromBase64(KEYSTORE_ALIAS, encrypted);
            return new String(plain, StandardCharsets.UTF_8);
        } catch (Exception ignored) {
            preferences.edit().remove(KEY_PASS).remove(KEY_PASS_PLAIN).apply();
            return "";
        }
    }

    public static void save(Context context, String username, String password, boolean remember) {
        if (context == null) {
            return;
        }
        // The editor already drops the plain-text key, so every branch's apply removes it.
        SharedPreferences.Editor editor = prefs(context).edit().remove(KEY_PASS_PLAIN);
        String cleanUser = username == null ? "" : username.trim();
        // Opting out or giving a blank name forgets both name and password and turns remembering
        // off; for example, remember true with a name of only spaces stores nothing.
        if (!remember || cleanUser.isEmpty()) {
            editor.remove(KEY_USER)
                    .remove(KEY_PASS)
                    .putBoolean(KEY_REMEMBER, false)
                    .apply();
            return;
        }
        editor.putBoolean(KEY_REMEMBER, true).putString(KEY_USER, cleanUser);
        String clearPassword = password == null ? "" : password;
        // An empty password keeps the name and the remember flag but stores no password.
        if (clearPassword.isEmpty()) {
            editor.remove(KEY_PASS).apply();
            return;
        }
        // If encryption fails, the name is still saved and any older encrypted password is
        // removed, so an old password is never paired with this save.
        try {
            String encrypted = PlayKeystoreSecrets.encryptToBase64(
                    KEYSTORE_ALIAS,
                    clearPassword.getBytes(StandardCharsets.UTF_8));
            editor.putString(KEY_PASS, encrypted).apply();
        } catch (Exception ignored) {
            editor.remove(KEY_PASS).apply();
        }
    }

    public static void clearPasswordKeepUsername(Context context) {
        if (context == null) {
            return;
        }
        prefs(context).edit().remove(KEY_PASS).remove(KEY_PASS_PLAIN).apply();
    }

    public static void clearAll(Context context) {
        if (context == null) {
            return;
        }
        // Removes every key in this preferences file, including the remember flag; the keystore
        // key is left in place.
        prefs(context).edit().clear().apply();
    }
}
