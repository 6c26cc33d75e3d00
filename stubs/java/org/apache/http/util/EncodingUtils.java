/*
 * Stand-in for org.apache.http.util.EncodingUtils of the Apache HTTP legacy library (not in
 * android-all 15): only getString(byte[], String), used by TCUtility.
 */
package org.apache.http.util;

import java.io.UnsupportedEncodingException;

public final class EncodingUtils {

    private EncodingUtils() {
    }

    /**
     * The bytes decoded with the named charset, or with the platform default when that charset is
     * not supported (as the library does).
     */
    public static String getString(final byte[] data, final String charset) {
        if (data == null) {
            throw new IllegalArgumentException("Parameter may not be null");
        }
        if (charset == null || charset.length() == 0) {
            throw new IllegalArgumentException("charset may not be null or empty");
        }
        try {
            return new String(data, 0, data.length, charset);
        } catch (UnsupportedEncodingException e) {
            return new String(data, 0, data.length);
        }
    }
}
