/*
 * Encrypts and decrypts small byte arrays with an AES key held in the Android keystore under a
 * caller-chosen alias, exchanging them as Base64 text. Both public methods reach the key through
 * getOrCreateKey, so the first encryption for an alias creates it. The stored blob is one byte of
 * IV length, then the IV, then the GCM ciphertext with its tag, and decrypt reads that same layout
 * back.
 */
package org.alredor.client.android.playauth;

import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.security.KeyStore;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

/** Keystore AES-GCM helpers; ciphertext is prefixed with the IV length and the IV. */
final class PlayKeystoreSecrets {
    private static final String ANDROID_KEY_STORE = "AndroidKeyStore";

    private PlayKeystoreSecrets() {
    }

    /**
     * NO_WRAP yields a single line with no newlines, which is the flag decryptFromBase64 decodes
     * with.
     */
    static String encryptToBase64(String keyAlias, byte[] plain) throws Exception {
        byte[] encrypted = encrypt(keyAlias, plain);
        return Base64.encodeToString(encrypted, Base64.NO_WRAP);
    }

    static byte[] decryptFromBase64(String keyAlias, String cipherBase64) throws Exception {
        if (cipherBase64 == null || cipherBase64.isEmpty()) {
            throw new IllegalArgumentException("missing ciphertext");
        }
        return decrypt(keyAlias, Base64.decode(cipherBase64, Base64.NO_WRAP));
    }

    /**
     * Loads the keystore and returns the existing key for the alias, or generates a new AES key
     * limited to GCM with no padding. Each alias has its own key, so data encrypted under one
     * alias cannot be read under another.
     */
    private static SecretKey getOrCreateKey(String alias) throws Exception {
        KeyStore keyStore = KeyStore.getInstance(ANDROID_KEY_STORE);
        keyStore.load(null);
        if (keyStore.containsAlias(alias)) {
            KeyStore.Entry entry = keyStore.getEntry(alias, null);
            return ((KeyStore.SecretKeyEntry) entry).getSecretKey();
        }
        KeyGenerator keyGen = KeyGenerator.getInstance("AES", ANDROID_KEY_STORE);
        KeyGenParameterSpec spec = new KeyGenParameterSpec.Builder(
                alias,
                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .build();
        keyGen.init(spec);
        return keyGen.generateKey();
    }

    private static byte[] encrypt(String alias, byte[] plain) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, getOrCreateKey(alias));
        // The cipher picks a fresh random IV on each init; it is read back here because decrypt
        // needs it.
        byte[] iv = cipher.getIV();
        byte[] encrypted = cipher.doFinal(plain);
        // For example, a 12-byte IV and 5 plain bytes, which give 21 bytes of ciphertext with the
        // 16-byte tag, make a 34-byte blob: 1 + 12 + 21.
        byte[] out = new byte[1 + iv.length + encrypted.length];
        out[0] = (byte) iv.length;
        System.arraycopy(iv, 0, out, 1, iv.length);
        System.arraycopy(encrypted, 0, out, 1 + iv.length, encrypted.length);
        return out;
    }

    private static byte[] decrypt(String alias, byte[] blob) throws Exception {
        if (blob == null || blob.length < 2) {
            throw new IllegalArgumentException("ciphertext too short");
        }
        // Read unsigned so lengths up to 255 come back positive. At least one byte must follow the
        // IV, so a 13-byte blob with ivLen 12 is refused.
        int ivLen = blob[0] & 0xFF;
        if (ivLen < 1 || ivLen + 1 >= blob.length) {
            throw new IllegalArgumentException("invalid IV length");
        }
        byte[] iv = new byte[ivLen];
        System.arraycopy(blob, 1, iv, 0, ivLen);
        byte[] enc = new byte[blob.length - 1 - ivLen];
        System.arraycopy(blob, 1 + ivLen, enc, 0, enc.length);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // GCM checks the 128-bit tag in doFinal, so altered bytes or a different key throw instead
        // of returning data.
        cipher.init(Cipher.DECRYPT_MODE, getOrCreateKey(alias), new GCMParameterSpec(128, iv));
        return cipher.doFinal(enc);
    }
}
