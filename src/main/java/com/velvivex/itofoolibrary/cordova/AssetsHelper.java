package com.velvivex.itofoolibrary.cordova;

import android.content.Context;
import android.content.res.AssetManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Copies a folder of the app's assets, with all its subfolders, to a folder on the file system.
 */
public class AssetsHelper {

    /**
     * Copies assetPath (a file or a folder of the assets) to destPath, replacing files of the
     * same name.
     */
    public static void execute(Context context, String assetPath, String destPath) throws IOException {
        copy(context.getAssets(), assetPath, new File(destPath));
    }

    private static void copy(AssetManager assets, String assetPath, File dest) throws IOException {
        // An empty asset folder also lists nothing and therefore takes the file branch below.
        String[] children = assets.list(assetPath);
        if (children != null && children.length > 0) {
            // list() gives the entries of a folder and nothing for a file.
            dest.mkdirs();
            for (String child : children) {
                // Asset paths always use "/" whatever the platform separator is.
                copy(assets, assetPath + "/" + child, new File(dest, child));
            }
            return;
        }

        // Needed when a single file is copied to a path whose folders do not exist yet.
        dest.getParentFile().mkdirs();
        InputStream in = assets.open(assetPath);
        try {
            // FileOutputStream truncates an existing file, which is how same-named files are
            // replaced. It is opened inside the outer try so the asset stream is closed even if
            // creating the output fails.
            OutputStream out = new FileOutputStream(dest);
            try {
                byte[] buffer = new byte[FileBridge.FILE_CHUNK_SIZE];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
    }
}
