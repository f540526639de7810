/*
 * Encrypts and decrypts short strings with an AES key held in the Android Keystore. The key works
 * only shortly after the user authenticates with a strong biometric or the device credential.
 * key() creates the key under one alias the first time it is needed. encrypt() and decrypt() use
 * that key in GCM mode and exchange a text blob of the Base64 IV and the Base64 ciphertext joined
 * by a colon. When the system reports the key permanently invalidated, both delete it through
 * reset() and throw Invalidated, so the next call generates a fresh key and earlier blobs can no
 * longer be decrypted.
 */
package fr.ixtedor.coffre;

import android.os.Build;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyPermanentlyInvalidatedException;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.KeyStore;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

/**
 * Stockage avec Android Keystore et déverrouillage biométrique/PIN.
 */
final class SecureStore {
    /**
     * Alias of the single Keystore key; a different alias would create a new key, and blobs made
     * under the old one could not be decrypted.
     */
    private static final String ALIAS = "ixtedor_coffre_auth_v1";
    static final int AUTH_WINDOW = 15;

    private SecureStore() {
    }

    private static SecretKey key() throws Exception {
        KeyStore store = KeyStore.getInstance("AndroidKeyStore");
        // The Android Keystore must be loaded before it can be queried; it takes no stream or
        // password, hence null.
        store.load(null);
        if (store.containsAlias(ALIAS)) {
            return ((KeyStore.SecretKeyEntry) store.getEntry(ALIAS, null)).getSecretKey();
        }
        // AES-256 for GCM without padding, bound to user authentication. Enrolling a new biometric
        // permanently invalidates the key, which surfaces as KeyPermanentlyInvalidatedException in
        // encrypt() or decrypt().
        KeyGenParameterSpec.Builder spec = new KeyGenParameterSpec.Builder(
            ALIAS,
            KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .setKeySize(256)
            .setUserAuthenticationRequired(true)
            .setInvalidatedByBiometricEnrollment(true);
        // La clé reste utilisable AUTH_WINDOW secondes après une authentification.
        if (Build.VERSION.SDK_INT >= 30) {
            spec.setUserAuthenticationParameters(AUTH_WINDOW,
                KeyProperties.AUTH_BIOMETRIC_STRONG
                | KeyProperties.AUTH_DEVICE_CREDENTIAL);
        } else {
            // Older APIs accept only the validity duration.
            spec.setUserAuthenticationValidityDurationSeconds(AUTH_WINDOW);
        }
        KeyGenerator generator = KeyGenerator.getInstance(
            KeyProperties.KEY_ALGORITHM_AES,
            "AndroidKeyStore");
        generator.init(spec.build());
        return generator.generateKey();
    }

    /** Supprime la clé. */
    static void reset() {
        try {
            KeyStore store = KeyStore.getInstance("AndroidKeyStore");
            store.load(null);
            store.deleteEntry(ALIAS);
        } catch (Exception ignored) {
            // rien à effacer
        }
    }

    /** Chiffrement direct (après une authentification récente). */
    static String encrypt(String value) throws Exception {
        try {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // No IV is passed: the Keystore generates a fresh one for each encryption, which
            // getIV() reads back so it can be stored in the blob.
            cipher.init(Cipher.ENCRYPT_MODE, key());
            // doFinal appends the GCM authentication tag to the ciphertext, so a tampered blob
            // fails in decrypt() instead of yielding altered text.
            byte[] ciphertext = cipher.doFinal(value.getBytes(StandardCharsets.UTF_8));
            // NO_WRAP keeps each part free of line breaks, and ':' is not in the Base64 alphabet,
            // so the first colon always separates the IV from the ciphertext.
            return Base64.encodeToString(cipher.getIV(), Base64.NO_WRAP)
                + ":" + Base64.encodeToString(ciphertext, Base64.NO_WRAP);
        } catch (KeyPermanentlyInvalidatedException e) {
            // Deleting the dead key lets the next key() call generate a new one. Other failures,
            // such as no authentication within AUTH_WINDOW, propagate unchanged.
            reset();
            throw new Invalidated();
        }
    }

    /** Déchiffrement direct : n'aboutit qu'après authentification récente. */
    static String decrypt(String blob) throws Exception {
        if (blob == null || !blob.contains(":")) {
            // A missing blob, or one without the separator, yields null instead of an exception.
            return null;
        }
        try {
            // Limit 2 splits only at the first colon.
            String[] parts = blob.split(":", 2);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE,
                key(),
                new GCMParameterSpec(128, Base64.decode(parts[0], Base64.NO_WRAP)));
            return new String(cipher.doFinal(Base64.decode(parts[1], Base64.NO_WRAP)),
                StandardCharsets.UTF_8);
        } catch (KeyPermanentlyInvalidatedException e) {
            reset();
            throw new Invalidated();
        }
    }

    /** La clé Android a été invalidée par un changement biométrique. */
    static final class Invalidated extends Exception {
        Invalidated() {
            super(S.t(R.string.s_cle_de_securite_invalidee));
        }
    }
}
