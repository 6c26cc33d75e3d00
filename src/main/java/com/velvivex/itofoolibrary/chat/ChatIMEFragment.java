/*
 * Abstract chat fragment that turns the input box's gallery and camera requests into permission
 * checks followed by external activities, and hands every activity result to CropHelper with
 * itself as the CropHandler. onCreate prepares one shared CropParams with cropping off and
 * multi-select capped at getMaxPhotosCount, and getCropParams returns that same object to the
 * helper. Its uri is kept across fragment recreation through the saved-state bundle.
 */
package com.velvivex.itofoolibrary.chat;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.widget.Toast;

import com.velvivex.itofoolibrary.R;
import com.velvivex.itofoolibrary.common.BaseFragment;
import com.velvivex.itofoolibrary.common.ZDialogFragment;
import com.velvivex.itofoolibrary.network.Network;
import com.velvivex.itofoolibrary.photocropper.CropHandler;
import com.velvivex.itofoolibrary.photocropper.CropHelper;
import com.velvivex.itofoolibrary.photocropper.CropParams;
import com.velvivex.itofoolibrary.util.PermissionUtility;
import com.velvivex.itofoolibrary.util.SPUtility;

public abstract class ChatIMEFragment extends ImeDetectFragment
	implements IMEModel.IIMEStateDelegate,
	           ChatInputBox.IInterfaceSendMessage,
			   ChatInputBox.IInterfacePicture,
	           ChatInputBox.IInterfaceTakePhoto,
	           CropHandler {
	private static final String ARG_KEY_CROP_PARAM_URI = "crop_param_uri";
	/**
	 * Shared with CropHelper through getCropParams. picture and takePhoto read and modify it, so
	 * it must be set in onCreate before either runs.
	 */
	protected CropParams mCropParams;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mCropParams = new CropParams();
		mCropParams.crop = false;
		mCropParams.allowMultiple = true;//allow multiple in gallery
		// Read through the overridable getMaxPhotosCount, so a subclass override changes the cap;
		// the default gives 20.
		mCropParams.multipleLimited = getMaxPhotosCount();//max count to allow

		if (savedInstanceState != null) {
			// Restores the uri stored by onSaveInstanceState, so it is not lost if the fragment is
			// recreated while a picker or camera activity is in front.
			mCropParams.uri = (Uri) savedInstanceState.getParcelable(ARG_KEY_CROP_PARAM_URI);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (mCropParams.uri != null) {
			outState.putParcelable(ARG_KEY_CROP_PARAM_URI, mCropParams.uri);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Results for every request code go to CropHelper, not only those for 127 and 128.
		CropHelper.handleResult(this, requestCode, resultCode, data);
	}

	@Override
	public CropParams getCropParams() {
		return mCropParams;
	}

	@Override
	public void picture() {
		requestExternalStoragePermission(new PermissionUtility.IPermissionCallback() {
			@Override
			public void onGranted() {
				// From API 33 (TIRAMISU) the helper builds an intent that this fragment starts
				// itself; on older versions the helper starts the picker with the multipleLimited
				// count. Both paths use request code 127.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
					getCropParams().isMatisse = false;
					Intent intent = CropHelper.buildImagePickerIntent(getCropParams());
					startActivityForResult(intent, 127);
				} else {
					getCropParams().isMatisse = true;
					CropHelper.startImagePicker(ChatIMEFragment.this, getCropParams().multipleLimited, 127);
				}
			}
		});
	}

	@Override
	public void takePhoto() {
		requestCapturePermission(new PermissionUtility.IPermissionCallback() {
			@Override
			public void onGranted() {
				if (Network.getInstance().getTrial() == 1) {
					SPUtility.putBoolean("notShowTrialTipsDialog", true);
				}
				Intent intent = CropHelper.buildCaptureIntent(getCropParams());
				// Camera capture uses request code 128, which lets its result be told apart from
				// the gallery picker's 127.
				startActivityForResult(intent, 128);
			}
		});
	}

	@Override
	public void onCropCancel() {
	}

	@Override
	public void onCropFailed(String message) {
	}

	@Override
	public BaseFragment getCropContext() {
		return this;
	}

	protected void showAlertPhotosNumberLimited() {
		// With the default cap, the format argument is 20.
		toast(String.format(getString(R.string.max_photo_alert), getMaxPhotosCount()));
	}

	public int getMaxPhotosCount() {
		return 20;
	}

	public void toast(String string) {
		Toast.makeText(getActivity(), string, Toast.LENGTH_LONG).show();
	}

	public void showAlert(String error) {
		ZDialogFragment.ZAlertDialogFragment frag = ZDialogFragment.ZAlertDialogFragment.newInstance(error, new ZDialogFragment.OnDialogButtonClickListener() {

			@Override
			public void doPositiveClick() {
			}

			@Override
			public void doNegativeClick() {
			}
		});
		// Both buttons do nothing, so the dialog only shows the message until it is dismissed.
		frag.show(getFragmentManager(), "tag_chat_fragment_alert");
	}
}
