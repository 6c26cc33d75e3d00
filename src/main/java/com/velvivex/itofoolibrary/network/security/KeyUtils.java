/*
 * Manages one RSA key pair in the Android Keystore under a fixed alias and uses it to encrypt,
 * decrypt, sign and verify bytes. initializeKey must create the pair before the other operations,
 * and hasKey reports whether it exists. Each operation reloads the keystore and fetches the key or
 * certificate by alias. Encryption and verification use the certificate's public key, while
 * decryption and signing use the private key. Failures print a stack trace and return null or
 * false rather than throwing.
 */
package com.velvivex.itofoolibrary.network.security;

import android.content.Context;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.util.Calendar;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

public class KeyUtils {

    private static final String ANDROID_KEY_STORE = "AndroidKeyStore";
    private static final String KEY_STORE_ALIAS_NAME = "KeyUtils";
    /**
     * For RSA, ECB only names the mode, since one block is processed. With PKCS#1 v1.5 padding and
     * a 2048-bit key, input is at most 245 bytes and output is 256.
     */
    private static final String ALGO_TYPE = "RSA/ECB/PKCS1Padding";
    /**
     * Signing hashes with MD5 and uses PKCS#1 padding. initializeKey must therefore keep
     * DIGEST_MD5 and SIGNATURE_PADDING_RSA_PKCS1 in the key's authorizations, or signing fails.
     */
    private static final String ALGO_SIGN = "MD5withRSA";

    public static boolean hasKey(){
        try{
            KeyStore keyStore  = KeyStore.getInstance(ANDROID_KEY_STORE);
            // The Android Keystore must be loaded before it is queried; it takes no stream, hence
            // null.
            keyStore.load(null);
            return keyStore.containsAlias(KEY_STORE_ALIAS_NAME);
        }  catch (KeyStoreException e) {
            e.printStackTrace();
        } catch (CertificateException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Any keystore error is reported as false, the same as a missing alias.
        return  false;
    }

    public static void initializeKey(Context context)
    {
        try {
            KeyPairGenerator keyPairGenerator = KeyPairGenerator.getInstance("RSA", ANDROID_KEY_STORE);
            final Calendar start = Calendar.getInstance();
            final Calendar end = Calendar.getInstance();
            // The certificate the keystore issues for the pair is valid from generation time to
            // 999 years ahead.
            end.add(Calendar.YEAR, 999);

            // All four purposes are granted because the same pair serves encrypt, decrypt, sign
            // and verify below.
            keyPairGenerator.initialize(
                    new KeyGenParameterSpec.Builder(
                            KEY_STORE_ALIAS_NAME,
                            KeyProperties.PURPOSE_DECRYPT | KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_SIGN | KeyProperties.PURPOSE_VERIFY)
                            .setDigests(KeyProperties.DIGEST_NONE, KeyProperties.DIGEST_MD5,
                                    KeyProperties.DIGEST_SHA1, KeyProperties.DIGEST_SHA224,
                                    KeyProperties.DIGEST_SHA256, KeyProperties.DIGEST_SHA384,
                                    KeyProperties.DIGEST_SHA512)
                            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_RSA_PKCS1)
                            .setSignaturePaddings(KeyProperties.SIGNATURE_PADDING_RSA_PKCS1)
                            .setCertificateNotBefore(start.getTime())
                            .setCertificateNotAfter(end.getTime())
                            .build());
            // The pair is stored under the alias as a side effect. The returned KeyPair is not
            // kept because every operation fetches it from the keystore again.
            keyPairGenerator.generateKeyPair();

        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (NoSuchProviderException e) {
            e.printStackTrace();
        } catch (InvalidAlgorithmParameterException e) {
            e.printStackTrace();
        }
    }

    public static byte[] encrypt(byte[] input){

        try {
            KeyStore keyStore  = KeyStore.getInstance(ANDROID_KEY_STORE);
            keyStore.load(null);

            // Requires initializeKey to have created the alias, since the returned certificate is
            // used directly for its public key.
            Certificate cert = keyStore.getCertificate(KEY_STORE_ALIAS_NAME);

            Cipher cipher = Cipher.getInstance(ALGO_TYPE);
            cipher.init(Cipher.ENCRYPT_MODE, cert.getPublicKey());
            return cipher.doFinal(input );

        } catch (IOException | KeyStoreException | CertificateException |
                 NoSuchAlgorithmException | NoSuchPaddingException | InvalidKeyException |
                 BadPaddingException | IllegalBlockSizeException e) {
            e.printStackTrace();
        }

        return null;
    }

    public static byte[] decrypt(byte[] input){
        try {
            KeyStore keyStore  = KeyStore.getInstance(ANDROID_KEY_STORE);
            keyStore.load(null);

            // The Android Keystore uses no key password, hence null. Decryption relies on the
            // PKCS#1 encryption padding granted at generation.
            Key key = keyStore.getKey(KEY_STORE_ALIAS_NAME, null);

            Cipher cipher = Cipher.getInstance(ALGO_TYPE);
            cipher.init(Cipher.DECRYPT_MODE, key);
            // Ciphertext not made with this pair's public key normally fails the padding check
            // here and ends as null.
            return cipher.doFinal(input);

        } catch (IOException | KeyStoreException | CertificateException |
                 NoSuchAlgorithmException | UnrecoverableKeyException
                | NoSuchPaddingException | InvalidKeyException | BadPaddingException
                | IllegalBlockSizeException e) {
            e.printStackTrace();
        }

        return null;

    }

    public static byte[] sign(byte[] input){
        try {
            KeyStore keyStore  = KeyStore.getInstance(ANDROID_KEY_STORE);
            keyStore.load(null);

            // The cast holds because the alias names a key pair, whose getKey result is the
            // private key.
            PrivateKey privateKey = (PrivateKey) keyStore.getKey(KEY_STORE_ALIAS_NAME, null);
            Signature signer = Signature.getInstance(ALGO_SIGN);

            // Initialize the signature with the private key
            signer.initSign(privateKey);

            signer.update(input);

            return signer.sign();

        } catch (IOException | KeyStoreException | CertificateException |
                 NoSuchAlgorithmException | InvalidKeyException | SignatureException
                | UnrecoverableKeyException e) {
            e.printStackTrace();
        }

        return null;

    }

    public static boolean verify(byte[] input, byte[] sign){
        try {
            KeyStore keyStore  = KeyStore.getInstance(ANDROID_KEY_STORE);
            keyStore.load(null);

            Certificate cert = keyStore.getCertificate(KEY_STORE_ALIAS_NAME);
            // Verification reads the public key from the certificate, so it pairs with the private
            // key that sign uses under the same alias.
            Signature signer = Signature.getInstance(ALGO_SIGN);

            // Initialize the signature with the public key
            signer.initVerify(cert);

            signer.update(input);

            // A mismatched signature gives false. A SignatureException from malformed input is
            // caught and also yields false, so callers cannot tell the two apart.
            return signer.verify(sign);

        } catch (IOException | KeyStoreException | CertificateException |
                 NoSuchAlgorithmException | InvalidKeyException |
                 SignatureException e) {
            e.printStackTrace();
        }

        return false;

    }
}
