/*
 * Turns an image referenced by a Uri into a downscaled, EXIF-rotated JPEG file in the app's
 * external cache. compressPicture prepares a timestamp-named file, obtains a bitmap from
 * compressMatrix, hands it to the native compress method and recycles it afterwards.
 * compressMatrix decodes the Uri through MediaStore, re-decodes it from an in-memory JPEG, then
 * scales it with computeImageScale and rotates it by the angle from defineExifOrientation. The
 * native library is loaded when the class initializes, before any of these methods can reach
 * compress.
 */
package org.zaltalix.turbojpeg;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

public class JpegCompressor {

    static {
        // Runs once at class initialization, so the native compress method is bound before any
        // static method here calls it.
        System.loadLibrary("jpeg-compress");
    }

    /**
     * Saves bitmap in JPEG format
     *
     * @return true if saved correctly
     */
    public static native boolean compress(Bitmap bitmap, int quality, byte[] dstPath, boolean optimize);

    /**
     * Scales the picture to fit the given dimensions and writes it as a JPEG file into the external cache
     */
    public static File compressPicture(Context context, Uri selectedImage, int maxWidth, int maxHeight, int compressRatio) throws IOException {
        File cacheDir = new File(context.getExternalCacheDir(), "jpeg_compress");
        if (!cacheDir.exists()) {
            cacheDir.mkdirs();
        }

        // Only the path is built here; the file itself is created by the native compress call.
        File compressedFile = new File(cacheDir, System.currentTimeMillis() + ".jpg");
        Bitmap bitmap;
        try {
            bitmap = compressMatrix(context, selectedImage, maxWidth, maxHeight);
        } catch (OutOfMemoryError | IOException e) {
            // Out-of-memory and I/O failures while decoding become a null return instead of being
            // propagated.
            e.printStackTrace();
            return null;
        }

        if (bitmap == null) {
            return null;
        }

        try {
            Log.d("JpegCompressor", "bitmap w = " + bitmap.getWidth() + ", h = " + bitmap.getHeight());
            // The path goes to native code as bytes in the platform default charset; compressRatio
            // is passed through unchanged as the quality.
            final boolean success = JpegCompressor.compress(bitmap, compressRatio, compressedFile.getPath().getBytes(), true);
            if (!success) {
                return null;
            }
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
            return null;
        } finally {
            // Runs on success, on failure and on out-of-memory, so the pixel memory is always
            // released; the caller receives only the File.
            bitmap.recycle();
        }

        return compressedFile;
    }

    public static Bitmap compressMatrix(Context context, Uri uri, int maxWidth, int maxHeight) throws IOException {
        Bitmap bitmap = MediaStore.Images.Media.getBitmap(context.getContentResolver(), uri);
        if (bitmap == null) {
            return null;
        }

        Bitmap bm = null;
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try {
            // The decoded bitmap is written as a quality-100 JPEG and decoded again into bm, which
            // is what later steps work on, while the first bitmap is recycled in the finally
            // block.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);
            byte[] bosArray = bos.toByteArray();
            bm = BitmapFactory.decodeByteArray(bosArray, 0, bosArray.length);
            int bitmapWidth = bm.getWidth();
            int bitmapHeight = bm.getHeight();

            int rotation = defineExifOrientation(context, uri);
            // Example: a 4000x3000 image with limits 2000x2000 gets scale 0.5 from
            // computeImageScale, giving 2000x1500 before rotation.
            if (bitmapWidth > maxWidth || bitmapHeight > maxHeight || rotation != 0) {
                Matrix matrix = new Matrix();
                float scaleRatio = computeImageScale(bitmapWidth, bitmapHeight, maxWidth, maxHeight);
                matrix.setScale(scaleRatio, scaleRatio);

                // The rotation is applied after scaling, and the limits were checked against the
                // unrotated size, so a 90 or 270 turn swaps the final width and height.
                matrix.postRotate(rotation);

                Bitmap scaled = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), matrix, true);
                bm.recycle();
                return scaled;
            }

        } catch (Throwable e) {
            // The intermediate bitmap is recycled before rethrowing; the source bitmap and the
            // stream are handled in finally.
            if (bm != null) {
                bm.recycle();
            }
            throw e;
        } finally {
            bitmap.recycle();
            bos.close();
        }

        // Reached when the image already fits and needs no rotation, in which case it is
        // returned unscaled and unrotated.
        return bm;
    }

    public static int defineExifOrientation(Context context, Uri uri) {
        int rotate = 0;
        InputStream inputStream = null;
        try {
            final ExifInterface exifInterface;
            // On Q and later, content Uris are read as a stream from the ContentResolver; every
            // other case resolves a filesystem path through PathUtils.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && uri.toString().toLowerCase(Locale.US).startsWith("content")) {
                inputStream = context.getContentResolver().openInputStream(uri);
                exifInterface = new ExifInterface(inputStream);
            } else {
                exifInterface = new ExifInterface(PathUtils.getPath(context, uri));
            }

            int orientation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);

            // Mirrored orientations are mapped to the rotation they contain and the mirroring is
            // not applied; NORMAL, FLIP_HORIZONTAL and any other value leave 0.
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                case ExifInterface.ORIENTATION_TRANSVERSE:
                    rotate = 90;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                case ExifInterface.ORIENTATION_FLIP_VERTICAL:
                    rotate = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                case ExifInterface.ORIENTATION_TRANSPOSE:
                    rotate = 270;
                    break;
            }
        } catch (IOException e) {
            // An unreadable EXIF block is logged and leaves rotate at 0, so the image is used
            // unrotated.
            Log.d("JpegCompressUtils", "Can't read EXIF tags from file " + uri);
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return rotate;
    }

    /**
     * Calculates the scale that fits an image of size w x h into the given dimensions, keeping its aspect ratio
     */
    private static float computeImageScale(int w, int h, int textureWidth, int textureHeight) {
        // The side with the larger ratio limits the fit, and the other side is shrunk by that same
        // ratio to keep the aspect ratio.
        int widthWhichPicShouldBeSavedIn = textureWidth, heightWhichPicShouldBeSavedIn = textureHeight;
        float widthScale = ((float) w) / widthWhichPicShouldBeSavedIn;
        float heightScale = ((float) h) / heightWhichPicShouldBeSavedIn;
        float scale;
        if (widthScale >= heightScale) {
            heightWhichPicShouldBeSavedIn = (int) (((float) h) / widthScale);
        } else {
            widthWhichPicShouldBeSavedIn = (int) (((float) w) / heightScale);
        }

        // The image is never enlarged: 800x600 within 2000x2000 gives ratios 0.4 and 0.3, a fitted
        // height of 1500, and since 2000 is not below 800 the scale stays 1.
        if (widthWhichPicShouldBeSavedIn < w && heightWhichPicShouldBeSavedIn < h) {
            scale = ((float) widthWhichPicShouldBeSavedIn) / w;
        } else {
            scale = 1f;
        }

        return scale;
    }
}
