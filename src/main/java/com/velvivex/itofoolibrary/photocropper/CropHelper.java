/*
 * Static helpers that build camera, picker and crop launches and turn their activity results into
 * CropHandler callbacks. handleResult checks the handler, its params and its context, then routes
 * by request code. Camera and picker results either finish at once or, when params.crop is set,
 * start the CropImage activity; its result returns as 203 or REQUEST_INNER_CROP. CropParams acts
 * as shared mutable state across these steps. params.uri first holds the capture target or picked
 * image, and is then switched to a fresh cache file that the crop writes to and that is finally
 * reported. params.isMatisse decides how picker results are parsed.
 */
package com.velvivex.itofoolibrary.photocropper;

import android.app.Activity;
import android.content.ClipData;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;

import androidx.fragment.app.Fragment;

import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageView;
import com.velvivex.itofoo.fileprovider.FileProviderUtility;
import com.velvivex.itofoolibrary.BaseApplication;
import com.velvivex.itofoolibrary.R;
import com.velvivex.itofoolibrary.video.VideoCapture;
import com.zhihu.matisse.Matisse;
import com.zhihu.matisse.MimeType;
import com.zhihu.matisse.engine.impl.ImageLoaderEngine;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.LinkedHashSet;
import java.util.List;

public class CropHelper {
	public static final String TAG = "CropHelper";

	// 剪裁请求码
	public static final int REQUEST_CROP = 127;
	/**
	 * These codes are the keys of the switch in handleResult. A launch must use one of them for
	 * its result to be routed here.
	 */
	public static final int REQUEST_CAMERA = 128;
	public static final int REQUEST_INNER_CROP = 129; // innerCrop时reCrop

	// 剪裁操作
	private static final String CROP_ACTION = "com.android.camera.action.CROP";
	// 剪裁类型
	private static final String CROP_TYPE = "image/*";
	// 缓存文件名
	public static final String CROP_CACHE_FILE_NAME = "itofoo";

	/**
	 * Creates an empty file named from the "itofoo" prefix, a generated part and ".jpg" inside
	 * dir. It returns that file's uri through FileProviderUtility.fixUri, or null if
	 * createTempFile throws.
	 */
	public static Uri buildUri(File dir) {
		File output = null;
		try {
			output = File.createTempFile(CROP_CACHE_FILE_NAME, ".jpg", dir);
		}
		catch (IOException e) {
			e.printStackTrace();
		}

		if (output == null) {
			return null;
		}

		BaseApplication application = BaseApplication.sharedApplication();
		return FileProviderUtility.fixUri(application, output, null);
	}

	/**
	 * A null handler is only logged, because there is nothing to call back. Null params or a null
	 * context are reported through onCropFailed. Request codes not listed in the switch are
	 * ignored without any callback.
	 */
	public static void handleResult(CropHandler handler, int requestCode, int resultCode, Intent intent) {
		if (handler == null) {
			Log.e(TAG, "handleResult, handler MUST NOT be null!");
			return;
		}

		CropParams params = handler.getCropParams();
		if (params == null) {
			Log.e(TAG, "onCropFailed, CropHandler's params MUST NOT be null!");
			handler.onCropFailed("CropHandler's params MUST NOT be null!");
			return;
		}

		Object cropContext = handler.getCropContext();
		if (cropContext == null) {
			Log.e(TAG, "onCropFailed, CropHandler's context MUST NOT be null!");
			handler.onCropFailed("CropHandler's context MUST NOT be null!");
			return;
		}

		switch (requestCode) {
			case REQUEST_CROP:
				onActivityResultCrop(handler, params, cropContext, resultCode, intent);
				break;

			case REQUEST_CAMERA:
				onActivityResultCamera(handler, params, cropContext, resultCode, intent);
				break;

			// 203: result of the CropImage activity
			case 203:
			case REQUEST_INNER_CROP:
				onActivityResultInnerCrop(handler, params, cropContext, resultCode, intent);
				break;
		}
	}

	private static void onActivityResultCamera(CropHandler handler, CropParams params, Object cropContext, int resultCode, Intent data) {
		if (params.crop) {
			resultCameraCrop(handler, params, cropContext, resultCode, data);
		}
		else {
			resultCamera(handler, params, cropContext, resultCode, data);
		}
	}

	private static void onActivityResultCrop(CropHandler handler, CropParams params, Object cropContext, int resultCode, Intent data) {
		if (params.crop) {
			resultPictureCrop(cropContext, handler, params, resultCode, data);
		}
		else {
			resultPicture(cropContext, handler, params, resultCode, data);
		}
	}

	private static void onActivityResultInnerCrop(CropHandler handler, CropParams params, Object cropContext, int resultCode, Intent data) {
		resultInnerCrop(handler, params, cropContext, resultCode, data);
	}

	/**
	 * A Fragment yields its getContext(), which can be null once it is detached. An Activity is
	 * its own Context. Any other host type yields null.
	 */
	private static Context getContextByCropContext(Object cropContext) {
		if (cropContext instanceof Fragment) {
			return ((Fragment) cropContext).getContext();
		}
		else if (cropContext instanceof Activity) {
			return (Context) cropContext;
		}

		return null;
	}

	/**
	 * Any result other than RESULT_OK is reported as a cancel. On OK, the photo is scanned first.
	 * Then the captured uri is saved as the crop input before params.uri is replaced with a new
	 * cache file, so the crop reads the photo and writes the new file. Swapping these two steps
	 * would make the crop read its own empty output file.
	 */
	private static void resultCameraCrop(CropHandler handler, CropParams params, Object cropContext, int resultCode,
	                                     Intent data) {
		if (resultCode != Activity.RESULT_OK) {
			Log.d(TAG, "onCropCancel");
			handler.onCropCancel();
			return;
		}

		Context context = getContextByCropContext(cropContext);
		broadcastMediaFile(context, params.uri);

		// 拍照完成再剪裁，先记录拍照输入源
		Uri inputUri = params.uri;
		// 切换剪裁输出文件
		File cropCacheDir = CropHelper.getCacheDir(context);
		final Uri uri = CropHelper.buildUri(cropCacheDir);
		params.uri = uri;

		// 剪裁拍照
		startCropIntent1(handler, params, cropContext, inputUri);
	}

	/**
	 * Configures the CropImage activity to read inputUri and write a JPEG to params.uri. The frame
	 * ratio comes from aspectX:aspectY, for example 1:1 for a square, and the requested size is
	 * outputX by outputY. Starting it through the Activity or Fragment overload sends its result
	 * to that host's onActivityResult.
	 */
	private static void startCropIntent1(CropHandler handler, CropParams params, Object cropContext,
	                              Uri inputUri) {
		Context context = getContextByCropContext(cropContext);
		CropImage.ActivityBuilder builder = CropImage.activity(inputUri)
				.setGuidelines(CropImageView.Guidelines.ON)
				// 当剪裁窗口小于默认大小时显示网格线
				.setActivityTitle(context.getString(R.string.crop_image_menu_crop))
				// 标题
				.setCropMenuCropButtonTitle(context.getString(R.string.done))
				// 按钮标题
				.setCropMenuCropButtonIcon(R.drawable.ic_crop)
				// 按钮图标
				.setAllowRotation(true)
				// 允许横竖图片转换剪裁
				.setAllowCounterRotation(false)
				// 不允许左右晃动翻转
				.setAllowFlipping(false)
				// 不允许翻转
				.setCropShape(CropImageView.CropShape.RECTANGLE)
				.setAspectRatio(params.aspectX, params.aspectY)
				// 剪裁框的比例
				.setOutputCompressFormat(Bitmap.CompressFormat.JPEG)
				.setOutputUri(params.uri)
				// 剪切图片的地址Output Uri
				.setRequestedSize(params.outputX, params.outputY);
		// 剪切图片的最大分辨率
		if (cropContext instanceof Activity) {
			builder.start((Activity) cropContext);
		}
		else if (cropContext instanceof Fragment) {
			builder.start(context, (Fragment) cropContext);
		}
	}

	/**
	 * For RESULT_CANCELED, the MediaStore row that buildCaptureIntent inserted is deleted, so no
	 * empty entry stays in the gallery. Other non-OK codes report a cancel without deleting
	 * anything. On OK, the photo is scanned and the same uri is reported.
	 */
	private static void resultCamera(CropHandler handler, CropParams params, Object cropContext, int resultCode,
	                                 Intent data) {
		if (resultCode != Activity.RESULT_OK) {
			// 如果是取消，则需要kill掉拍摄的相片Uri
			if (resultCode == Activity.RESULT_CANCELED) {
				Context context = getContextByCropContext(cropContext);
				if (context != null && params.uri != null) {
					context.getContentResolver().delete(params.uri, null, null);
				}
			}

			Log.d(TAG, "onCropCancel");
			handler.onCropCancel();
			return;
		}

		Context context = getContextByCropContext(cropContext);
		if (context != null && params.uri != null) {
			broadcastMediaFile(context, params.uri);
		}

		Log.d(TAG, "onPhotoCropped " + params.uri);
		handler.onPhotoCropped(params.uri);
	}

	/**
	 * Even when several images were picked, only the first is cropped. As with the camera,
	 * params.uri is switched to a new cache file before the crop starts.
	 */
	private static void resultPictureCrop(Object cropContext, CropHandler handler, CropParams params, int resultCode,
	                                      Intent data) {
		if (resultCode != Activity.RESULT_OK) {
			Log.d(TAG, "onCropCancel");
			handler.onCropCancel();
			return;
		}

		Context context = getContextByCropContext(cropContext);
		if (data == null) {
			Log.e(TAG, "onCropFailed, data == null");
			handler.onCropFailed("data == null");
			return;
		}

		List<Uri> result;
		if (isCropIntentMatisse(params)) {
			result = Matisse.obtainResult(data);
		}
		else {
			result = getClipDataUris(context, data);
		}
		if (result != null && !result.isEmpty()) {
			Uri inputUri = result.get(0);
			// 切换剪裁输出文件
			File cropCacheDir = CropHelper.getCacheDir(context);
			final Uri uri = CropHelper.buildUri(cropCacheDir);
			params.uri = uri;

			startCropIntent1(handler, params, cropContext, inputUri);
		}
		else {
			Log.e(TAG, "onCropFailed, data.getData == null");
			handler.onCropFailed("data.getData == null");
		}
	}

	/**
	 * The picked uris are copied into an array and sent through the multi-uri callback. params.uri
	 * also gets the first one for code that reads a single uri. For example, picking three images
	 * gives an array of length 3, with params.uri equal to uris[0].
	 */
	private static void resultPicture(Object cropContext, CropHandler handler, CropParams params, int resultCode, Intent data) {
		if (resultCode != Activity.RESULT_OK) {
			Log.d(TAG, "onCropCancel");
			handler.onCropCancel();
			return;
		}

		Context context = getContextByCropContext(cropContext);
		if (data == null) {
			Log.e(TAG, "onCropFailed, data == null");
			handler.onCropFailed("data == null");
			return;
		}

		List<Uri> result;
		if (isCropIntentMatisse(params)) {
			result = Matisse.obtainResult(data);
		}
		else {
			result = getClipDataUris(context, data);
		}
		if (result != null && !result.isEmpty()) {
			Uri uris[] = new Uri[result.size()];
			for (int i = 0; i < result.size(); i++) {
				uris[i] = result.get(i);
			}

			params.uri = uris[0];
			Log.d(TAG, "onPhotoCropped " + params.uri);
			handler.onPhotoCropped(uris);
		}
		else {
			Log.e(TAG, "onCropFailed, data.getData == null && clipdata == null");
			handler.onCropFailed("data.getData == null && clipdata == null");
		}
	}

	/**
	 * On OK, the handler receives params.uri, which is the cache file chosen before the crop
	 * started, not the original photo.
	 */
	private static void resultInnerCrop(CropHandler handler, CropParams params, Object cropContext, int resultCode,
	                                    Intent data) {
		if (resultCode != Activity.RESULT_OK) {
			Log.d(TAG, "onCropCancel");
			handler.onCropCancel();
			return;
		}

		if (isPhotoReallyCropped(params.uri)) {
			Log.d(TAG, "onPhotoCropped uri = " + params.uri);
			handler.onPhotoCropped(params.uri);
		}
		else {
			Log.d(TAG, "onPhotoCropped uri = " + params.uri);
			handler.onPhotoCropped(params.uri);
		}
	}

	/**
	 * The uri is resolved to a file path through VideoCapture.getPath. File.length() is 0 for a
	 * missing file, so the method returns true only when a non-empty file exists. For example, a
	 * fresh file from buildUri stays at 0 bytes until the crop writes into it.
	 */
	public static boolean isPhotoReallyCropped(Uri uri) {
		BaseApplication baseApplication = BaseApplication.sharedApplication();
		String filePath = VideoCapture.getPath(baseApplication, uri);
		File file = new File(filePath);
		long length = file.length();
		Log.w(TAG, "isPhotoReallyCropped uri = " + filePath + ", length = " + length);
		return length > 0;
	}

	/**
	 * The app's external cache directory is preferred. When getExternalCacheDir returns null, for
	 * example because external storage is unavailable, the internal cache directory is used.
	 */
	public static File getCacheDir(Context context) {
		File dir = context.getExternalCacheDir();
		if (dir == null) {
			dir = context.getCacheDir();
		}

		return dir;
	}

	/**
	 * A Matisse picker limited to images, allowing up to multipleLimited selections. Its result
	 * arrives under requestCode and is read with Matisse.obtainResult.
	 */
	public static void startImagePicker(Activity activity, int multipleLimited, int requestCode) {
		Matisse.from(activity)
				.choose(MimeType.ofImage())
				.showSingleMediaType(true)
				.theme(R.style.Matisse_Dracula)
				.countable(true)
				.maxSelectable(multipleLimited)
				.thumbnailScale(0.85f)
				.originalEnable(false)
				.maxOriginalSize(10)
				.imageEngine(new ImageLoaderEngine())
				.forResult(requestCode);
	}

	/**
	 * The same picker configuration as the Activity overload, but its result returns to the
	 * fragment.
	 */
	public static void startImagePicker(Fragment fragment, int multipleLimited, int requestCode) {
		Matisse.from(fragment)
				.choose(MimeType.ofImage())
				.showSingleMediaType(true)
				.theme(R.style.Matisse_Dracula)
				.countable(true)
				.maxSelectable(multipleLimited)
				.thumbnailScale(0.85f)
				.originalEnable(false)
				.maxOriginalSize(10)
				.imageEngine(new ImageLoaderEngine())
				.forResult(requestCode);
	}

	/**
	 * Multiple selection is enabled only when allowMultiple is set and the limit is above 1. For
	 * example, a limit of 1 gives a single-pick picker even if allowMultiple is true.
	 */
	public static Intent buildImagePickerIntent(CropParams params) {
		Intent existingIntent = new Intent(MediaStore.ACTION_PICK_IMAGES);
		existingIntent.setType(CROP_TYPE);
		if (params.allowMultiple && params.multipleLimited > 1) {
			existingIntent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
			existingIntent.putExtra(MediaStore.EXTRA_PICK_IMAGES_MAX, params.multipleLimited);
		}

		return existingIntent;
	}

	public static boolean isCropIntentMatisse(CropParams params) {
		return params.isMatisse;
	}

	/**
	 * ClipData items are used when present; a single pick without ClipData falls back to
	 * getData(). The LinkedHashSet drops duplicate uris and keeps the first-seen order. Each uri
	 * gets a persistable read grant so it can still be opened after this result. A null intent
	 * gives an empty list, which the callers report as a failure.
	 */
	public static List<Uri> getClipDataUris(Context context, Intent data) {
		// Use a LinkedHashSet to maintain any ordering that may be
		// present in the ClipData
		LinkedHashSet<Uri> resultSet = new LinkedHashSet<Uri>();

		if (data != null) {
			ClipData clipData = data.getClipData();

			if (clipData == null || clipData.getItemCount() <= 0) {
				Uri dataUri = data.getData();
				if (dataUri != null) {
					resultSet.add(dataUri);
					context.getContentResolver().takePersistableUriPermission(dataUri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
				}
			}
			else {
				for (int i = 0; i < clipData.getItemCount(); i++) {
					Uri uri = clipData.getItemAt(i).getUri();
					resultSet.add(uri);
					context.getContentResolver().takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
				}
			}
		}

		return new ArrayList<Uri>(resultSet);
	}

	/**
	 * The file name is IMG_ followed by the current local time to the second, then .jpg. On API 29
	 * and above, the row is placed with RELATIVE_PATH DCIM/Camera. On older versions, the
	 * DCIM/Camera directory is created if needed and its absolute path is set as DATA. If insert
	 * returns null, params.uri is left unchanged and the intent carries no output target.
	 */
	public static Intent buildCaptureIntent(CropParams params) {
		String DCIM = Environment.DIRECTORY_DCIM;
		final SimpleDateFormat timeStampFormat = new SimpleDateFormat("yyyyMMdd_HHmmss");
		final GregorianCalendar now = new GregorianCalendar();
		final String filename = "IMG_" + timeStampFormat.format(now.getTime()) + ".jpg";

		Intent intemt = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		intemt.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

		BaseApplication baseApplication = BaseApplication.sharedApplication();
		ContentResolver resolver = baseApplication.getContentResolver();
		ContentValues values = new ContentValues();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			values.put(MediaStore.MediaColumns.RELATIVE_PATH, DCIM + File.separator + "Camera");
		}
		else {
			File dir = Environment.getExternalStoragePublicDirectory(DCIM);
			File itofooDCIMPath = new File(dir, "Camera");
			if (!itofooDCIMPath.exists()) {
				itofooDCIMPath.mkdirs();
			}

			String destinationFile = itofooDCIMPath.getPath() + File.separator + filename;
			values.put(MediaStore.Images.Media.DATA, destinationFile);
		}
		values.put(MediaStore.Images.Media.DISPLAY_NAME, filename);

		Uri photoUri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
		if (photoUri != null) {
			// 调用系统相机的outUri
			params.uri = photoUri;
			intemt.putExtra(MediaStore.EXTRA_OUTPUT, params.uri);
			// Putting the uri in ClipData makes the read and write grant flags added above apply
			// to it for the camera app.
			intemt.setClipData(new ClipData(null, new String[]{CROP_TYPE}, new ClipData.Item(params.uri)));
		}

		return intemt;
	}

	private static void buildCropIntentWithUri(Intent intent, CropParams params, Uri output, Uri sourceUri) {
		intent.setDataAndType(sourceUri, params.type)
				.putExtra("aspectX", params.aspectX)
				.putExtra("aspectY", params.aspectY)
				.putExtra("outputX", params.outputX)
				.putExtra("outputY", params.outputY)
				.putExtra("return-data", params.returnData)
				.putExtra("outputFormat", params.outputFormat)
				.putExtra("noFaceDetection", params.noFaceDetection)
				.putExtra("scale", params.scale)
				.putExtra("scaleUpIfNeeded", params.scaleUpIfNeeded)
				.putExtra(MediaStore.EXTRA_OUTPUT, output);
		if (params.crop) {
			// 发送裁剪信号
			intent.putExtra("crop", "true");
		}
	}

	// 支持content和file的uri
	public static Bitmap decodeUriAsBitmap(Context context, Uri uri) {
		if (context == null || uri == null) {
			return null;
		}

		Bitmap bitmap = null;
		InputStream stream = null;

		try {
			stream = context.getContentResolver().openInputStream(uri);
			if (stream != null) {
				bitmap = BitmapFactory.decodeStream(stream);
			}
		}
		catch (FileNotFoundException e) {
			e.printStackTrace();
			bitmap = null;
		}
		finally {
			if (stream != null) {
				try {
					stream.close();
				}
				catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		return bitmap;
	}

	/**
	 * Asks the media scanner to index the file at uri so it shows up in the gallery.
	 */
	public static void broadcastMediaFile(Context context, Uri uri) {
		Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
		mediaScanIntent.setData(uri);
		context.sendBroadcast(mediaScanIntent);
	}

	public static boolean clearCachedCropFile(Uri uri) {
		return false;
	}
}
