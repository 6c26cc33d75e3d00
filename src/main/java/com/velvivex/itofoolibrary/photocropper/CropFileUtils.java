package com.velvivex.itofoolibrary.photocropper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.util.Log;

import com.velvivex.itofoolibrary.BaseApplication;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Decodes pictures given by content or file uris, and reads their size ratio and EXIF location.
 */
public class CropFileUtils {
	private static final String TAG = "CropFileUtils";

	/**
	 * Same contract as BitmapFactory.decodeStream: with options.inJustDecodeBounds only the
	 * out fields are filled and null is returned. Null also when the uri cannot be read.
	 */
	public static Bitmap decodeImageFile(Context context, Uri uri, BitmapFactory.Options options) {
		if (context == null || uri == null) {
			return null;
		}
		InputStream stream = null;
		try {
			stream = openInputStream(context, uri);
			if (stream == null) {
				return null;
			}
			// decodeStream also returns null for data it cannot decode.
			return BitmapFactory.decodeStream(stream, null, options);
		}
		catch (IOException | SecurityException e) {
			Log.e(TAG, "decodeImageFile " + uri, e);
			return null;
		}
		finally {
			// Runs on every path, the early returns included.
			close(stream);
		}
	}

	/**
	 * Width divided by height as the picture is shown, so a picture turned 90 or 270 degrees by
	 * its EXIF orientation counts with the sides swapped. 1.0 when the size cannot be read.
	 */
	public static double decodeImageFileRatio(Context context, Uri uri) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		decodeImageFile(context, uri, options);
		// A failed decode leaves the bounds at 0 or -1, which would give a zero or negative ratio.
		if (options.outWidth <= 0 || options.outHeight <= 0) {
			return 1.0;
		}

		double width = options.outWidth;
		double height = options.outHeight;
		ExifInterface exif = readExif(context, uri, false);
		if (exif != null) {
			int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
			// TRANSPOSE and TRANSVERSE are mirrored turns by 90 or 270 degrees. E.g. 4000x3000
			// stored with ROTATE_90 gives 3000 / 4000 = 0.75.
			if (orientation == ExifInterface.ORIENTATION_ROTATE_90
					|| orientation == ExifInterface.ORIENTATION_ROTATE_270
					|| orientation == ExifInterface.ORIENTATION_TRANSPOSE
					|| orientation == ExifInterface.ORIENTATION_TRANSVERSE) {
				double swap = width;
				width = height;
				height = swap;
			}
		}
		// Never divides by zero: height is above 0 here.
		return width / height;
	}

	/**
	 * {latitude, longitude} from the picture's EXIF, or null when it has none. The caller holds
	 * the media location permission, so the unredacted original is asked for first.
	 */
	public static float[] getExifGpsData(Uri uri) {
		Context context = BaseApplication.sharedApplication();
		ExifInterface exif = readExif(context, uri, true);
		if (exif == null) {
			return null;
		}
		float[] latLong = new float[2];
		// getLatLong returns false when the GPS tags are missing, and the array is then not used.
		if (exif.getLatLong(latLong)) {
			return latLong;
		}
		return null;
	}

	private static ExifInterface readExif(Context context, Uri uri, boolean requireOriginal) {
		if (context == null || uri == null) {
			return null;
		}
		// setRequireOriginal exists from Android Q and applies only to MediaStore uris. Without
		// the location permission that read fails, and the uri is read as given, where the
		// location may be removed.
		if (requireOriginal && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && "media".equals(uri.getAuthority())) {
			ExifInterface exif = readExif(context, MediaStore.setRequireOriginal(uri));
			if (exif != null) {
				return exif;
			}
		}
		return readExif(context, uri);
	}

	private static ExifInterface readExif(Context context, Uri uri) {
		InputStream stream = null;
		try {
			stream = openInputStream(context, uri);
			if (stream == null) {
				return null;
			}
			return new ExifInterface(stream);
		}
		catch (IOException | SecurityException | UnsupportedOperationException e) {
			Log.w(TAG, "readExif " + uri, e);
			return null;
		}
		finally {
			close(stream);
		}
	}

	/**
	 * Content and file uris through the content resolver; a uri without scheme is a plain path.
	 */
	private static InputStream openInputStream(Context context, Uri uri) throws IOException {
		if (uri.getScheme() == null) {
			// A uri without scheme is opened as a file path.
			return new FileInputStream(uri.getPath());
		}
		return context.getContentResolver().openInputStream(uri);
	}

	private static void close(InputStream stream) {
		if (stream != null) {
			try {
				stream.close();
			}
			catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
}
