/*
 * Hashes byte arrays with MessageDigest, selected by algorithm name, and renders bytes as
 * lowercase hex. digest returns null instead of throwing when the algorithm is unavailable.
 */
package com.velvivex.itofoolibrary.network.security;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class ByteUtils {
    public static byte[] md5(byte[] input)
    {
        return digest(input, "MD5");
    }

    public static byte[] sha1(byte[] input)
    {
        return digest(input, "SHA-1");
    }

    public static byte[] sha256(byte[] input)
    {
        return digest(input, "SHA-256");
    }

    public static byte[] digest(byte[] input, String algorithm)
    {
        try {
            MessageDigest md = MessageDigest.getInstance(algorithm);
            md.update(input);
            return md.digest();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }

        return null;
    }

    public static String byte2Hex(byte[] byteHash)
    {
        StringBuilder builder = new StringBuilder();

        for(byte b : byteHash){
            // Masking with 0xFF maps the signed byte to 0..255, and the zero pad keeps two digits
            // per byte: byte -1 gives "ff" and 10 gives "0a".
            String hex = Integer.toHexString(b & 0xFF);
            if(hex.length() == 1)
                builder.append("0");
            builder.append(hex);
        }
        return builder.toString();
    }

}
