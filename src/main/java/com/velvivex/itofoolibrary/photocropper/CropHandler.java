/*
 * The callback contract CropHelper uses to read crop settings and a host, then report single,
 * multiple, cancelled or failed results.
 */
package com.velvivex.itofoolibrary.photocropper;

import android.net.Uri;

public interface CropHandler {
    CropParams getCropParams();

    // Cropper用上下文, Activity或Fragment
    Object getCropContext();

    // 图片裁剪完成业务逻辑，Single和Multiple do different business
    void onPhotoCropped(Uri uri);
    void onPhotoCropped(Uri[] uris);

    void onCropCancel();

    void onCropFailed(String message);
}
