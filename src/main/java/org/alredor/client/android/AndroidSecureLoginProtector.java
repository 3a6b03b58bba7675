/*
 * Encrypts and decrypts saved-login bytes with an AES-256 GCM key held in the Android Keystore
 * under an alias made from the package name. protect creates the key on demand and, if the old key
 * was permanently invalidated, deletes it and retries once with a new one; unprotect only reads an
 * existing key and never creates one. The package name is fed as associated data on both sides, so
 * a blob decrypts only under the same package and key. Every failure returns null instead of
 * throwing.
 */
package org.alredor.client.android;

import android.content.Context;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyPermanentlyInvalidatedException;
import android.security.keystore.KeyProperties;

import java.security.Key;
import java.security.KeyStore;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

/**
 * AES-GCM vault for saved-login ciphertext, keyed by an Android Keystore entry.
 *
 * <p>Blob layout: format byte, IV length byte, IV, ciphertext. Authenticated associated data
 * binds blobs to this application package.</p>
 */
public final class AndroidSecureLoginProtector {
    /**
     * Written as the first blob byte; unprotect rejects any other value.
     */
    private static final byte FORMAT = 1;
    /**
     * A 128-bit tag adds 16 bytes to the end of every GCM ciphertext.
     */
    private static final int GCM_TAG_BITS = 128;

    private AndroidSecureLoginProtector() {}

    /**
     * Always true, so the isAvailable guards below never reject input.
     */
    public static boolean isAvailable() { return true; }

    public static byte[] protect(Context context, byte[] plaintext) {
        // Empty plaintext yields null, so every blob carries at least one encrypted byte, which
        // unprotect's minimum length assumes.
        if (!isAvailable() || context == null || plaintext == null || plaintext.length == 0) return null;
        try {
            SecretKey key = getKey(context, true);
            if (key == null) return null;
            try {
                // After the retry below, the old key is gone, so blobs made with it can no longer
                // be decrypted; a second failure falls to the outer catch and returns null.
                return encrypt(context, key, plaintext);
            } catch (KeyPermanentlyInvalidatedException e) {
                // Key was invalidated; recreate this package's vault entry and retry once.
                deleteKey(context);
                key = getKey(context, true);
                return key == null ? null : encrypt(context, key, plaintext);
            }
        } catch (Exception e) { return null; }
    }

    private static byte[] encrypt(
            Context context,
            SecretKey key,
            byte[] plaintext) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // No IV is passed because the key requires randomized encryption; the Keystore picks a
        // fresh IV, which getIV reads back.
        cipher.init(Cipher.ENCRYPT_MODE, key);
        // The associated data must be fed before doFinal and must match byte for byte in
        // unprotect.
        cipher.updateAAD(context.getPackageName().getBytes("UTF-8"));
        byte[] iv = cipher.getIV();
        byte[] cipherText = cipher.doFinal(plaintext);
        // The IV length has to fit in one byte and match unprotect's 12 to 32 byte range; outside
        // it the ciphertext is wiped and nothing is returned.
        if (iv == null || iv.length < 12 || iv.length > 32) {
            Arrays.fill(cipherText, (byte) 0);
            return null;
        }
        // With a 12-byte IV and 5 bytes of plaintext, the ciphertext is 5 + 16 = 21 bytes and the
        // blob 2 + 12 + 21 = 35.
        byte[] out = new byte[2 + iv.length + cipherText.length];
        out[0] = FORMAT;
        out[1] = (byte) iv.length;
        System.arraycopy(iv, 0, out, 2, iv.length);
        System.arraycopy(cipherText, 0, out, 2 + iv.length, cipherText.length);
        // Only the temporary copy is wiped; the caller's plaintext array is left untouched.
        Arrays.fill(cipherText, (byte) 0);
        return out;
    }

    public static byte[] unprotect(Context context, byte[] blob) {
        // 31 is 2 header bytes, a 12-byte minimum IV, a 16-byte tag and one byte of data.
        if (!isAvailable() || context == null || blob == null || blob.length < 31 || blob[0] != FORMAT) return null;
        int ivLength = blob[1] & 0xff;
        // Repeats the length check with the actual IV length; a 16-byte IV needs at least 2 + 16 +
        // 16 + 1 = 35 bytes.
        if (ivLength < 12 || ivLength > 32 || blob.length <= 2 + ivLength + GCM_TAG_BITS / 8) {
            return null;
        }
        try {
            // With no key present this returns null; a newly created key could not decrypt an
            // older blob anyway.
            SecretKey key = getKey(context, false);
            if (key == null) return null;
            byte[] iv = Arrays.copyOfRange(blob, 2, 2 + ivLength);
            byte[] cipherText = Arrays.copyOfRange(blob, 2 + ivLength, blob.length);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(GCM_TAG_BITS, iv));
            cipher.updateAAD(context.getPackageName().getBytes("UTF-8"));
            // doFinal checks the tag, so a wrong key, altered bytes or a different package name
            // throw here and the catch turns that into null.
            byte[] plaintext = cipher.doFinal(cipherText);
            Arrays.fill(cipherText, (byte) 0);
            return plaintext;
        } catch (Exception e) { return null; }
    }

    private static SecretKey getKey(Context context, boolean createIfMissing)
            throws Exception {
        String alias = "AlreDor.SavedLoginVault." + context.getPackageName();
        KeyStore keystore = KeyStore.getInstance("AndroidKeyStore");
        keystore.load(null);
        // An entry that is not a secret key makes decryption return null, while encryption deletes
        // it and generates a new key.
        if (keystore.containsAlias(alias)) {
            Key key = keystore.getKey(alias, null);
            if (key instanceof SecretKey) return (SecretKey) key;
            if (!createIfMissing) return null;
            keystore.deleteEntry(alias);
        }
        if (!createIfMissing) return null;
        // Generation first requires an unlocked device; any exception leads to a second attempt
        // without that requirement.
        try {
            return generateKey(alias, true);
        } catch (Exception noUnlockedDevice) {
            // Retry without the unlocked-device requirement.
            return generateKey(alias, false);
        }
    }

    private static SecretKey generateKey(
            String alias,
            boolean requireUnlockedDevice) throws Exception {
        KeyGenerator generator =
                KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
        KeyGenParameterSpec.Builder builder = new KeyGenParameterSpec.Builder(
                alias,
                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setKeySize(256)
                .setRandomizedEncryptionRequired(true)
                .setUserAuthenticationRequired(false);
        if (requireUnlockedDevice) {
            builder.setUnlockedDeviceRequired(true);
        }
        generator.init(builder.build());
        return generator.generateKey();
    }

    /**
     * Errors are ignored; if the entry survives, the following getKey call in protect returns that
     * same key again.
     */
    private static void deleteKey(Context context) {
        try {
            String alias = "AlreDor.SavedLoginVault." + context.getPackageName();
            KeyStore keystore = KeyStore.getInstance("AndroidKeyStore");
            keystore.load(null);
            // Only an existing alias is deleted, so a missing entry is not an error.
            if (keystore.containsAlias(alias)) keystore.deleteEntry(alias);
        } catch (Exception ignored) {}
    }
}
