/*
 * Reads a Uri's content through the application's ContentResolver and hands it to a callback in
 * chunks of up to 32 KiB, numbered from zero. When the stream ends, the callback gets the total
 * byte count. postFile returns true only after onFileEnd has run. It returns false when opening or
 * reading throws, and chunks sent before that point are not withdrawn.
 */
package com.velvivex.itofoolibrary.cordova;

import android.net.Uri;

import com.velvivex.itofoolibrary.BaseApplication;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

public class FileBridge {

    /**
     * 32 * 1024 = 32768 bytes, the most any single chunk can hold.
     */
    static final int FILE_CHUNK_SIZE = 32 * 1024;
    
    public interface IFileBridgeCallback {
        void onFileChunk(byte[] data, long chunkIndex);
        void onFileEnd(long fileSize);
    }

    public static boolean postFile(Uri uri, IFileBridgeCallback callback) {
        InputStream inputStream = null;
        try {
            inputStream = BaseApplication.sharedApplication().getContentResolver().openInputStream(uri);
            byte[] chunkBuf = new byte[FILE_CHUNK_SIZE];
            int chunkSize;
            long chunkIndex = 0;
            long chunkOffset = 0;
            // Example: reads of 32768, 32768 and 4464 bytes give chunks 0 and 1 as the shared
            // buffer, chunk 2 as a 4464-byte copy, and then onFileEnd(70000).
            while ((chunkSize = inputStream.read(chunkBuf)) != -1) {
                // A full chunk passes the same buffer each time and a short read passes a copy
                // trimmed to the read count; the callback
                // must copy what it keeps before returning.
                callback.onFileChunk(chunkSize == chunkBuf.length ? chunkBuf : Arrays.copyOf(chunkBuf, chunkSize), chunkIndex);
                chunkIndex++;
                chunkOffset += chunkSize;
            }
            callback.onFileEnd(chunkOffset);
            return true;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return false;
    }
}
