/*
 * Decodes an image Uri into a Bitmap with a whole-number sample size based on 1024-pixel steps,
 * returning null when the image cannot be read.
 */
package com.velvivex.itofoolibrary.network;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import com.velvivex.itofoolibrary.photocropper.CropFileUtils;

public class FormUtility {
    static public Bitmap decodeFormPhoto(Context context, Uri fileUri) {
        Bitmap descBitmap = null;
        BitmapFactory.Options options = new BitmapFactory.Options();
        int sampleSize = 1;
        options.inJustDecodeBounds = true;
        CropFileUtils.decodeImageFile(context, fileUri, options);
        // A zero height means the bounds-only pass could not read the image.
        if (options.outHeight != 0) {
            // For example, 3000 high and 4000 wide gives max(2, 3) = 3, which the decoder may
            // round down to a power of two. Images under 1024 on both sides give 0, which is
            // raised to 1.
            sampleSize = Math.max(options.outHeight / 1024, options.outWidth / 1024);
            sampleSize = Math.max(sampleSize, 1);
            options.inSampleSize = sampleSize;
            options.inJustDecodeBounds = false;
            descBitmap = CropFileUtils.decodeImageFile(context, fileUri, options);
            if (descBitmap != null) {
                return descBitmap;
            }
        }

        return null;
    }
}
