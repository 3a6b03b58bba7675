/*
 * Keeps each character's game password in private preferences as Base64 ciphertext from
 * PlayKeystoreSecrets under one fixed keystore alias. Entries are keyed by the character name,
 * trimmed and lower-cased. Saving removes any plaintext-prefixed entry for that name, and every
 * read first purges all such entries, so they do not outlive a read. A value that fails to decrypt
 * is deleted and reported as empty, so callers only ever get a decryptable password or an empty
 * string.
 */
package org.alredor.client.android.playauth;

import android.content.Context;
import android.content.SharedPreferences;

import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * Offline vault of character game passwords, encrypted with an Android Keystore key.
 */
public final class PlayCharacterVault {

    private static final String PREFS = "alredor_play_char_vault";
    private static final String KEYSTORE_ALIAS = "alredor_play_char_vault_key";
    private static final String PLAIN_PREFIX = "plain_";

    private PlayCharacterVault() {}

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * Callers check for a non-blank name first; " Bob " and "bob" map to the same key.
     */
    private static String key(String characterName) {
        return "pw_" + characterName.trim().toLowerCase();
    }

    public static void saveGamePassword(Context context, String characterName, String password) {
        if (context == null || characterName == null || characterName.trim().isEmpty()) {
            return;
        }
        // An empty password is ignored and does not clear a stored one.
        if (password == null || password.isEmpty()) {
            return;
        }
        String prefKey = key(characterName);
        SharedPreferences.Editor ed = prefs(context).edit();
        // Queued on the same editor, so the plaintext removal is applied together with either the
        // encrypted write or the removal below.
        ed.remove(PLAIN_PREFIX + prefKey);
        try {
            String b64 = PlayKeystoreSecrets.encryptToBase64(
                    KEYSTORE_ALIAS, password.getBytes(StandardCharsets.UTF_8));
            ed.putString(prefKey, b64).apply();
        } catch (Exception e) {
            // If encryption fails, the old ciphertext for this name is removed too, so an earlier
            // password is not returned afterwards.
            ed.remove(prefKey).apply();
        }
    }

    public static String getGamePassword(Context context, String characterName) {
        if (context == null || characterName == null || characterName.trim().isEmpty()) {
            return "";
        }
        // Reading has side effects: every call sweeps all plaintext entries, not just this
        // character's.
        purgePlaintextFallbacks(context);
        SharedPreferences p = prefs(context);
        String prefKey = key(characterName);
        if (p.contains(PLAIN_PREFIX + prefKey)) {
            p.edit().remove(PLAIN_PREFIX + prefKey).apply();
        }
        String stored = p.getString(prefKey, "");
        if (stored == null || stored.isEmpty()) {
            return "";
        }
        try {
            byte[] plain = PlayKeystoreSecrets.decryptFromBase64(KEYSTORE_ALIAS, stored);
            return new String(plain, StandardCharsets.UTF_8);
        } catch (Exception e) {
            // Undecryptable data is dropped, so later reads return empty without trying again.
            p.edit().remove(prefKey).remove(PLAIN_PREFIX + prefKey).apply();
            return "";
        }
    }

    public static boolean hasGamePassword(Context context, String characterName) {
        // Decrypts the full password just to test whether one exists, with the same purge side
        // effects as a read.
        String pw = getGamePassword(context, characterName);
        return pw != null && !pw.isEmpty();
    }

    /** Wipe every saved character password. */
    public static void clearAll(Context context) {
        if (context == null) {
            return;
        }
        prefs(context).edit().clear().apply();
    }

    public static void clearGamePassword(Context context, String characterName) {
        if (context == null || characterName == null || characterName.trim().isEmpty()) {
            return;
        }
        String prefKey = key(characterName);
        prefs(context).edit()
                .remove(prefKey)
                .remove(PLAIN_PREFIX + prefKey)
                .apply();
    }

    public static void clearGamePasswordByCharacterName(
            Context context, String removedCharacterName, Iterable<String> remainingCharacterNames) {
        if (context == null || removedCharacterName == null || removedCharacterName.trim().isEmpty()) {
            return;
        }
        if (remainingCharacterNames == null) {
            return;
        }
        String removedKey = key(removedCharacterName);
        for (String name : remainingCharacterNames) {
            if (name != null && !name.trim().isEmpty() && key(name).equals(removedKey)) {
                return;
            }
        }
        clearGamePassword(context, removedCharacterName);
    }

    /** Removes every stored entry under the plaintext fallback prefix. */
    public static void purgePlaintextFallbacks(Context context) {
        if (context == null) {
            return;
        }
        SharedPreferences p = prefs(context);
        SharedPreferences.Editor ed = null;
        // The editor is created only on the first match, so nothing is written when no plaintext
        // key exists.
        for (Map.Entry<String, ?> e : p.getAll().entrySet()) {
            String key = e.getKey();
            if (key != null && key.startsWith(PLAIN_PREFIX)) {
                if (ed == null) {
                    ed = p.edit();
                }
                ed.remove(key);
            }
        }
        if (ed != null) {
            ed.apply();
        }
    }
}
