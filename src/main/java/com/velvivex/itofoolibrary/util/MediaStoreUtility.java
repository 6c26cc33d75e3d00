/*
 * Copies content from a source URI into the device's shared media collections, maps
 * document-provider and other provider URIs to MediaStore content URIs, builds video thumbnail
 * files and picks file names that do not clash. saveMedia2PublicDir picks the collection and MIME
 * type from the directory name. On Android Q and later it relies on RELATIVE_PATH and the
 * IS_PENDING flag. On earlier versions it writes an absolute DATA path, made unique by getReName.
 * converUri and its branches fall back on getUriByPath, which looks up a row's _ID by its DATA
 * path. Every method is static and reaches the resolver through BaseApplication's shared
 * application context.
 */
package com.velvivex.itofoolibrary.util;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Size;

import com.velvivex.itofoo.eventparse.Media;
import com.velvivex.itofoolibrary.BaseApplication;
import com.velvivex.itofoolibrary.data.Mime;
import com.velvivex.itofoolibrary.photocropper.CropHelper;
import com.velvivex.itofoolibrary.video.Config;
import com.velvivex.itofoolibrary.video.FileUtils;
import com.velvivex.itofoolibrary.video.VideoCapture;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.regex.Pattern;

public class MediaStoreUtility {
    /**
     * Delegates with the fixed sub-folder name "Itofoo" under dirName.
     */
    public static Uri saveMedia2PublicDir(Context context, Uri inputURI, String fileName, String dirName) {
        return saveMedia2PublicDir(context, inputURI, fileName, dirName, "Itofoo");
    }

    /**
     * Returns the inserted MediaStore URI, or null if the insert or the copy fails. dirName
     * selects the collection: Pictures, Movies or Documents. Any other value keeps the images
     * collection and sets no MIME type. When the MIME lookup on the name returns null, Pictures
     * and Movies append a default extension; for example "clip" in Movies becomes "clip.mp4" with
     * video/mp4. Documents appends nothing.
     */
    public static Uri saveMedia2PublicDir(Context context, Uri inputURI, String fileName, String dirName, String folderName) {
        ContentValues values = new ContentValues();

        Mime mime = Media.getMimeTypeByFile(fileName);
        Uri contentURI = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        if (dirName.equals(Environment.DIRECTORY_PICTURES)) {
            contentURI = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
            if (mime != null) {
                values.put(MediaStore.MediaColumns.MIME_TYPE, mime.getMimeType());
            } else {
                fileName += ".jpg";
                values.put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg");
            }
        } else if (dirName.equals(Environment.DIRECTORY_MOVIES)) {
            contentURI = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
            if (mime != null) {
                values.put(MediaStore.MediaColumns.MIME_TYPE, mime.getMimeType());
            } else {
                fileName += ".mp4";
                values.put(MediaStore.MediaColumns.MIME_TYPE, "video/mp4");
            }
        } else if (dirName.equals(Environment.DIRECTORY_DOCUMENTS)) {
            contentURI = MediaStore.Files.getContentUri("external");
            if (mime != null) {
                values.put(MediaStore.MediaColumns.MIME_TYPE, mime.getMimeType());
            }
        }

        values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);

        // From Q on, the provider places the file under dirName/folderName itself. Before Q the
        // code builds the absolute path, so it must create the folder and avoid clashing names
        // itself.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, dirName + File.separator + folderName);
        } else {
            File baseDir = Environment.getExternalStoragePublicDirectory(dirName);
            File appDir = new File(baseDir, folderName);
            // make sure app directory exists
            if (!appDir.exists()) {
                appDir.mkdirs();
            }
            // If "a.jpg" already exists in the folder, DATA gets "a(1).jpg", so the row does not
            // point at an existing file.
            String reName = getReName(appDir, fileName);
            values.put(MediaStore.MediaColumns.DATA, appDir.getPath() + File.separator + reName);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // IS_PENDING=1 keeps the item hidden from other apps until its bytes are written and
            // the flag is cleared below.
            values.put(MediaStore.MediaColumns.IS_PENDING, 1);
        }

        ContentResolver resolver = context.getContentResolver();
        Uri uri = resolver.insert(contentURI, values);

        // insert yields null when the provider rejects the values.
        if (uri == null)
            return null;

        InputStream input = null;
        OutputStream output = null;
        ParcelFileDescriptor pfd = null;
        try {
            // The destination is opened for writing before the source is opened. Bytes are then
            // copied in 4 KB chunks until read returns -1.
            pfd = resolver.openFileDescriptor(uri, "w");
            output = new FileOutputStream(pfd.getFileDescriptor());
            input = resolver.openInputStream(inputURI);
            byte[] buffer = new byte[4096];
            int read;
            while ((read = input.read(buffer)) != -1)
                output.write(buffer, 0, read);
            output.flush();
        } catch (FileNotFoundException e) {
            return null;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            if (pfd != null) {
                try {
                    pfd.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            if (output != null) {
                try {
                    output.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            if (input != null) {
                try {
                    input.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        // Setting IS_PENDING back to 0 publishes the finished item.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            values.clear();
            values.put(MediaStore.MediaColumns.IS_PENDING, 0);
            resolver.update(uri, values, null, null);
        }

        // The broadcast happens only when the new URI resolves to a file path.
        String path = VideoCapture.getPath(BaseApplication.sharedApplication(), uri);
        if (path != null)
            CropHelper.broadcastMediaFile(context, Uri.fromFile(new File(path)));
        return uri;
    }

    /**
     * True only when the URI opens for reading with a non-null descriptor, which is closed at
     * once. Any exception yields false.
     */
    public static boolean isFileExists(Uri uri) {
        ContentResolver resolver = BaseApplication.sharedApplication().getContentResolver();
        try {
            AssetFileDescriptor afd = resolver.openAssetFileDescriptor(uri, "r");
            if (afd != null) {
                try {
                    afd.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                return true;
            } else {
                return false;
            }
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Maps document URIs, and some content URIs, to MediaStore content URIs. Whenever no mapping
     * is found, the input URI is returned unchanged.
     */
    public static Uri converUri(Uri uri) {
        if (DocumentsContract.isDocumentUri(BaseApplication.sharedApplication(), uri)) {
            // ExternalStorageProvider or MediaProvider or DownloadsProvider
            if (VideoCapture.isExternalStorageDocument(uri)) {
                final String docId = DocumentsContract.getDocumentId(uri);
                // Ids take the form "type:rest". For example "primary:DCIM/a.jpg" becomes the
                // external storage directory plus "/DCIM/a.jpg", which is then looked up by its
                // DATA path.
                final String[] split = docId.split(":");
                final String type = split[0];

                if ("primary".equalsIgnoreCase(type) || "home".equalsIgnoreCase(type)) {
                    String path = null;
                    if ("primary".equalsIgnoreCase(type))
                        path = Environment.getExternalStorageDirectory() + "/" + split[1];
                    else if ("home".equalsIgnoreCase(type))
                        path = Environment.getExternalStorageDirectory() + File.separator + Environment.DIRECTORY_DOCUMENTS + File.separator + split[1];
                    Uri contentUri = getUriByPath(path);
                    if (contentUri != null)
                        return contentUri;
                }
            } else if (VideoCapture.isDownloadsDocument(uri)) {
                String id = DocumentsContract.getDocumentId(uri);
                try {
                    String downloadDir = "content://downloads/public_downloads";
                    // A download id may be a plain number or "prefix:value"; only the part after
                    // the first colon is kept.
                    if (id.contains(":"))
                        id = id.split(":")[1];
                    Uri[] contentUris = {Uri.parse(downloadDir), MediaStore.Images.Media.EXTERNAL_CONTENT_URI, MediaStore.Video.Media.EXTERNAL_CONTENT_URI, MediaStore.Files.getContentUri("external")};

                    // Each candidate collection is tried in order, and the first whose row has a
                    // non-empty data column wins.
                    for (int x = 0; x < contentUris.length; x++) {
                        Uri contentUri = ContentUris.withAppendedId(contentUris[x], Long.valueOf(id));
                        String path = VideoCapture.getDataColumn(BaseApplication.sharedApplication(), contentUri, null, null);
                        if (!TextUtils.isEmpty(path))
                            return contentUri;
                    }
                } catch (NumberFormatException nfe) {
                    // A non-numeric id makes Long.valueOf throw; the id is then treated as a file
                    // path.
                    nfe.printStackTrace();
                    Uri contentUri = getUriByPath(id);
                    if (contentUri != null)
                        return contentUri;
                }
            } else if (VideoCapture.isMediaDocument(uri)) {
                try {
                    String docId = DocumentsContract.getDocumentId(uri);
                    // For example "video:42" maps to the video collection with id 42. Any type
                    // other than image or video maps to the files collection.
                    final String[] split = docId.split(":");
                    final String type = split[0];
                    final long id = Long.valueOf(split[1]);

                    Uri contentUri = null;
                    if ("image".equals(type)) {
                        contentUri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id);
                    } else if ("video".equals(type)) {
                        contentUri = ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, id);
                    } else {
                        contentUri = ContentUris.withAppendedId(MediaStore.Files.getContentUri("external"), id);
                    }
                    String path = VideoCapture.getDataColumn(BaseApplication.sharedApplication(), contentUri, null, null);
                    // The URI is returned only when the row has a data path; otherwise the input
                    // is returned at the end.
                    if (!TextUtils.isEmpty(path))
                        return contentUri;
                } catch (NumberFormatException nfe) {
                    nfe.printStackTrace();
                }
            }
        } else if ("content".equalsIgnoreCase(uri.getScheme())) {
            if ("com.google.android.apps.photos.content".equals(uri.getAuthority())) { // Google Photos
                // The last path segment is treated as a file path.
                Uri contentUri = getUriByPath(uri.getLastPathSegment());
                if (contentUri != null)
                    return contentUri;
            } else if ("com.google.android.apps.photos.contentprovider".equals(uri.getAuthority())) { // Google Photos
                List<String> paths = uri.getPathSegments();
                for (String path : paths) {
                    if (path.startsWith("content://"))
                        return Uri.parse(path);
                }
            } else if (uri.toString().startsWith("content://media/picker/0/com.android.providers.media.photopicker/media/")) { // Photo Picker API
                // Photo picker URIs end with the media id, which is looked up by _id in the files
                // collection. The id-based URI replaces the input only when that row has a data
                // path.
                String id = uri.getLastPathSegment();
                if (id != null) {
                    String selection = "_id=?";
                    String[] selectionArgs = new String[]{id};
                    Uri contentUri = MediaStore.Files.getContentUri("external");
                    String path = VideoCapture.getDataColumn(BaseApplication.sharedApplication(), contentUri, selection, selectionArgs);
                    if (!TextUtils.isEmpty(path))
                        uri = ContentUris.withAppendedId(contentUri, Long.valueOf(id));
                    return uri;
                }
            }
        }

        return uri;
    }

    /**
     * Uses the images collection when the path's MIME type contains "image", or the video
     * collection when it contains "video". Otherwise it uses the files collection, then looks the
     * path up there.
     */
    public static Uri getUriByPath(String path) {
        Uri contentUri = MediaStore.Files.getContentUri("external");
        String mimeType = FileUtils.getMimeType(path);
        if (!TextUtils.isEmpty(mimeType)) {
            if (mimeType.contains("image"))
                contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
            else if (mimeType.contains("video"))
                contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
        }

        return getUriByPath(contentUri, path);
    }

    /**
     * Queries the _ID of the row whose DATA equals path. Returns contentUri with that id appended,
     * or null when no row matches.
     */
    public static Uri getUriByPath(Uri contentUri, String path) {
        String selection = MediaStore.Images.Media.DATA + "=?";
        String[] selectionArgs = new String[]{path};
        String id = VideoCapture.getDataColumn(BaseApplication.sharedApplication(), contentUri, MediaStore.Images.Media._ID, selection, selectionArgs);
        if (!TextUtils.isEmpty(id))
            return ContentUris.withAppendedId(contentUri, Long.valueOf(id));
        return null;
    }

    /**
     * Returns a JPEG file holding the video's thumbnail, or null when no bitmap can be made or the
     * file cannot be written.
     */
    public static File getVideoThumbnail(Uri uri) {
        String path = VideoCapture.getPath(BaseApplication.sharedApplication(), uri);
        Bitmap bitmap = null;
        // From Q on, the resolver's 200x200 thumbnail is tried first. If it is unavailable, the
        // frame is decoded from the file path.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            try {
                bitmap = BaseApplication.sharedApplication().getContentResolver().loadThumbnail(uri, new Size(200, 200), null);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (bitmap == null) {
            try {
                bitmap = ThumbnailUtils.createVideoThumbnail(path, MediaStore.Images.Thumbnails.FULL_SCREEN_KIND);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (bitmap == null)
            return null;

        File thumbfile = null;
        FileOutputStream fos = null;
        try {
            // The thumbnail file is named from the video's file name, the text after the last "/".
            String videoName = path.substring(path.lastIndexOf("/") + 1);
            thumbfile = Config.getNewCompressedThumb(BaseApplication.sharedApplication(), videoName);
            fos = new FileOutputStream(thumbfile);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
        } catch (Exception e) {
            thumbfile = null;
        } finally {
            try {
                if (fos != null)
                    fos.close();

                // The bitmap is recycled after compression, so the written file is the only
                // result.
                if (bitmap != null)
                    bitmap.recycle();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return thumbfile;
    }

    /**
     * Returns fileName unchanged if dir has no file by that name. Otherwise it inserts or raises a
     * "(n)" suffix before the extension and checks again recursively. For example, if "a.jpg"
     * exists the result is "a(1).jpg", and if that exists too it is "a(2).jpg". A name with no dot
     * gets the suffix at the end.
     */
    public static String getReName(File dir, String fileName) {
        File file = new File(dir, fileName);
        if (file.exists()) {
            String preName = "";
            String endName = "";
            if (fileName.contains(".")) {
                preName = fileName.substring(0, fileName.lastIndexOf("."));
                endName = fileName.substring(fileName.lastIndexOf("."));
            } else {
                preName = fileName;
            }

            String reName = "";
            // The pattern matches only a base name ending in "(digits)" with at least one
            // character before it.
            boolean duplicate = Pattern.compile("^.+\\([0-9]+\\)$").matcher(preName).matches();
            if (duplicate) {
                String num = preName.substring(preName.lastIndexOf("(") + 1, preName.lastIndexOf(")"));
                int newNum = Integer.parseInt(num) + 1;
                reName = preName.substring(0, preName.lastIndexOf("(") + 1) + newNum + ")" + endName;
            } else {
                reName = preName + "(1)" + endName;
            }
            reName = getReName(dir, reName);
            return reName;
        } else {
            return fileName;
        }
    }
}
