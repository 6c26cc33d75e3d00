/*
 * A fragment base class that runs the choose-photo flow. It shows a two-item menu, asks for the
 * needed permission, and then launches either the camera or an image picker. It passes itself to
 * CropHelper as the CropHandler and its context. Every activity result goes through
 * CropHelper.handleResult, which calls back into the subclass's CropParams and result methods. The
 * menu dialog is found again by its tag, so it can be dismissed before the view is torn down.
 */
package com.velvivex.itofoolibrary.photocropper;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.velvivex.itofoolibrary.R;
import com.velvivex.itofoolibrary.common.BaseFragment;
import com.velvivex.itofoolibrary.common.ZDialogFragment;
import com.velvivex.itofoolibrary.common.ZFragment;
import com.velvivex.itofoolibrary.network.Network;
import com.velvivex.itofoolibrary.util.PermissionUtility;
import com.velvivex.itofoolibrary.util.SPUtility;

public abstract class BasePhotoCropFragment extends ZFragment implements CropHandler {
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		// All request codes are forwarded. handleResult reacts only to the crop, camera and
		// crop-activity codes, so results meant for other features pass through untouched.
		CropHelper.handleResult(this, requestCode, resultCode, intent);
	}

	@Override
	public BaseFragment getCropContext() {
		// CropHelper treats this Fragment as the host. It takes the Context from it and starts the
		// crop activity with the Fragment overload, so the crop result returns to onActivityResult
		// above.
		return this;
	}

	@Override
	public void onDestroyView() {
		// The menu is dismissed before super tears the view down.
		closeMenu();
		super.onDestroyView();
	}

	@Override
	public void onDestroy() {
		// Subclasses may return null params; the cached file is cleared only when params exist.
		if (getCropParams() != null) {
			CropHelper.clearCachedCropFile(getCropParams().uri);
		}

		super.onDestroy();
	}


	protected void choosePhotoMenu() {
		ZDialogFragment.MenuDialogFragment dialog =
				ZDialogFragment.MenuDialogFragment.newInstance(null, R.array.menu_photo, new ZDialogFragment.OnMenuClickListener() {
					@Override
					public void onClickItem(DialogInterface dialog, int which) {
						// The index of the tapped item in R.array.menu_photo. Index 0 opens the
						// camera and index 1 opens the gallery; any other index does nothing.
						switch (which) {
							case 0: {
								hideSoftInput();
								requestCapturePermission(new PermissionUtility.IPermissionCallback() {
									@Override
									public void onGranted() {
										if (Network.getInstance().getTrial() == 1) {
											SPUtility.putBoolean("notShowTrialTipsDialog", true);
										}

										// buildCaptureIntent inserts a MediaStore row and stores
										// its uri in params.uri. The REQUEST_CAMERA result handler
										// later reads and reports that same uri.
										Intent captureIntent = CropHelper.buildCaptureIntent(getCropParams());
										startActivityForResult(captureIntent, CropHelper.REQUEST_CAMERA);
									}
								});
							}
							break;

							case 1: {
								hideSoftInput();
								requestExternalStoragePermission(new PermissionUtility.IPermissionCallback() {
									@Override
									public void onGranted() {
										// On API 33 and above, the system photo picker is used
										// with isMatisse false, so the result is read from the
										// intent's ClipData or data. Otherwise Matisse is used
										// with isMatisse true. The flag must be set before
										// launching because the result handler uses it to choose
										// the parser.
										if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
											getCropParams().isMatisse = false;
											Intent pickIntent = CropHelper.buildImagePickerIntent(getCropParams());
											startActivityForResult(pickIntent, CropHelper.REQUEST_CROP);
										}
										else {
											getCropParams().isMatisse = true;
											CropHelper.startImagePicker(BasePhotoCropFragment.this, getCropParams().multipleLimited, CropHelper.REQUEST_CROP);
										}
									}
								});
							}
							break;
						}
					}
				});
		// The tag lets closeMenu find this dialog later.
		dialog.show(getFragmentManager(), CHOOSE_MENU_TAG);
	}

	private static final String CHOOSE_MENU_TAG = "getPhotoMenu";

	protected void closeMenu() {
		FragmentManager manager = getFragmentManager();
		// The dialog is dismissed only while the manager is alive and the fragment is resumed; in
		// any other state it is left as it is.
		if (!manager.isDestroyed() && isResumed()) {
			DialogFragment fragment = (DialogFragment) manager.findFragmentByTag(CHOOSE_MENU_TAG);
			if (fragment != null) {
				fragment.dismiss();
			}
		}
	}
}
