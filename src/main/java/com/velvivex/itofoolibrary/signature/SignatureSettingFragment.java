/*
 * Screen for viewing, replacing and deleting the current user's signature image. SignatureModel
 * holds targetPhoto (the server signature), targetLocalFile (the URI string of a newly drawn one)
 * and targetDeletedPhoto. Tapping the image opens SignatureActivity with the current image; its
 * result reaches onSigned through onActivityResult and enables Done. Done uploads through
 * User.editSignature and receives the outcome in onResult as an observer. The delete button asks
 * for confirmation and then calls User.deleteSignature. Both network results are handled through
 * runOnResume, and each hides its progress dialog by tag.
 */
package com.velvivex.itofoolibrary.signature;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.velvivex.itofoo.eventparse.SignatureModel;
import com.velvivex.itofoo.fileprovider.FileProviderUtility;
import com.velvivex.itofoo.protocol.ItofooProtocol;
import com.velvivex.itofoolibrary.R;
import com.velvivex.itofoolibrary.common.BaseFragment;
import com.velvivex.itofoolibrary.common.RoundCornerImageView;
import com.velvivex.itofoolibrary.common.ZDialogFragment;
import com.velvivex.itofoolibrary.common.ZFragment;
import com.velvivex.itofoolibrary.data.User;
import com.velvivex.itofoolibrary.data.UserInfo;
import com.velvivex.itofoolibrary.data.UserInfoList;
import com.velvivex.itofoolibrary.event.SignatureActivity;
import com.velvivex.itofoolibrary.event.SignatureFragment;
import com.velvivex.itofoolibrary.network.Network;
import com.velvivex.itofoolibrary.util.BabyUtility;

import java.io.File;

import org.json.JSONObject;

public class SignatureSettingFragment extends ZFragment
				implements SignatureFragment.ISignatureCallback, User.UserChangeObserver {
	/**
	 * Fragment tags let each dialog be shown and later found or hidden by name.
	 */
	private static final String TAG_DELETE_PROGRESS = "delete_progress";
	private static final String TAG_DELETE_FAILED = "delete_failed";
	private static final String TAG_DELETE_ALERT = "delete_alert";
	private static final String TAG_EDIT_PROGRESS = "edit_progress";
	private static final String TAG_EDIT_FAILED = "edit_failed";
	
	
	RoundCornerImageView mSignatureView;
	ImageButton mBtnDelete;
	View mDoSignLayer;
	View mTipReset;
	
	SignatureModel mSignModel;
	
	/**
	 * A new User is created for each edit or delete. For an edit this fragment registers as its
	 * observer and is removed again in onResult.
	 */
	User mUser; // to editSignature

	public static SignatureSettingFragment newInstance() {
		Bundle args = new Bundle();

		SignatureSettingFragment fragment = new SignatureSettingFragment();
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mSignModel = new SignatureModel();
		// Null when the user has no info entry or an empty signature.
		mSignModel.targetPhoto = getCurrentUserSignatureURL();
	}
	
	private String getCurrentUserSignatureURL() {
		UserInfoList userInfoList = UserInfoList.getInstance();
		// Looked up by the user id currently held by Network.
		UserInfo userInfo = userInfoList.getUserInfoById(Network.getInstance().getUserId());
		if (userInfo == null || TextUtils.isEmpty(userInfo.signature)) {
			return null;
		}
		return userInfo.signature;
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View contentView = inflater.inflate(R.layout.signature_setting, null);
		return contentView;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		super.setBackButton();
		super.setCustomTitle(R.string.setting_signature);

		super.setRightTextButton(R.string.done, new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				onClickDone();
			}
		});
		
		// Done stays disabled until onSigned reports a change.
		super.enableRightTextButton(false);

		mDoSignLayer = view.findViewById(R.id.doSignLayer);
		mTipReset = view.findViewById(R.id.tipReset);
		
		mSignatureView = (RoundCornerImageView) view.findViewById(R.id.signatureView);
		mSignatureView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				SignatureActivity.startForResult(SignatureSettingFragment.this, getCurrentSignURI(), false);
			}
		});
		
		mBtnDelete = (ImageButton)view.findViewById(R.id.delete);
		mBtnDelete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final ZDialogFragment.ZAlertOkCancelFragment dlg = ZDialogFragment.ZAlertOkCancelFragment.newInstance(R.string.app_name,
						R.string.setting_signature_delete_alert, null);
				dlg.setListener(new ZDialogFragment.OnDialogButtonClickListener() {
					
					@Override
					public void doPositiveClick() {
						dlg.dismiss();
						deleteSign();
					}
					
					@Override
					public void doNegativeClick() {
					}
				});
				dlg.show(getFragmentManager(), TAG_DELETE_ALERT);
			}
		});
		
		// Runs after the views are looked up, because both methods use them.
		updateSignature();
		updateButtonStatus();
	}
	
	private void updateSignature() {
		if (mSignModel.hasPhoto() == false) {
			mDoSignLayer.setVisibility(View.VISIBLE);
			mTipReset.setVisibility(View.INVISIBLE);
			mSignatureView.setImageBitmap(null);
		} else {
			mDoSignLayer.setVisibility(View.GONE);
			mTipReset.setVisibility(View.VISIBLE);
			// A server photo takes precedence over a local file when both are set.
			if (!TextUtils.isEmpty(mSignModel.targetPhoto)) {
				BabyUtility.displayPhotoImage(mSignModel.targetPhoto, mSignatureView);
			} else if (!TextUtils.isEmpty(mSignModel.targetLocalFile)) {
				BabyUtility.displayPhotoFile(mSignModel.targetLocalFile, mSignatureView);
			}
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// request code used for the signature screen
		if (requestCode == 4001) {
			if (resultCode == Activity.RESULT_OK) {
				if (data != null) {
					Bundle args = data.getBundleExtra("args");
					if (args != null) {
						// The returned bundle carries the drawn image as a Uri under "signature"
						// plus a "note" string.
						onSigned((Uri)args.getParcelable("signature"), args.getString("note"));
					}
				}
			}
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public void onSigned(Uri uri, String note) {
		
		// The existing server photo moves to targetDeletedPhoto. After one re-sign targetPhoto is
		// null, so signing again keeps the first value.
		if (!TextUtils.isEmpty(mSignModel.targetPhoto)) {
			// remove the origin one
			mSignModel.targetDeletedPhoto = mSignModel.targetPhoto;
			mSignModel.targetPhoto = null;
		}
		
		// A null uri means the signature was cleared. Done is still enabled afterwards, but
		// onClickDone returns early while targetLocalFile is empty.
		if (uri == null) {
			mDoSignLayer.setVisibility(View.VISIBLE);
			mTipReset.setVisibility(View.INVISIBLE);
			mSignatureView.setImageBitmap(null);
			mSignModel.targetLocalFile = null;
		} else {
			mDoSignLayer.setVisibility(View.INVISIBLE);
			mTipReset.setVisibility(View.VISIBLE);
			mSignatureView.setImageURI(uri);
			mSignModel.targetLocalFile = uri.toString();
		}
		
		onSignChanged();
	}

	private void onSignChanged() {
		super.enableRightTextButton(true);
	}
	
	private void onClickDone() {
		// Nothing is uploaded unless a new local signature exists.
		if (TextUtils.isEmpty(mSignModel.targetLocalFile)) {
			return;
		}
		
		ZDialogFragment.ZProgressDialogFragment.showProgressDelay(this, TAG_EDIT_PROGRESS, false, 1000);
        mUser = new User();
        mUser.addObserver(this);
		// The stored URI string is parsed back into a Uri for the upload.
		mUser.editSignature(Uri.parse(mSignModel.targetLocalFile));
	}

	@Override
	public void onResult(ItofooProtocol.RequestCommand commandCode, final int errorCode) {
		runOnResume(new BaseFragment.DoItOnResume() {
			@Override
			public void doIt() {
				ZDialogFragment.ZProgressDialogFragment.hideDelayedProgress(getFragmentManager(), TAG_EDIT_PROGRESS);
				// The observer is removed on every result, success or failure.
				mUser.removeObserver(SignatureSettingFragment.this);
				if (errorCode == 0) {
					// With no back-stack entries, RESULT_OK is set on the hosting activity before
					// popping, so its caller sees the success.
					if (getFragmentManager().getBackStackEntryCount() <= 0) {
						getActivity().setResult(Activity.RESULT_OK);
					}
					popSelfFragment();
				} else if (errorCode == 1091) {
					// nothing changed, no alert
				} else {
					ZDialogFragment.showAlert(SignatureSettingFragment.this, R.string.setting_signature_save_failed, TAG_EDIT_FAILED);
				}
			}
		});
	}

	private Uri getCurrentSignURI() {
		// For a server photo, the image loader's disk-cache file for the formatted URL becomes a
		// content URI through FileProviderUtility.fixUri. If that file is not cached, null is
		// returned and the local file is not consulted.
		ImageLoader imgLoader = mSignatureView.getImageLoader();
		if (!TextUtils.isEmpty(mSignModel.targetPhoto)) {
			String url = BabyUtility.formatPhotoUrl(mSignModel.targetPhoto);
			File cacheFile = imgLoader.getDiskCache().get(url);
			if (cacheFile != null) {
				Uri uri = FileProviderUtility.fixUri(getActivity(), cacheFile, null);
				return uri;
			}
		} else if (!TextUtils.isEmpty(mSignModel.targetLocalFile)) {
			return Uri.parse(mSignModel.targetLocalFile);
		}
		return null;
	}

	private void deleteSign() {
		ZDialogFragment.ZProgressDialogFragment.showProgressDelay(this, TAG_DELETE_PROGRESS, false, 1000);
		mUser = new User();
		// Deletion registers no observer; its result arrives through this OnOpResult callback.
		mUser.deleteSignature(new Network.OnOpResult() {
			@Override
			public void onOpResult(long taskId, String result, JSONObject param, final int error) {
				runOnResume(new BaseFragment.DoItOnResume() {
					@Override
					public void doIt() {
						ZDialogFragment.ZProgressDialogFragment.hideDelayedProgress(getFragmentManager(), TAG_DELETE_PROGRESS);
						if (error == 0) {
							// Both sources are cleared on success, so updateSignature shows the
							// empty state; targetDeletedPhoto is left as it was.
							mSignModel.targetPhoto = null;
							mSignModel.targetLocalFile = null;
							updateSignature();
							updateButtonStatus();
							enableRightTextButton(false);
						} else if (error == 1091) {
							// nothing changed, no alert
						} else {
							ZDialogFragment.showAlert(SignatureSettingFragment.this, R.string.setting_signature_delete_failed, TAG_DELETE_FAILED);
						}
					}
				});
				
			}
		});
		
	}
	
	private void updateButtonStatus() {
		// Reads the signature from UserInfoList rather than from mSignModel, so the button follows
		// the cached user info.
		mBtnDelete.setEnabled(!TextUtils.isEmpty(getCurrentUserSignatureURL()));
	}
}
