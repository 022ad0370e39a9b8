/*
 * Wraps a SharedPreferences file so that every value is stored as Base64 text of a random 16-byte
 * IV followed by AES-CBC ciphertext, under a key that is the SHA-256 digest of the package name.
 * Every typed put goes through the inner Editor's putString, which turns booleans and longs into
 * text before encrypting. The typed getters decrypt that text and parse it back, and return the
 * default only when the key is absent. getAll and getAllSize expose the raw stored entries, and
 * reEncryptObjects rewrites such entries through the encrypting editor.
 */
package com.solvivik.uwz.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Shared preferences whose values are stored AES encrypted, with a key derived from the app
 *
 */
public class ObfuscatedSharedPreferences {

    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
    private static final int IV_LENGTH = 16;

    private final SharedPreferences delegate;
    private final SecretKeySpec key;

    public ObfuscatedSharedPreferences(Context context, SharedPreferences delegate) {
        this.delegate = delegate;
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest(context.getPackageName().getBytes(StandardCharsets.UTF_8));
            // SHA-256 yields 32 bytes, so the key is AES-256. The same package name always gives
            // the same key, so values written in an earlier run can be read after a restart.
            key = new SecretKeySpec(digest, "AES");
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    public class Editor {
        /**
         * Each Editor opens its own delegate editor, and nothing reaches the file until commit.
         */
        private final SharedPreferences.Editor editor = delegate.edit();

        /**
         * For example, true is stored as the encrypted text "true" and read back by getBoolean
         * through Boolean.parseBoolean.
         */
        public Editor putBoolean(String key, boolean value) {
            return putString(key, String.valueOf(value));
        }

        public Editor putLong(String key, long value) {
            return putString(key, String.valueOf(value));
        }

        public Editor putString(String key, String value) {
            editor.putString(key, encrypt(value));
            return this;
        }

        public boolean commit() {
            return editor.commit();
        }
    }

    public Editor edit() {
        return new Editor();
    }

    public boolean getBoolean(String key, boolean defValue) {
        String value = getString(key, null);
        return value == null ? defValue : Boolean.parseBoolean(value);
    }

    public long getLong(String key, long defValue) {
        String value = getString(key, null);
        // Long.parseLong throws NumberFormatException if the decrypted text is not a number, for
        // example a value written with putString under this key.
        return value == null ? defValue : Long.parseLong(value);
    }

    public String getString(String key, String defValue) {
        String value = delegate.getString(key, null);
        // A stored value that is not this class's Base64 format, or that fails decryption, throws
        // instead of returning defValue.
        return value == null ? defValue : decrypt(value);
    }

    /**
     * the stored entries as they are in the file
     */
    public Map<String, ?> getAll() {
        return delegate.getAll();
    }

    public int getAllSize() {
        return delegate.getAll().size();
    }

    /**
     * writes entries that an older version stored unencrypted back through the encrypting editor
     */
    public void reEncryptObjects(Map<String, ?> entries) {
        // All entries go into one editor with one commit. An unsupported type such as Integer
        // throws before the commit, so none of the map is written in that case.
        Editor editor = edit();
        for (Map.Entry<String, ?> entry : entries.entrySet()) {
            Object value = entry.getValue();
            if (value instanceof Boolean) {
                editor.putBoolean(entry.getKey(), (Boolean) value);
            } else if (value instanceof Long) {
                editor.putLong(entry.getKey(), (Long) value);
            } else if (value instanceof String) {
                editor.putString(entry.getKey(), (String) value);
            } else {
                throw new IllegalArgumentException("Cannot re-encrypt " + entry.getKey());
            }
        }
        editor.commit();
    }

    public void clear() {
        // Removes every entry, encrypted or not, and commits synchronously.
        delegate.edit().clear().commit();
    }

    private String encrypt(String value) {
        try {
            // A fresh random IV on each call means the same value encrypts to different text each
            // time, so stored strings cannot be compared to test whether values are equal.
            byte[] iv = new byte[IV_LENGTH];
            new SecureRandom().nextBytes(iv);
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(iv));
            byte[] encrypted = cipher.doFinal(value.getBytes(StandardCharsets.UTF_8));
            // The layout is IV then ciphertext. For example, a 5-byte value pads to one 16-byte
            // block, which gives 32 bytes and 44 Base64 characters.
            byte[] stored = Arrays.copyOf(iv, IV_LENGTH + encrypted.length);
            System.arraycopy(encrypted, 0, stored, IV_LENGTH, encrypted.length);
            return Base64.encodeToString(stored, Base64.NO_WRAP);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private String decrypt(String value) {
        try {
            byte[] stored = Base64.decode(value, Base64.NO_WRAP);
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            // Takes the IV from the first 16 bytes and decrypts the rest; a stored array shorter
            // than 16 bytes makes this throw.
            cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(stored, 0, IV_LENGTH));
            return new String(cipher.doFinal(stored, IV_LENGTH, stored.length - IV_LENGTH), StandardCharsets.UTF_8);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
