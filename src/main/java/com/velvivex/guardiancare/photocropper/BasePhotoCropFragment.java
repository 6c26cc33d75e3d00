/*
 * Base fragment that lets a subclass get a photo from the camera or a picker and have it cropped,
 * acting as its own CropHandler. choosePhotoMenu shows a two-item dialog, and the chosen item
 * starts the matching intent. The result comes back through onActivityResult to
 * CropHelper.handleResult, which calls the subclass's CropHandler methods. Subclasses supply
 * getCropParams and the photo callbacks.
 */
package com.velvivex.guardiancare.photocropper;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;

import com.velvivex.guardiancare.R;
import com.velvivex.guardiancare.common.ZDialogFragment;
import com.velvivex.guardiancare.common.ZFragment;

public abstract class BasePhotoCropFragment extends ZFragment implements CropHandler {
	private static final String CHOOSE_MENU_TAG = "getPhotoMenu";

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		CropHelper.handleResult(this, requestCode, resultCode, data);
	}

	@Override
	public Fragment getContext() {
		return this;
	}
	
	@Override
	public void onDestroyView() {
		// The menu is dismissed along with the view so it doesn't outlive the fragment's UI.
		closeMenu();
		
		super.onDestroyView();
	}

	@Override
	public void onDestroy() {
		if (getCropParams() != null)
			CropHelper.clearCachedCropFile(getCropParams().uri);

		super.onDestroy();
	}
	
	protected void choosePhotoMenu() {
		ZDialogFragment.MenuDialogFragment menu = ZDialogFragment.MenuDialogFragment.newInstance(null, R.array.menu_photo, new ZDialogFragment.OnMenuClickListener() {
			@Override
			public void onClickItem(DialogInterface dialog, int menuItemId) {
				switch (menuItemId) {
				// Item 0 starts the camera; buildCaptureIntent also sets getCropParams().uri to
				// the file the camera is asked to write, so getCropParams() must not be null here.
				case 0: {
					hideSoftInput();
					Intent intent = CropHelper.buildCaptureIntent(getCropParams());
					startActivityForResult(intent, CropHelper.REQUEST_CAMERA);
					break;
				}
				// Item 1 opens a content picker; buildCropFromGalleryIntent points
				// getCropParams().uri at a new empty cache file that handleResult later uses.
				case 1: {
					hideSoftInput();
					CropHelper.clearCachedCropFile(getCropParams().uri);
					final Intent intent = CropHelper.buildCropFromGalleryIntent(getActivity(), getCropParams());
					startActivityForResult(intent, CropHelper.REQUEST_CROP);
					break;
				}

				default:
					break;
				}
			}
		});
		menu.show(getFragmentManager(), CHOOSE_MENU_TAG);
	}
	
	protected void closeMenu() {
		DialogFragment dlg = (DialogFragment) getFragmentManager().findFragmentByTag(CHOOSE_MENU_TAG);
		if (dlg != null) {
			// dismissAllowingStateLoss works even after the state is saved, when a plain dismiss
			// would throw.
			dlg.dismissAllowingStateLoss();
		}
	}
}
