/*
 * Builds the directories and file paths used for video work: a deprecated shared Movies folder,
 * plus temp and compressed-video folders under the app's own external Movies directory. Each
 * directory getter creates its folder on first use and returns null if mkdirs fails, so callers
 * must check for null. The new-file helpers build paths inside the compressed folder without
 * creating the files.
 */
package com.velvivex.itofoolibrary.video;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

@SuppressWarnings("DefaultFileTemplate")
public class Config {

    public static final String TAG = "Video";

    public static final String EVENT_ATTACH_PHTOT_NAME = "photo";
    public static final String EVENT_ATTACH_VIDEO_NAME = "video";

    private static final String VIDEO_COMPRESSOR_APPLICATION_DIR_NAME = "Itofoo";
    private static final String VIDEO_COMPRESSOR_TEMP_DIR = "/Temp/";
    private static final String VIDEO_COMPRESSOR_COMPRESSED_VIDEOS_DIR = "CompressedVideos";

    /**
     * Uses the shared public Movies directory, not the app-specific one, and returns null when the
     * folder is missing and cannot be created.
     */
    @Deprecated
    public static final File getMediaStorageDir() {
        File mediaStorageDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES), VIDEO_COMPRESSOR_APPLICATION_DIR_NAME);
        if (!mediaStorageDir.exists()) {
            if (!mediaStorageDir.mkdirs()) {
                Log.d(TAG, "failed to create media storage directory");
                return null;
            }
        }

        return mediaStorageDir;
    }

    private static final File getPrimaryStorage(Context context) {
        File primaryStorage;
        // Context.getExternalFilesDir may return null when external storage is unavailable, and
        // this value becomes the parent for every folder built below.
        primaryStorage = context.getExternalFilesDir(Environment.DIRECTORY_MOVIES);

        return primaryStorage;
    }

    public static final File getTempStorageDir(Context context) {
        File outputDir = new File(getPrimaryStorage(context), VIDEO_COMPRESSOR_TEMP_DIR);
        if (!outputDir.exists()) {
            if (!outputDir.mkdirs()) {
                Log.d(TAG, "failed to create media storage directory");
                return null;
            }
        }
        return outputDir;
    }

    public static final File getCompressedStorageDir(Context context) {
        File outputDir = new File(getPrimaryStorage(context), VIDEO_COMPRESSOR_COMPRESSED_VIDEOS_DIR);
        if (!outputDir.exists()) {
            if (!outputDir.mkdirs()) {
                Log.d(TAG, "failed to create media compressed storage directory");
                return null;
            }
        }
        return outputDir;
    }

    /**
     * Converts the compressed directory to a string and appends the separator to form the parent
     * path; only the path is built here, and no file is created.
     */
    public static final File getNewCompressedFile(Context context) {
        File compressedDir = new File(getCompressedStorageDir(context) + File.separator,
                "VIDEO_" + new SimpleDateFormat("", Locale.US).format(new Date()) + "");

        return compressedDir;
    }

    /**
     * Produces THUMB_<prefix>.jpg in the compressed folder, so prefix "123" gives THUMB_123.jpg,
     * and reusing a prefix yields the same path.
     */
    public static final File getNewCompressedThumb(Context context, String prefix) {
        File compressedDir = new File(getCompressedStorageDir(context) + File.separator,
                "THUMB_"+ prefix + ".jpg");

        return compressedDir;
    }

}
