package com.velvivex.itofoolibrary.network.security;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.velvivex.itofoolibrary.BaseApplication;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES with one secret key per installation: made at first use and kept in the preferences,
 * wrapped with the keystore RSA key of KeyUtils (kept unwrapped only where the keystore is not
 * available). The same input always gives the same output, so it can derive a stable password,
 * e.g. the database key of a user.
 */
public class AESEncrypt {

    private static final String PREFS_FILE = "aes_encrypt";
    private static final String PREFS_KEY_WRAPPED = "secret_key_wrapped";
    private static final String PREFS_KEY_PLAIN = "secret_key";
    private static final String ALGO_TYPE = "AES/ECB/PKCS5Padding";

    /**
     * Loaded or made once per process under the lock of getSecretKey, then reused.
     */
    private static SecretKey sSecretKey;

    /**
     * The input encrypted with the secret key, as Base64 without line breaks; null on failure.
     */
    public static String getSecretKeyEncryptBase64String(String input) {
        // input must not be null; its UTF-8 bytes are encrypted.
        try {
            Cipher cipher = Cipher.getInstance(ALGO_TYPE);
            cipher.init(Cipher.ENCRYPT_MODE, getSecretKey());
            byte[] output = cipher.doFinal(input.getBytes(StandardCharsets.UTF_8));
            // NO_WRAP keeps the result on one line, so equal inputs give equal strings.
            return Base64.encodeToString(output, Base64.NO_WRAP);
        } catch (GeneralSecurityException e) {
            e.printStackTrace();
        }
        return null;
    }

    private static synchronized SecretKey getSecretKey() throws GeneralSecurityException {
        if (sSecretKey != null) {
            return sSecretKey;
        }

        SharedPreferences prefs = BaseApplication.sharedApplication()
                .getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
        byte[] keyBytes = null;
        String wrapped = prefs.getString(PREFS_KEY_WRAPPED, null);
        String plain = prefs.getString(PREFS_KEY_PLAIN, null);
        // The wrapped key wins when both entries exist.
        if (wrapped != null) {
            // If this yields null, a new key is made below and stored over the old one; values
            // derived with the old key then no longer match.
            keyBytes = KeyUtils.decrypt(Base64.decode(wrapped, Base64.NO_WRAP));
        } else if (plain != null) {
            keyBytes = Base64.decode(plain, Base64.NO_WRAP);
        }

        if (keyBytes == null) {
            KeyGenerator generator = KeyGenerator.getInstance("AES");
            // A 256-bit key, that is 32 bytes.
            generator.init(256);
            keyBytes = generator.generateKey().getEncoded();

            byte[] wrappedBytes = KeyUtils.encrypt(keyBytes);
            SharedPreferences.Editor editor = prefs.edit();
            // Null from KeyUtils.encrypt is the case without a keystore. Each branch removes the
            // other entry, so only one form stays stored.
            if (wrappedBytes != null) {
                editor.putString(PREFS_KEY_WRAPPED, Base64.encodeToString(wrappedBytes, Base64.NO_WRAP));
                editor.remove(PREFS_KEY_PLAIN);
            } else {
                editor.putString(PREFS_KEY_PLAIN, Base64.encodeToString(keyBytes, Base64.NO_WRAP));
                editor.remove(PREFS_KEY_WRAPPED);
            }
            // commit writes synchronously, so the key is on disk before anything is derived with
            // it.
            editor.commit();
        }

        sSecretKey = new SecretKeySpec(keyBytes, "AES");
        return sSecretKey;
    }
}
