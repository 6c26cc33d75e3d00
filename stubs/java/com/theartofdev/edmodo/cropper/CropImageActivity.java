/*
 * Stand-in for Android-Image-Cropper (com.theartofdev.edmodo.cropper), which no package registry
 * serves. Written from what this app calls: CropImageActivity crops without user input, to the
 * requested aspect ratio around the centre, instead of showing a crop window.
 */
package com.theartofdev.edmodo.cropper;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Crops the source picture (turned upright by its EXIF orientation) to the largest centred
 * rectangle of the asked aspect ratio, scales it down to the requested size, writes it to the
 * output uri and returns RESULT_OK with that uri as data; RESULT_CANCELED when any step fails.
 * Declared in the app's manifest, like the real library's activity.
 */
public class CropImageActivity extends Activity {
    private static final String TAG = "CropImageActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        CharSequence title = intent.getCharSequenceExtra(Intent.EXTRA_TITLE);
        if (title != null) {
            setTitle(title);
        }

        Uri source = intent.getParcelableExtra(CropImage.EXTRA_SOURCE);
        Uri output = intent.getParcelableExtra(CropImage.EXTRA_OUTPUT);
        boolean ok = false;
        if (source != null && output != null) {
            try {
                ok = crop(source, output,
                        intent.getIntExtra(CropImage.EXTRA_ASPECT_X, 0),
                        intent.getIntExtra(CropImage.EXTRA_ASPECT_Y, 0),
                        intent.getIntExtra(CropImage.EXTRA_REQUESTED_WIDTH, 0),
                        intent.getIntExtra(CropImage.EXTRA_REQUESTED_HEIGHT, 0),
                        Bitmap.CompressFormat.valueOf(intent.getStringExtra(CropImage.EXTRA_FORMAT)));
            } catch (IOException | RuntimeException e) {
                Log.e(TAG, "crop " + source, e);
            }
        }
        if (ok) {
            setResult(RESULT_OK, new Intent().setData(output));
        } else {
            // Any failure gives RESULT_CANCELED here, the same as backing out; the library returns
            // its own error code 204 with the exception.
            setResult(RESULT_CANCELED);
        }
        finish();
    }

    private boolean crop(Uri source, Uri output, int aspectX, int aspectY, int reqWidth, int reqHeight,
                         Bitmap.CompressFormat format) throws IOException {
        Bitmap bitmap;
        try (InputStream in = getContentResolver().openInputStream(source)) {
            bitmap = BitmapFactory.decodeStream(in);
        }
        if (bitmap == null) {
            return false;
        }

        Matrix matrix = new Matrix();
        try (InputStream in = getContentResolver().openInputStream(source)) {
            int orientation = new ExifInterface(in).getAttributeInt(
                    ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
                matrix.postRotate(90);
            } else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
                matrix.postRotate(180);
            } else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
                matrix.postRotate(270);
            }
        }
        if (!matrix.isIdentity()) {
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        }

        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int cropWidth = width;
        int cropHeight = height;
        if (aspectX > 0 && aspectY > 0) {
            // The widest rectangle of ratio aspectX:aspectY that fits.
            if ((long) width * aspectY > (long) height * aspectX) {
                cropWidth = (int) ((long) height * aspectX / aspectY);
            } else {
                cropHeight = (int) ((long) width * aspectY / aspectX);
            }
        }
        Bitmap cropped = Bitmap.createBitmap(bitmap, (width - cropWidth) / 2, (height - cropHeight) / 2,
                cropWidth, cropHeight);

        if (reqWidth > 0 && reqHeight > 0 && (cropWidth > reqWidth || cropHeight > reqHeight)) {
            float scale = Math.min(reqWidth / (float) cropWidth, reqHeight / (float) cropHeight);
            cropped = Bitmap.createScaledBitmap(cropped, Math.max(1, Math.round(cropWidth * scale)),
                    Math.max(1, Math.round(cropHeight * scale)), true);
        }

        try (OutputStream out = getContentResolver().openOutputStream(output, "wt")) {
            if (out == null) {
                return false;
            }
            return cropped.compress(format, 90, out);
        }
    }
}
