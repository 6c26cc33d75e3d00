package com.velvivex.guardiancare.photocropper;

import android.net.Uri;
import android.support.v4.app.Fragment;

/**
 * Callbacks CropHelper.handleResult uses to read the crop params and report the outcome.
 */
public interface CropHandler {
	/**
     * @return your parameters
     */
    public CropParams getCropParams();

    /**
     * @return your context
     */
    public Fragment getContext();

    /**
     * if crop photo success, call <code><pre>
     * CropHandler#onPhotoCropped(Uri uri)
     * </pre></code>
     * @param uri photo's Uri
     */
    public void onPhotoCropped(Uri uri);
    
    /**
     * Multi-selection result; params.uri is set to the first entry.
     */
    public void onPhotoCropped(Uri[] uris);

    /**
     * if you chancel edit photo, call <code><pre>
     * CropHandler#onCropCancel()
     * </pre></code>
     */
    public void onCropCancel();

    /**
     * if edit photo failed, call <code><pre>
     * CropHandler#onCropFailed()
     * </pre></code>
     */
    public void onCropFailed(String message);
}
