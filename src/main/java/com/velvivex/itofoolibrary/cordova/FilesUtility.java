package com.velvivex.itofoolibrary.cordova;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * File helpers for the exported web apps: recursive delete and unzip into a folder.
 */
public class FilesUtility {

    /**
     * Deletes the file, or the folder with everything in it; a missing path does nothing.
     */
    public static void delete(String path) {
        deleteFile(new File(path));
    }

    private static void deleteFile(File file) {
        if (file.isDirectory()) {
            File[] children = file.listFiles();
            if (children != null) {
                for (File child : children) {
                    deleteFile(child);
                }
            }
        }
        // Children are deleted first because File.delete fails on a non-empty folder. The result
        // is ignored, so anything that cannot be removed stays without an error.
        file.delete();
    }

    /**
     * Extracts every entry of the zip file under folderPath, creating the folders it needs and
     * replacing files of the same name. An entry that would land outside folderPath fails it.
     */
    public static void unzipFileToFolder(File zipFile, String folderPath) throws IOException {
        File folder = new File(folderPath);
        // The trailing separator stops a prefix match on a sibling folder: with it, "/data/app"
        // does not accept "/data/app2/x".
        String folderCanonical = folder.getCanonicalPath() + File.separator;

        ZipInputStream zis = new ZipInputStream(new FileInputStream(zipFile));
        try {
            byte[] buffer = new byte[FileBridge.FILE_CHUNK_SIZE];
            ZipEntry entry;
            while ((entry = zis.getNextEntry()) != null) {
                File target = new File(folder, entry.getName());
                // The canonical path resolves "..", so an entry such as "../x" stops the whole
                // extraction. Files already written stay in place.
                if (!target.getCanonicalPath().startsWith(folderCanonical)) {
                    throw new IOException("zip entry outside the target folder: " + entry.getName());
                }
                if (entry.isDirectory()) {
                    target.mkdirs();
                    continue;
                }
                // A zip need not list an entry's folders before the entry itself.
                target.getParentFile().mkdirs();
                OutputStream out = new BufferedOutputStream(new FileOutputStream(target));
                try {
                    int count;
                    // read returns -1 at the end of the current entry, not at the end of the
                    // archive.
                    while ((count = zis.read(buffer)) != -1) {
                        out.write(buffer, 0, count);
                    }
                } finally {
                    out.close();
                }
                zis.closeEntry();
            }
        } finally {
            zis.close();
        }
    }
}
