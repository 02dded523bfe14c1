/*
 * Wraps one private SharedPreferences file so that values are encrypted on the way in and
 * decrypted on the way out, while toKey maps each caller key to its stored name for every read,
 * write and removal. The AES key is derived once in the constructor and shared by all calls.
 * Cipher and digest failures surface as IllegalStateException.
 */
package com.veldavik.mobile.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * SharedPreferences whose values are stored AES-encrypted (CBC, random IV in front of the
 * cipher text, Base64). The AES key is the SHA-256 of the secure key given. With encryptKeys,
 * each key is stored as its SHA-256 hash (Base64), so stored names do not show either.
 */
public class SecurePreferences {

    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
    private static final int IV_LENGTH = 16;

    private final SharedPreferences preferences;
    private final SecretKeySpec secretKey;
    private final boolean encryptKeys;

    public SecurePreferences(Context context, String preferenceName, String secureKey, boolean encryptKeys) {
        this.preferences = context.getSharedPreferences(preferenceName, Context.MODE_PRIVATE);
        // The 32-byte SHA-256 digest gives an AES-256 key whatever the length of secureKey.
        this.secretKey = new SecretKeySpec(sha256(secureKey), "AES");
        this.encryptKeys = encryptKeys;
    }

    public void put(String key, String value) {
        // Storing null removes the entry, so a later getString returns the caller's default.
        if (value == null) {
            removeValue(key);
        } else {
            preferences.edit().putString(toKey(key), encrypt(value)).apply();
        }
    }

    public String getString(String key, String defaultValue) {
        String stored = preferences.getString(toKey(key), null);
        // A missing entry returns defaultValue as is; only stored text goes through decrypt.
        return stored == null ? defaultValue : decrypt(stored);
    }

    public void removeValue(String key) {
        preferences.edit().remove(toKey(key)).apply();
    }

    public void clear() {
        preferences.edit().clear().apply();
    }

    private String toKey(String key) {
        // The hash is deterministic, so the same key always maps to the same stored name; 32
        // digest bytes give 44 Base64 characters.
        return encryptKeys ? Base64.encodeToString(sha256(key), Base64.NO_WRAP) : key;
    }

    private String encrypt(String value) {
        try {
            byte[] iv = new byte[IV_LENGTH];
            // A fresh IV on each write means the same value stored twice gives different text.
            new SecureRandom().nextBytes(iv);
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, secretKey, new IvParameterSpec(iv));
            byte[] encrypted = cipher.doFinal(value.getBytes(StandardCharsets.UTF_8));

            // Layout is 16 IV bytes then the cipher text; a 5-byte value pads to one 16-byte
            // block, so 32 bytes, or 44 Base64 characters.
            byte[] stored = new byte[IV_LENGTH + encrypted.length];
            System.arraycopy(iv, 0, stored, 0, IV_LENGTH);
            System.arraycopy(encrypted, 0, stored, IV_LENGTH, encrypted.length);
            return Base64.encodeToString(stored, Base64.NO_WRAP);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Throws when the stored text was not written under this key.
     */
    private String decrypt(String stored) {
        try {
            byte[] bytes = Base64.decode(stored, Base64.NO_WRAP);
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            // The first IV_LENGTH bytes are the IV that encrypt put in front; the rest is cipher
            // text.
            cipher.init(Cipher.DECRYPT_MODE, secretKey, new IvParameterSpec(Arrays.copyOfRange(bytes, 0, IV_LENGTH)));
            byte[] decrypted = cipher.doFinal(bytes, IV_LENGTH, bytes.length - IV_LENGTH);
            return new String(decrypted, StandardCharsets.UTF_8);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] sha256(String text) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
