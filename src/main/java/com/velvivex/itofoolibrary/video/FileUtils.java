/*
 * Helpers for moving media between content URIs, temp files and viewer apps. saveTempFile copies a
 * URI's bytes into the temp folder from Config. playVideo and openFile build ACTION_VIEW intents
 * and show an alert dialog when no app can handle them. getMimeType guesses a type from a file
 * name, and deleteDir removes a directory tree recursively.
 */
package com.velvivex.itofoolibrary.video;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.velvivex.itofoo.fileprovider.FileProviderUtility;
import com.velvivex.itofoolibrary.R;
import com.velvivex.itofoolibrary.common.ZDialogFragment;
import com.velvivex.itofoolibrary.data.Mime;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.FileNameMap;
import java.net.URLConnection;

@SuppressWarnings("DefaultFileTemplate")
public class FileUtils {
    private static final String TAG = "FileUtils";

    /**
     * Overwrites any same-named file in the temp folder. I/O errors are logged, not thrown, so the
     * returned File may be partial or absent. The result is null if opening the URI failed before
     * the File was built.
     */
    public static File saveTempFile(String fileName, Context context, Uri uri) {
        InputStream in = null;
        OutputStream out = null;
        File outboundFile = null;
        try {
            in = context.getContentResolver().openInputStream(uri);
            outboundFile = new File(Config.getTempStorageDir(context), fileName);
            out = new FileOutputStream(outboundFile, false);

            // Copies in 1 KB chunks until read returns -1 at end of stream; each write uses only
            // the bytes actually read, so a final short chunk adds no stale data.
            byte[] buffer = new byte[1024];
            int read;
            while((read = in.read(buffer)) != -1){
                out.write(buffer, 0, read);
            }
            out.flush();
        } catch (IOException e) {
            Log.e(TAG, "", e);
        } finally {
            // Each stream is closed in its own try, so a failure closing the input still lets the
            // output be closed.
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    Log.e(TAG, "", e);
                }
            }
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    Log.e(TAG, "", e);
                }
            }
        }
        return outboundFile;
    }

    public static void playVideo(FragmentActivity activity, Uri uri) {
        if (activity == null)
            return;

        final Intent intent = new Intent(Intent.ACTION_VIEW);
        // Lets the receiving viewer read a content URI it would otherwise have no permission for.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        final String mimeType = Mime.MIME_VIDEO.getMimeType();
        intent.setDataAndType(uri, mimeType);

        try {
            activity.startActivity(intent);
        } catch (android.content.ActivityNotFoundException ex) {
            ex.printStackTrace();
            ZDialogFragment.ZAlertViewFragment.newInstance(R.string.open_failed_nullapp).show(activity.getSupportFragmentManager(), "open_failed_nullapp");
        }
    }

    public static void playVideo(FragmentActivity activity, File file) {
        // Turns the file into a URI through the file-provider helper, then reuses the URI
        // overload.
        final Uri uri = FileProviderUtility.fixUri(activity, file, null);
        playVideo(activity, uri);
    }

    public static String getMimeType(String url)
    {
        String type = null;
        FileNameMap fileNameMap = URLConnection.getFileNameMap();

        type = fileNameMap.getContentTypeFor(url);

        if(type == null)
            type = "*/*";

        return type;
    }

    public static void openFile(Fragment fragment, Uri uri) {
        if (fragment == null || uri == null)
            return;
        final Activity activity = fragment.getActivity();
        // Both the activity and the fragment manager can be null when the fragment is not
        // attached; the overload then returns without opening anything.
        final FragmentManager fragmentManager = fragment.getFragmentManager();
        openFile(activity, fragmentManager, uri);
    }
    public static void openFile(Activity activity, FragmentManager fragmentManager, Uri uri) {
        if (activity == null || fragmentManager == null || uri == null)
            return;

        final Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // Resolves the URI to a path so that the type can be guessed from its file extension.
        final String path = VideoCapture.getPath(activity, uri);
        final String mimeType = getMimeType(path);
        intent.setDataAndType(uri, mimeType);

        try {
            activity.startActivity(intent);
        } catch (android.content.ActivityNotFoundException ex) {
            ex.printStackTrace();
            ZDialogFragment.ZAlertViewFragment.newInstance(R.string.open_failed_nullapp).show(fragmentManager, "open_failed_nullapp");
        }
    }
    /**
     * Deletes depth-first, removing children before their parent. The first failure stops the walk
     * and returns false, leaving the remaining entries in place. A null dir counts as success, and
     * a plain file is simply deleted.
     */
    public static boolean deleteDir(File dir) {
        if (dir != null && dir.isDirectory()) {
            final String[] children = dir.list();
            // list returns null on an I/O error; then no children are visited, and the final
            // delete decides the result.
            if (children != null) {
                for (String child : children) {
                    final boolean success = deleteDir(new File(dir, child));
                    if (!success) {
                        return false;
                    }
                }
            }
        }

        // The directory is now empty so delete it
        return dir == null || dir.delete();
    }
}
