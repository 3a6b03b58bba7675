/*
 * Stands in for the device's "AndroidKeyStore" JCA provider, which the Robolectric host lacks.
 * It keeps AES keys in memory by alias: KeyStore "AndroidKeyStore" lists, returns and deletes them
 * and KeyGenerator "AES" (initialised with a KeyGenParameterSpec) makes one under the spec's alias.
 * The keys are plain AES keys, so AES/GCM runs in the host's own provider, which also picks the
 * random IV as the device does. Install it once before the app's code runs: in the device launcher
 * and in tests that use the encrypted stores. The launcher keeps the keys between runs in a file
 * (load and save), as a device keeps them between starts.
 */
package org.alredor.stubs.keystore;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/** In-memory "AndroidKeyStore" provider. */
public final class AndroidKeyStoreStandIn extends Provider {

    public static final String NAME = "AndroidKeyStore";

    /** Keys by alias, shared by every KeyStore instance as on a device. */
    static final Map<String, SecretKey> KEYS = new ConcurrentHashMap<>();

    private AndroidKeyStoreStandIn() {
        super(NAME, "1.0", "In-memory stand-in for the device key store");
        put("KeyStore." + NAME, Store.class.getName());
        put("KeyGenerator.AES", AesGenerator.class.getName());
    }

    /** Registers the provider, replacing one installed earlier under the same name. */
    public static void install() {
        Security.removeProvider(NAME);
        Security.addProvider(new AndroidKeyStoreStandIn());
    }

    /** Adds the keys kept in the file (alias=Base64 key), if it exists. */
    public static void load(File file) throws IOException {
        if (!file.isFile()) {
            return;
        }
        Properties kept = new Properties();
        try (InputStream in = new FileInputStream(file)) {
            kept.load(in);
        }
        for (String alias : kept.stringPropertyNames()) {
            KEYS.put(alias, new SecretKeySpec(Base64.getDecoder().decode(kept.getProperty(alias)), "AES"));
        }
    }

    /** Writes every key to the file. */
    public static void save(File file) throws IOException {
        Properties kept = new Properties();
        KEYS.forEach((alias, key) -> kept.setProperty(alias, Base64.getEncoder().encodeToString(key.getEncoded())));
        try (OutputStream out = new FileOutputStream(file)) {
            kept.store(out, null);
        }
    }

    public static final class Store extends KeyStoreSpi {
        @Override
        public Key engineGetKey(String alias, char[] password) {
            return KEYS.get(alias);
        }

        /** Device keys need no password, so an entry is handed out without one. */
        @Override
        public KeyStore.Entry engineGetEntry(String alias, KeyStore.ProtectionParameter protection) {
            SecretKey key = KEYS.get(alias);
            return key == null ? null : new KeyStore.SecretKeyEntry(key);
        }

        @Override
        public Certificate[] engineGetCertificateChain(String alias) {
            return null;
        }

        @Override
        public Certificate engineGetCertificate(String alias) {
            return null;
        }

        @Override
        public Date engineGetCreationDate(String alias) {
            return KEYS.containsKey(alias) ? new Date() : null;
        }

        @Override
        public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) {
            KEYS.put(alias, (SecretKey) key);
        }

        @Override
        public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) {
            KEYS.put(alias, new SecretKeySpec(key, "AES"));
        }

        @Override
        public void engineSetCertificateEntry(String alias, Certificate cert) {
            throw new UnsupportedOperationException("certificates are not kept");
        }

        @Override
        public void engineDeleteEntry(String alias) {
            KEYS.remove(alias);
        }

        @Override
        public Enumeration<String> engineAliases() {
            return Collections.enumeration(KEYS.keySet());
        }

        @Override
        public boolean engineContainsAlias(String alias) {
            return KEYS.containsKey(alias);
        }

        @Override
        public int engineSize() {
            return KEYS.size();
        }

        @Override
        public boolean engineIsKeyEntry(String alias) {
            return KEYS.containsKey(alias);
        }

        @Override
        public boolean engineIsCertificateEntry(String alias) {
            return false;
        }

        @Override
        public String engineGetCertificateAlias(Certificate cert) {
            return null;
        }

        @Override
        public void engineStore(OutputStream stream, char[] password) {
        }

        @Override
        public void engineLoad(InputStream stream, char[] password) {
        }
    }

    public static final class AesGenerator extends KeyGeneratorSpi {
        private String alias;
        private int bits = 128;
        private SecureRandom random = new SecureRandom();

        @Override
        protected void engineInit(SecureRandom random) {
            throw new IllegalStateException("a KeyGenParameterSpec naming the alias is required");
        }

        @Override
        protected void engineInit(AlgorithmParameterSpec params, SecureRandom random) {
            // Read by name: the spec class belongs to the Android framework on the app's side.
            try {
                alias = (String) params.getClass().getMethod("getKeystoreAlias").invoke(params);
                int size = (Integer) params.getClass().getMethod("getKeySize").invoke(params);
                bits = size > 0 ? size : 128;
            } catch (ReflectiveOperationException e) {
                throw new IllegalArgumentException("KeyGenParameterSpec expected", e);
            }
            if (random != null) {
                this.random = random;
            }
        }

        @Override
        protected void engineInit(int keySize, SecureRandom random) {
            throw new IllegalStateException("a KeyGenParameterSpec naming the alias is required");
        }

        @Override
        protected SecretKey engineGenerateKey() {
            byte[] material = new byte[bits / 8];
            random.nextBytes(material);
            SecretKey key = new SecretKeySpec(material, "AES");
            KEYS.put(alias, key);
            return key;
        }
    }
}
