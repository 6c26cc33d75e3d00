/*
 * Builds the intents that capture, pick or crop a photo, and turns their results into CropHandler
 * callbacks. Each build method writes the target file Uri into the CropParams it is given, and
 * handleResult later reads that same CropParams.uri. So the intent must be built from the
 * handler's own params before its result arrives. Without cropping, a result is delivered at once.
 * With cropping, the photo goes on to a system crop activity, and onPhotoCropped fires once its
 * REQUEST_CROP result leaves data in the output file.
 */
package com.velvivex.guardiancare.photocropper;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ClipData;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.GregorianCalendar;
import java.util.List;

/** Helper class handling taking photo/picking photo and cropping for a {@link android.support.v4.app.Fragment} */
public class CropHelper {
    /** Log tag. */
    public static final String TAG = "CropHelper";

    /** Don't confuse with the {@link MediaStore#ACTION_IMAGE_CAPTURE}. */
    private static final String CROP_ACTION = "com.android.camera.action.CROP";

    /** Pick up all types of images in Android OS. */
    private static final String CROP_TYPE = "image/*";

    /**
     * Prefix for the temp image files made by buildUri.
     */
    public static final String CROP_CACHE_FILE_NAME = "itofoo";

    /**
     * When the intent is {@link #buildCaptureIntent(CropParams)}. If
     * it is success, or cancel, or failed will return this code.
     */
    public static final int REQUEST_CAMERA = 128;

    /**
     * When the intent is {@link #buildCropFromGalleryIntent(Context, CropParams)} or {@link #buildCropFromUriIntent(CropParams)}. If
     * it is success, or cancel, or failed will return this code.
     */
    public static final int REQUEST_CROP = 127;

    /** Build a temporary image Uri in the given directory */
    public static Uri buildUri(File parentDir) {
        File dataDir = null;
        try {
            // createTempFile makes a new empty file named prefix, random digits and ".jpg"; the
            // empty file matters to isPhotoReallyCropped, which treats length 0 as not yet
            // cropped.
            dataDir = File.createTempFile(CROP_CACHE_FILE_NAME, ".jpg", parentDir);
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Null when the file couldn't be created.
        return dataDir == null
                ? null
                : Uri.fromFile(dataDir)
                .buildUpon()
                .build();
    }

    @SuppressLint("NewApi")
    public static void handleResult(CropHandler handler, int requestCode, int resultCode, Intent data) {
        if (handler == null)
            return;

        // Result codes other than canceled and OK are ignored.
        if (resultCode == Activity.RESULT_CANCELED) {
            handler.onCropCancel();
        } else if (resultCode == Activity.RESULT_OK) {
            CropParams cropParams = handler.getCropParams();
            if (cropParams == null) {
                handler.onCropFailed("CropHandler's params MUST NOT be null!");
                return;
            }

            // Without cropping the photo is delivered as it is: a single Uri in the result comes
            // first, then multi-select ClipData, and otherwise the file at params.uri that the
            // capture intent asked the camera to write.
            if (!handler.getCropParams().crop) {
            	Fragment context = handler.getContext();

                if (data != null) {
                    Uri uri = data.getData();
                    if (uri != null) {
                    	if (requestCode == REQUEST_CAMERA) {
                    		// Captured photos are announced to the media scanner before they are
                    		// handed on.
                    		broadcastMediaFile(context.getActivity(), uri);
                    	}
                    	String path = CropFileUtils.getSmartFilePath(context.getActivity(), uri);
                    	// The content Uri is replaced by a file Uri built from its resolved path,
                    	// and that is stored back in params.
                    	uri = Uri.fromFile(new File(path)).buildUpon().build();
                    	
                    	handler.getCropParams().uri = uri;
                    	handler.onPhotoCropped(uri);
                        return;
                    } else if (Build.VERSION.SDK_INT >= 16) {
                        ClipData clipData = data.getClipData();
                        if (clipData != null) {
                            Uri[] uris = new Uri[clipData.getItemCount()];
                            for (int i = 0; i < clipData.getItemCount(); i++) {
                                uri = clipData.getItemAt(i).getUri();
                        		String path = CropFileUtils.getSmartFilePath(context.getActivity(), uri);
                                uris[i] = Uri.fromFile(new File(path)).buildUpon().build();
                            }

                        	// For a multiple pick params.uri keeps only the first Uri, while the
                        	// callback gets all of them.
                        	handler.getCropParams().uri = uris[0];
                            handler.onPhotoCropped(uris);
                            return;
                        }
                    }
                }
                
                if (requestCode == REQUEST_CAMERA) {
            		broadcastMediaFile(context.getActivity(), handler.getCropParams().uri);
            	}
                handler.onPhotoCropped(handler.getCropParams().uri);
                return;
            }

            switch (requestCode) {
                case REQUEST_CROP: {
                    // Gallery pick with cropping on: the picker's result arrives as REQUEST_CROP
                    // while params.uri is still the empty temp file, so length is 0. The picked
                    // file is copied into it and the crop activity is launched. The crop result
                    // comes back as REQUEST_CROP too, the file is now non-empty, and
                    // onPhotoCropped fires.
                    if (isPhotoReallyCropped(handler.getCropParams().uri)) {
                        Log.d(TAG, "Photo cropped!");
                        handler.onPhotoCropped(handler.getCropParams().uri);
                        return;
                    }

                    final Fragment context = handler.getContext();
                    if (context != null) {
                        String path = CropFileUtils.getSmartFilePath(context.getActivity(), data.getData());
                        boolean result = CropFileUtils.copyFile(path, handler.getCropParams().uri.getPath());
                        if (!result) {
                        	handler.onCropFailed("Unknown error occurred!");
                            return;
                        }
                        break;
                    }

                    handler.onCropFailed("CropHandler's context MUST NOT be null!");
                    break;
                }
                // A captured photo already sits at params.uri, so it goes straight to cropping.
                case REQUEST_CAMERA:
                    break;
                default:
                    return;
            }

            // Launch the system crop activity on the picked or captured photo
            final Fragment context = handler.getContext();
            if (context != null) {
            	broadcastMediaFile(context.getActivity(), handler.getCropParams().uri);
                final Intent intent = new Intent(CROP_ACTION).setType(CROP_TYPE);
                // Lists every activity that handles the crop action for images; if one of two
                // known class names is present it is set explicitly, otherwise the intent stays
                // implicit and the system chooses.
                List<ResolveInfo> list = context.getActivity().getPackageManager().queryIntentActivities(intent, 0);
                Intent i = buildCropFromUriIntent(handler.getCropParams());
                for (ResolveInfo res : list) {
                    if (res.activityInfo.name.equalsIgnoreCase(
                            "com.google.android.apps.plus.editor.PlusCropActivity") ||
                            res.activityInfo.name.endsWith("com.android.camera.CropImage")) {
                        i.setComponent(new ComponentName(res.activityInfo.packageName, res.activityInfo.name));
                        break;
                    }
                }
                
                // Started with REQUEST_CROP so its result returns to the REQUEST_CROP branch
                // above.
                context.startActivityForResult(i, CropHelper.REQUEST_CROP);
                return;
            }

            handler.onCropFailed("CropHandler's context MUST NOT be null!");
        }
    }

    public static boolean isPhotoReallyCropped(Uri uri) {
        File file = new File(uri.getPath());
        // File.length is also 0 for a missing file, so missing output counts as not cropped.
        return file.length() > 0;
    }

    public static boolean clearCachedCropFile(Uri uri) {
        return false;
    }

    public static Intent buildCropFromUriIntent(CropParams params) {
        return buildCropIntent(CROP_ACTION, params);
    }

    public static Intent buildCropFromGalleryIntent(Context context, CropParams params) {
        // Points params.uri at a fresh empty file in the external cache; the picker doesn't write
        // there, and in the crop flow handleResult copies the pick into it.
        params.uri = buildUri(context.getExternalCacheDir());
        Intent act = new Intent(Intent.ACTION_GET_CONTENT).setType(CROP_TYPE);
        if (Build.VERSION.SDK_INT >= 16) {
            // From API 16 on, params.allowMultiple lets the picker return several images as
            // ClipData.
            act.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, params.allowMultiple);
        }

        return act;
    }

    public static Intent buildCaptureIntent(CropParams params) {
        File path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
        File dataDir = new File(path.getPath(), "Itofoo");
        if (!dataDir.exists()) {
            if (!dataDir.mkdir()) {
                dataDir = path;
            }
        }

        params.uri = buildUri(dataDir);
        // The Uri given to the camera is this timestamped file under DCIM/Camera, or null if that
        // folder can't be made.
        params.uri = getCapturePictureFileUri();
        Intent act = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        act.putExtra(MediaStore.EXTRA_OUTPUT, params.uri);
        if (Build.VERSION.SDK_INT >= 21) {
            act.setClipData(new ClipData(null, new String[]{CROP_TYPE}, new ClipData.Item(params.uri)));
        }

        return act;
    }

    public static Uri getCapturePictureFileUri() {
    	File mediaStorageDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera");
    	
    	if (!mediaStorageDir.exists()) {
    		if (!mediaStorageDir.mkdir()) {
    			return null;
    		}
    	}
    	
    	// Names have one-second resolution, so two captures in the same second get the same
    	// IMG_<yyyyMMdd_HHmmss>.jpg name.
    	String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new GregorianCalendar().getTime());
    	return Uri.fromFile(new File(mediaStorageDir.getPath() + File.separator + "IMG_" + timeStamp + ".jpg"));
    }

    public static Intent buildCropIntent(String action, CropParams params) {
        // Input and EXTRA_OUTPUT are both params.uri, so the cropped image replaces the source
        // file.
        final Intent intent = new Intent(action, null)
                .setDataAndType(params.uri, params.type)
                .putExtra("aspectX", params.aspectX)
                .putExtra("aspectY", params.aspectY)
                .putExtra("outputX", params.outputX)
                .putExtra("outputY", params.outputY)
                .putExtra("return-data", params.returnData)
                .putExtra("outputFormat", params.outputFormat)
                .putExtra("noFaceDetection", params.noFaceDetection)
                .putExtra("scale", params.scale)
                .putExtra("scaleUpIfNeeded", params.scaleUpIfNeeded)
                .putExtra(MediaStore.EXTRA_OUTPUT, params.uri);

        if (params.crop) {
            // The "crop" extra is the string "true", not a boolean, and is added only when
            // cropping is on.
            intent.putExtra("crop", "true");
        }

        return intent;
    }

    public static Bitmap decodeUriAsBitmap(Context context, Uri uri){
        Bitmap bitmap = null;
        if(context == null || uri == null) return null;
        try {
            // decodeStream returns null for data it can't decode, so null here means a missing
            // file or unreadable data.
            bitmap = BitmapFactory.decodeStream(context.getContentResolver().openInputStream(uri));
        } catch(FileNotFoundException e){
            e.printStackTrace();
        }

        return bitmap;
    }
    
    public static void broadcastMediaFile(Context context, Uri uri) {
    	// Asks the media scanner to index the file so it appears in galleries.
    	Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        intent.setData(uri);
        context.sendBroadcast(intent);
    }
}
