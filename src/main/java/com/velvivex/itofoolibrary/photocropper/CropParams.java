package com.velvivex.itofoolibrary.photocropper;

import android.graphics.Bitmap;
import android.net.Uri;

/**
 * What CropHelper needs for one pick, capture or crop: the target uri, how many pictures may be
 * picked, and the crop settings. The defaults crop a single picture to a square.
 */
public class CropParams {
	/**
	 * Aspect 1:1 with outputX = outputY = 300 gives a 300 by 300 square crop.
	 */
	public static final int DEFAULT_ASPECT = 1;
	public static final int DEFAULT_OUTPUT = 300;

	// Capture target, crop output, or the first picked picture, depending on the step.
	public Uri uri;

	public String type = "image/*";
	/**
	 * The enum name, "JPEG".
	 */
	public String outputFormat = Bitmap.CompressFormat.JPEG.toString();
	public boolean crop = true;
	public boolean scale = true;
	public boolean returnData = false;
	public boolean noFaceDetection = true;
	public boolean scaleUpIfNeeded = true;

	public int aspectX = DEFAULT_ASPECT;
	public int aspectY = DEFAULT_ASPECT;
	public int outputX = DEFAULT_OUTPUT;
	public int outputY = DEFAULT_OUTPUT;

	// Multiple selection is used only when allowed and the limit is above 1.
	public boolean allowMultiple = false;
	/**
	 * Read together with allowMultiple; 1 means a single picture.
	 */
	public int multipleLimited = 1;

	// Set by the caller before launching a picker: true for Matisse, false for the system picker.
	public boolean isMatisse = false;
}
