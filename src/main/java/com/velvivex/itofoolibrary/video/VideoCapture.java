package com.velvivex.itofoolibrary.video;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.text.TextUtils;
import android.util.Log;

import com.velvivex.itofoo.fileprovider.FileProviderUtility;
import com.velvivex.itofoolibrary.BaseApplication;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Helpers to record or pick a video and to read what a content uri points at: its file path,
 * size and duration.
 */
public class VideoCapture {
	private static final String TAG = "VideoCapture";

	// Longest recording in seconds; the same limit applies to picked videos.
	public static final int MAX_DURATION = 30;

	/**
	 * A new MediaStore video row (Movies/Itofoo) for the camera to record into; null when it
	 * cannot be inserted.
	 */
	public static Uri getOutputMediaFile() {
		// Locale.US keeps the digits ASCII whatever the device language. The name only changes
		// once per second.
		String filename = "VID_" + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date()) + ".mp4";
		ContentResolver resolver = BaseApplication.sharedApplication().getContentResolver();
		ContentValues values = new ContentValues();
		values.put(MediaStore.Video.Media.DISPLAY_NAME, filename);
		values.put(MediaStore.Video.Media.MIME_TYPE, "video/mp4");
		// From Q on the location is a relative path; before that an absolute DATA path whose
		// directory must exist.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			values.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_MOVIES + File.separator + "Itofoo");
		}
		else {
			// A null directory means no path can be given, so no row is inserted.
			File dir = Config.getMediaStorageDir();
			if (dir == null) {
				return null;
			}
			values.put(MediaStore.Video.Media.DATA, new File(dir, filename).getPath());
		}
		// Null when the media store refuses the row.
		return resolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
	}

	/**
	 * Camera intent recording into outputUri, limited to MAX_DURATION seconds.
	 */
	public static Intent buildCaptureVideoIntent(Uri outputUri) {
		Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
		// These flags let the camera app write into the media store uri.
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
		// Without an output uri, the camera app chooses where the recording goes.
		if (outputUri != null) {
			intent.putExtra(MediaStore.EXTRA_OUTPUT, outputUri);
		}
		intent.putExtra(MediaStore.EXTRA_DURATION_LIMIT, MAX_DURATION);
		// 1 asks for high quality and 0 for low.
		intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);
		return intent;
	}

	/**
	 * Picker for one video of the media store.
	 */
	public static Intent buildSelectVideoIntent() {
		Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
		intent.setType("video/*");
		return intent;
	}

	/**
	 * Judged by the file name's extension.
	 */
	public static boolean isVideoFile(String path) {
		if (TextUtils.isEmpty(path)) {
			return false;
		}
		// An unknown extension, or one with no video MIME type, gives false.
		String mimeType = FileUtils.getMimeType(path);
		return mimeType != null && mimeType.startsWith("video/");
	}

	/**
	 * Duration in whole seconds (rounded down); 0 when it cannot be read.
	 */
	public static int getVideoDuration(Context context, Uri uri) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(context, uri);
			String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
			if (TextUtils.isEmpty(duration)) {
				return 0;
			}
			// The metadata is in milliseconds, so 29999 gives 29. A non-numeric value throws
			// NumberFormatException, which is caught below and gives 0.
			return (int) (Long.parseLong(duration) / 1000);
		}
		catch (RuntimeException e) {
			Log.e(TAG, "getVideoDuration " + uri, e);
			return 0;
		}
		finally {
			try {
				// Released on every path, including the early returns.
				retriever.release();
			}
			catch (IOException | RuntimeException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Size in bytes as the provider reports it, else from the opened file; 0 when unknown.
	 */
	public static long getFileSize(Context context, Uri uri) {
		Cursor cursor = null;
		try {
			cursor = context.getContentResolver().query(uri, new String[]{OpenableColumns.SIZE}, null, null, null);
			// A missing or null SIZE falls through to opening the file.
			if (cursor != null && cursor.moveToFirst() && !cursor.isNull(0)) {
				return cursor.getLong(0);
			}
		}
		catch (RuntimeException e) {
			Log.w(TAG, "getFileSize query " + uri, e);
		}
		finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		ParcelFileDescriptor pfd = null;
		try {
			pfd = context.getContentResolver().openFileDescriptor(uri, "r");
			if (pfd != null) {
				// getStatSize is -1 when the size is unknown, which is clamped to 0.
				return Math.max(pfd.getStatSize(), 0);
			}
		}
		catch (IOException | RuntimeException e) {
			Log.w(TAG, "getFileSize open " + uri, e);
		}
		finally {
			if (pfd != null) {
				try {
					pfd.close();
				}
				catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return 0;
	}

	/**
	 * The file system path behind a file uri, one of this app's FileProvider uris, a document
	 * uri of the external storage, downloads or media providers, or a media store uri. Null when
	 * none can be found.
	 */
	public static String getPath(Context context, Uri uri) {
		if (uri == null) {
			return null;
		}
		if ("file".equalsIgnoreCase(uri.getScheme())) {
			return uri.getPath();
		}
		if (!"content".equalsIgnoreCase(uri.getScheme())) {
			return null;
		}

		if (FileProviderUtility.isSelfPackageUri(context, uri)) {
			Uri fileUri = FileProviderUtility.parseSelfUri(uri, context);
			// A provider uri that does not map to a file gives null.
			return "file".equals(fileUri.getScheme()) ? fileUri.getPath() : null;
		}

		if (DocumentsContract.isDocumentUri(context, uri)) {
			String docId = DocumentsContract.getDocumentId(uri);
			if (isExternalStorageDocument(uri)) {
				// "primary:DCIM/a.mp4" is relative to the primary storage.
				String[] split = docId.split(":");
				if (split.length > 1 && "primary".equalsIgnoreCase(split[0])) {
					// Only the primary volume is resolved; other volumes give null.
					return Environment.getExternalStorageDirectory() + "/" + split[1];
				}
				return null;
			}
			else if (isDownloadsDocument(uri)) {
				// "raw:/storage/..." already holds the path.
				if (docId.startsWith("raw:")) {
					return docId.substring("raw:".length());
				}
				try {
					Uri contentUri = ContentUris.withAppendedId(
							Uri.parse("content://downloads/public_downloads"), Long.parseLong(docId));
					return getDataColumn(context, contentUri, null, null);
				}
				catch (NumberFormatException e) {
					return null;
				}
			}
			else if (isMediaDocument(uri)) {
				// "video:123": the type picks the collection, the number is its _id.
				String[] split = docId.split(":");
				if (split.length < 2) {
					return null;
				}
				Uri contentUri;
				if ("image".equals(split[0])) {
					contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
				}
				else if ("video".equals(split[0])) {
					contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
				}
				else if ("audio".equals(split[0])) {
					contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
				}
				else {
					// Any other type falls back to the files collection.
					contentUri = MediaStore.Files.getContentUri("external");
				}
				// The _id is passed as a selection argument, not built into the selection.
				return getDataColumn(context, contentUri, "_id=?", new String[]{split[1]});
			}
			return null;
		}

		// A plain content uri, such as a media store row from the picker.
		return getDataColumn(context, uri, null, null);
	}

	/**
	 * The DATA (file path) column of the first row matching selection.
	 */
	public static String getDataColumn(Context context, Uri uri, String selection, String[] selectionArgs) {
		return getDataColumn(context, uri, MediaStore.MediaColumns.DATA, selection, selectionArgs);
	}

	/**
	 * One column of the first row matching selection, as a string; null when there is no such
	 * row or column, or the query fails.
	 */
	public static String getDataColumn(Context context, Uri uri, String column, String selection, String[] selectionArgs) {
		Cursor cursor = null;
		try {
			cursor = context.getContentResolver().query(uri, new String[]{column}, selection, selectionArgs, null);
			if (cursor != null && cursor.moveToFirst()) {
				// -1 when the provider has no such column.
				int index = cursor.getColumnIndex(column);
				if (index >= 0) {
					// May be null when the column is empty for this row.
					return cursor.getString(index);
				}
			}
		}
		catch (RuntimeException e) {
			Log.w(TAG, "getDataColumn " + uri, e);
		}
		finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return null;
	}

	public static boolean isExternalStorageDocument(Uri uri) {
		return "com.android.externalstorage.documents".equals(uri.getAuthority());
	}

	public static boolean isDownloadsDocument(Uri uri) {
		return "com.android.providers.downloads.documents".equals(uri.getAuthority());
	}

	public static boolean isMediaDocument(Uri uri) {
		return "com.android.providers.media.documents".equals(uri.getAuthority());
	}
}
