/*
 * Computes an MD5 hash incrementally: write feeds bytes, and calculateHash returns 32 lowercase
 * hex digits. If MD5 is unavailable, writes are ignored and the hash is an empty string.
 */
package com.velvivex.itofoolibrary.cordova;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MD5 {

    private MessageDigest digest;
    
    public MD5() {
        try {
            digest = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
    }

    public void write(byte[] buffer, int size) {
        if (digest == null) {
            return;
        }
        digest.update(buffer, 0, size);
    }

    public String calculateHash() {
        String hash = "";
        if (digest == null) {
            return hash;
        }
        // digest() also resets the digest, so a second call covers only bytes written after the
        // first call.
        hash = new BigInteger(1, digest.digest()).toString(16);
        // toString(16) drops leading zeros, so a digest starting with 0x0a gives 31 digits;
        // padding restores the leading '0'.
        return String.format("%32s", hash).replace(' ', '0');
    }
}
