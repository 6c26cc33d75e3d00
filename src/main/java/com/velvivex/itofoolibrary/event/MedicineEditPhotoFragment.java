/*
 * Edits the photos and note text of a medicine record, holding at most three photos split into
 * uploaded URL photos and local URI strings, plus the URL photos the user removed. Arguments seed
 * these lists from an encoded MedicineV2 and optional picked URIs, and saved state replaces them
 * after recreation. A grid shows URL photos, then local ones, then an add tile while there is
 * room. Picking, previewing and deleting each change the lists, then recompute the photo count and
 * the picker's remaining limit. Done packs the three lists and the text into a Bundle for a target
 * fragment or for the activity.
 */
package com.velvivex.itofoolibrary.event;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.velvivex.itofoo.eventparse.MedicineV2;
import com.velvivex.itofoolibrary.PreviewPhotoActivity;
import com.velvivex.itofoolibrary.PreviewPhotoFragment;
import com.velvivex.itofoolibrary.R;
import com.velvivex.itofoolibrary.common.BaseFragment;
import com.velvivex.itofoolibrary.common.WebImageView;
import com.velvivex.itofoolibrary.common.ZDialogFragment;
import com.velvivex.itofoolibrary.photocropper.BasePhotoCropFragment;
import com.velvivex.itofoolibrary.photocropper.CropParams;
import com.velvivex.itofoolibrary.util.BabyUtility;

import java.util.ArrayList;

public class MedicineEditPhotoFragment extends BasePhotoCropFragment {
	/**
	 * Caps URL plus local photos together; the grid shows its add tile only while the count is
	 * below this.
	 */
	public static final int MAX_PHOTOS = 3;
	
	/**
	 * These result keys are written on Done and also read back from the preview activity's result.
	 */
	public static final String RES_KEY_LOCAL_PHOTOS="localPhotos";
	public static final String RES_KEY_DELETED_PHOTOS="deletedPhotos";
	public static final String RES_KEY_URL_PHOTOS="urlPhotos";
	public static final String RES_KEY_CONTENT="content";
	
	private static final String ARG_KEY_INIT_MEDICINE_V2 = "medicine_v2";
	private static final String ARG_KEY_URI = "uri";
	private static final String ARG_KEY_URIS = "uris";
	private static final String ARG_KEY_PHOTO_NUMBER = "photo_number";
	private static final String ARG_KEY_LOCAL_PHOTOS = "local_photos";
	private static final String ARG_KEY_URL_PHOTOS = "url_photos";
	private static final String ARG_KEY_DELETED_PHOTOS = "deleted_photos";
	private static final String ARG_KEY_CROP_PARAM_URI = "crop_param_uri";

	private MedicineV2 mInitMedicineV2;
	/**
	 * Cached count of mUrlPhotos plus mLocalPhotos; the adapter sizes the grid from it, so it is
	 * recomputed after every list change.
	 */
	private int mNphotos;
	private ArrayList<String> mLocalPhotos;
	/**
	 * URL strings taken out of mUrlPhotos, kept so they are reported back on Done; removed local
	 * photos are not recorded.
	 */
	private ArrayList<String> mDeletedPhoto;
	private ArrayList<String> mUrlPhotos;

	/**
	 * Picker settings; multipleLimited is kept at MAX_PHOTOS minus the current count so a
	 * multi-pick can only fill free slots.
	 */
	private CropParams mCropParams;
	
	private GridView mPhotoList;
	private PhotoListAdapter mPhotoListAdapter;
	private EditText mTextView;
	
	public static MedicineEditPhotoFragment newInstance(Bundle args) {
		MedicineEditPhotoFragment fragment = new MedicineEditPhotoFragment();
		fragment.setArguments(args);
		return fragment;
	}
	public static Bundle createArguments(MedicineV2 v2, Uri uri) {
		Bundle args = createArguments(v2);
		args.putParcelable(ARG_KEY_URI, uri);
		return args;
	}
	public static Bundle createArguments(MedicineV2 v2, Uri[] uris) {
		Bundle args = createArguments(v2);
		// putParcelableArray takes a Parcelable[], so the Uri array is copied element by element.
		Parcelable[] parrays = new Parcelable[uris.length];
		for (int i=0; i< uris.length; i++) {
			parrays[i] = uris[i];
		}
		args.putParcelableArray(ARG_KEY_URIS, parrays);
		return args;
	}
	/**
	 * v2 must be non-null; onCreate decodes it and, with no saved state, reads its fields without
	 * a null check.
	 */
	public static Bundle createArguments(MedicineV2 v2) {
		Bundle args = new Bundle();
		args.putString(ARG_KEY_INIT_MEDICINE_V2, v2.encodeToString());
		return args;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mInitMedicineV2 = null;
		mNphotos = 0;
		mLocalPhotos = new ArrayList<String>();
		mDeletedPhoto = new ArrayList<String>();
		mUrlPhotos = new ArrayList<String>();
		mCropParams = new CropParams();
		// No cropping; picked images are used as chosen, and several can be picked up to the
		// limit.
		mCropParams.crop = false;
		mCropParams.allowMultiple = true;	
		mCropParams.multipleLimited = MAX_PHOTOS;
		
		Bundle args = getArguments();
		if (args != null) {
			mInitMedicineV2 = MedicineV2.decodeByString(args.getString(ARG_KEY_INIT_MEDICINE_V2));
			Uri photo = args.getParcelable(ARG_KEY_URI);
			if (photo != null) {
				mLocalPhotos.add(photo.toString());
				// mUrlPhotos is still empty here, so the count equals the number of local entries.
				mNphotos = mLocalPhotos.size() + getURLphotoNum();
			}

			Parcelable[] plist = args.getParcelableArray(ARG_KEY_URIS);
			if (plist!=null) {
				// Stops once the count reaches MAX_PHOTOS: a single URI plus four array URIs keeps
				// the single one and the first two from the array.
				for (int i=0; i<plist.length && mNphotos<MAX_PHOTOS; i++) {
					Parcelable pitem = plist[i];
					// Entries that are null or not a Uri are skipped.
					if (pitem!=null && pitem instanceof Uri) {
						Uri uri = (Uri) pitem;
						mLocalPhotos.add(uri.toString());
						mNphotos = mLocalPhotos.size() + getURLphotoNum();						
					}
				}				
			}
			mCropParams.multipleLimited = MAX_PHOTOS-mNphotos;
		}
		
		// Restored lists replace the argument-derived lists entirely; the medicine's photos are
		// not merged again.
		if (savedInstanceState != null) {
			mNphotos = savedInstanceState.getInt(ARG_KEY_PHOTO_NUMBER);
			mLocalPhotos = savedInstanceState.getStringArrayList(ARG_KEY_LOCAL_PHOTOS);
			mDeletedPhoto = savedInstanceState.getStringArrayList(ARG_KEY_DELETED_PHOTOS);
			mUrlPhotos = savedInstanceState.getStringArrayList(ARG_KEY_URL_PHOTOS);
			Uri cameraFile = savedInstanceState.getParcelable(ARG_KEY_CROP_PARAM_URI);
			if (cameraFile != null) {
				mCropParams.uri = cameraFile; 
			}
		} else {
			// Argument URIs sit at the front of mLocalPhotos, since the medicine's local photos
			// are appended after them; this count lets trimming remove only those.
			int nArgPhotos = mLocalPhotos.size();
			// The photo lists take priority; the single medicinePhoto is used only when both lists
			// are null.
			if (mInitMedicineV2.mPhotos != null || mInitMedicineV2.localPhotos != null) {
				//local photos
				if (mInitMedicineV2.localPhotos != null && !mInitMedicineV2.localPhotos.isEmpty()) {
					mLocalPhotos.addAll(mInitMedicineV2.localPhotos);
				}
				
				//deleted photos
				if (mInitMedicineV2.deletedPhotos != null && !mInitMedicineV2.deletedPhotos.isEmpty()) {
					mDeletedPhoto.addAll(mInitMedicineV2.deletedPhotos);
				}
				
				//online photos
				if (mInitMedicineV2.mPhotos != null && !mInitMedicineV2.mPhotos.isEmpty()) {
					mUrlPhotos.addAll(mInitMedicineV2.mPhotos);
				}
				
				mNphotos = mUrlPhotos.size() + mLocalPhotos.size();
				
			} else if (mInitMedicineV2.medicinePhoto != null) {
				mNphotos = 1;
				mUrlPhotos.add(mInitMedicineV2.medicinePhoto);
			}
			// Argument photos that no longer fit beside the medicine's own photos are dropped,
			// last ones first.
			mNphotos = mLocalPhotos.size() + getURLphotoNum();
			// Example: two argument URIs and two URL photos give 4; index 1 is removed, leaving 3.
			// The medicine's own photos are never trimmed, so the count can stay above MAX_PHOTOS
			// when they alone exceed it.
			while (mNphotos > MAX_PHOTOS && nArgPhotos > 0) {
				mLocalPhotos.remove(--nArgPhotos);
				mNphotos--;
			}
		}
	}
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.medicine_editphoto, null);
		return root;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		super.setCustomTitle(R.string.event_medicine_authorization_detail);
		super.setBackButton();
		super.setRightTextButton(R.string.done, new View.OnClickListener() {
			public void onClick(View v) {
				onClickDone();
			}
		});
		
		mTextView = (EditText)view.findViewById(R.id.extractEditText_photo);
		mTextView.setFocusable(true);
		mTextView.setFocusableInTouchMode(true);
		mPhotoList = (GridView) view.findViewById(R.id.gridView_photos);
		// Recomputed here because onCreate may have restored the lists from saved state.
		mNphotos = mLocalPhotos.size() + getURLphotoNum();
		mCropParams.multipleLimited = MAX_PHOTOS-mNphotos;
		mPhotoListAdapter = new PhotoListAdapter();
		mPhotoList.setAdapter(mPhotoListAdapter);
		updateSaveBtnState();
		
		// The text is set only on first creation; after recreation the EditText restores its own
		// text.
		if (savedInstanceState == null) {
			mTextView.setText(mInitMedicineV2.content);

			if (!TextUtils.isEmpty(mInitMedicineV2.content)) {
				// Places the cursor after the existing text.
				mTextView.setSelection(mInitMedicineV2.content.length());
			}
		}
	}
	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt(ARG_KEY_PHOTO_NUMBER, mNphotos);
		outState.putStringArrayList(ARG_KEY_LOCAL_PHOTOS, mLocalPhotos);
		outState.putStringArrayList(ARG_KEY_DELETED_PHOTOS, mDeletedPhoto);
		outState.putStringArrayList(ARG_KEY_URL_PHOTOS, mUrlPhotos);
		// The picker URI is kept so a pick that is still in progress can be matched after
		// recreation.
		if (mCropParams.uri != null) {
			outState.putParcelable(ARG_KEY_CROP_PARAM_URI, mCropParams.uri);
		}
	}
	
	private int getURLphotoNum() {
		// mUrlPhotos can be replaced by lists read from a Bundle, so a null list counts as zero.
		return mUrlPhotos==null ? 0 : mUrlPhotos.size();
	}

	private void updateSaveBtnState() {
	}
	
	private void onClickDone() {
		Bundle args = new Bundle();

		args.putStringArrayList(RES_KEY_LOCAL_PHOTOS, mLocalPhotos);
		args.putStringArrayList(RES_KEY_URL_PHOTOS, mUrlPhotos);
		args.putStringArrayList(RES_KEY_DELETED_PHOTOS, mDeletedPhoto);
		args.putString(RES_KEY_CONTENT, mTextView.getText().toString());

		Intent i = new Intent();
		i.putExtra("args", args);
		Fragment target = getTargetFragment();
		// A target fragment implementing the callback gets the result directly and this fragment
		// pops itself; otherwise the hosting activity returns the result and finishes.
		if (target != null && target instanceof BaseFragment.Callback) {
			((BaseFragment.Callback)target).onFragmentResult(getTargetRequestCode(), Activity.RESULT_OK, i);
			popSelfFragment();
		} else {
			getActivity().setResult(Activity.RESULT_OK, i);
			getActivity().finish();
		}
	}
	
	class PhotoListAdapter extends BaseAdapter{

		@Override
		public int getCount() {
			// One extra cell for the add tile while below the cap: 2 photos give 3 cells, with the
			// add tile at position 2.
			if (mNphotos<MAX_PHOTOS) {
				return mNphotos + 1;
			} else {
				return mNphotos;
			}
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View row = null;
			// Every call inflates a fresh row; convertView is not reused.
			ViewHolder holder = new ViewHolder();
			// Position equal to the count marks the add tile, which exists only when getCount
			// added it.
			if (position == mNphotos) {
				LayoutInflater inflater = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				row = inflater.inflate(R.layout.editphoto_additem, null);
				holder.btnAdd = (ImageButton)row.findViewById(R.id.imagebutton_addphoto);
				holder.btnAdd.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						onClickAddPhoto();
					}
				});
			} else {
				LayoutInflater inflater = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				row = inflater.inflate(R.layout.editphoto_photoitem, null);
				row.setOnClickListener(new View.OnClickListener(){
					public void onClick(View v) {
						ViewHolder holder = (ViewHolder)v.getTag();
						if (holder != null) {
							// The position comes from the image tag set further down, not from the
							// getView argument.
							Integer curPos = (Integer)holder.image.getTag();
							if (curPos != null) {
								onClickPhoto(curPos);
							}
						}
					}
				});
				row.setOnLongClickListener(new View.OnLongClickListener(){
					public boolean onLongClick(View v) {
						ViewHolder holder = (ViewHolder)v.getTag();
						if (holder != null) {
							Integer curPos = (Integer)holder.image.getTag();
							if (curPos != null) {
								onLongClickPhoto(curPos);
							}
						}
						return true;
					}				
				});
				holder.image = (WebImageView)row.findViewById(R.id.imageView_editphoto);
			}
			row.setTag(holder);
			
			if (position != mNphotos) {
				int nHeight = holder.image.getMeasuredHeight();
				int nWidth = holder.image.getMeasuredWidth();
				if (nHeight==0 || nWidth==0){
					nHeight = holder.image.getHeight();
					nWidth = holder.image.getWidth();
				}
				if (nHeight==0 || nWidth==0){
					FrameLayout imageParent = (FrameLayout) holder.image.getParent();
					ViewGroup.LayoutParams params = imageParent.getLayoutParams();
					if (params!=null){
						nHeight = params.height;
						nWidth = params.width;
					}
				}
				holder.image.setPadding(0, 0, 0, 0);
				holder.image.setScaleType(ImageView.ScaleType.CENTER_CROP);
				
				int URLphotoNum = getURLphotoNum();
				// URL photos fill the first positions and local photos follow: with 1 URL and 2
				// local photos, position 2 maps to local index 1.
				if (position < URLphotoNum) {
					BabyUtility.displayPhotoImage(mUrlPhotos.get(position), holder.image);
				} else {
					BabyUtility.displayPhotoFile(mLocalPhotos.get(position-URLphotoNum), holder.image);
				}
				holder.image.setTag(position);
			}
			return row;
		}
		
		public final class ViewHolder{				
			public WebImageView image;
			public ImageButton btnAdd;
		}
	}
	
	private void doDelele(int curPos) {
		int URLphotoNum = getURLphotoNum();
		// A URL photo is added to the deleted list before removal; a local photo is just dropped.
		if (curPos < URLphotoNum) {
			mDeletedPhoto.add(mUrlPhotos.get(curPos));
			mUrlPhotos.remove(curPos);
		} else {
			mLocalPhotos.remove(curPos-URLphotoNum);
		}

		mNphotos = mLocalPhotos.size() + getURLphotoNum();		
		mCropParams.multipleLimited = MAX_PHOTOS-mNphotos;
		updateSaveBtnState();
		mPhotoListAdapter.notifyDataSetChanged();
	}
	private void onLongClickPhoto(final int curPos) {
		// Deletion runs only when the positive button is pressed.
		ZDialogFragment.ZConfirmDialogFragment.newInstance(R.string.event_photo_suredelete, new ZDialogFragment.OnDialogButtonClickListener(){
			public void doNegativeClick() {
			}
			public void doPositiveClick() {
				doDelele(curPos);

			}
		}).show(getFragmentManager(), "confirmdialog");
	}
	
	private void onClickPhoto(final int curPos) {
		Intent intent = new Intent();
		intent.setClass(getActivity(), PreviewPhotoActivity.class);
		// The preview gets all three lists and the tapped position and sends back edited lists
		// under the RES_KEY names.
		Bundle args = PreviewPhotoFragment.createBundleByArgs(
								mLocalPhotos, 
								mUrlPhotos, 
								mDeletedPhoto, 
								curPos
								);
		intent.putExtra("args", args);
		// request code for the photo preview
		startActivityForResult(intent, 1003);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case 1003:
			if (resultCode == Activity.RESULT_OK) {
				Bundle argus = data.getBundleExtra("args");
				// The preview's lists replace the current ones wholesale, so the count and picker
				// limit are recomputed.
				mLocalPhotos = argus.getStringArrayList(RES_KEY_LOCAL_PHOTOS);				
				mUrlPhotos = argus.getStringArrayList(RES_KEY_URL_PHOTOS);
				mDeletedPhoto = argus.getStringArrayList(RES_KEY_DELETED_PHOTOS);
				mNphotos = mLocalPhotos.size() + getURLphotoNum();
				mCropParams.multipleLimited = MAX_PHOTOS-mNphotos;
				updateSaveBtnState();
				mPhotoListAdapter.notifyDataSetChanged();
			}
			// Returning here keeps request 1003 away from the base class, which handles every
			// other request code.
			return;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	private void onClickAddPhoto() {
		choosePhotoMenu();
	}
	
	private void addImage(Uri uri) {
		// Once full, further URIs are ignored, so a multi-pick past the cap is cut off after the
		// warning toast.
		if (uri!=null && mNphotos<MAX_PHOTOS) {
			mLocalPhotos.add(uri.toString());
			mNphotos = mLocalPhotos.size() + getURLphotoNum();
			mCropParams.multipleLimited = MAX_PHOTOS-mNphotos;
			mPhotoListAdapter.notifyDataSetChanged();
			updateSaveBtnState();
		}
	}
	
	@Override
	public CropParams getCropParams() {
		return mCropParams;
	}
	@Override
	public void onPhotoCropped(Uri uri) {
		if (uri == null) 
			return;
		// Only warns; addImage decides whether the photo fits.
		if (mNphotos+1 > MAX_PHOTOS) {
			showAlertPhotosNumberLimited();
		}
		addImage(uri);
	}

	@Override
	public void onCropFailed(String msg) {
		
	}
	@Override
	public void onCropCancel() {
	}
	
	@Override
	public void onPhotoCropped(Uri[] uris) {
		if (uris == null || uris.length==0) {
			return;
		}
		
		// Example: with 2 photos and 3 picked, 5 exceeds 3, so the toast shows, the first URI is
		// added and the other two are ignored.
		if (mNphotos+uris.length > MAX_PHOTOS) {
			showAlertPhotosNumberLimited();
		}
		for (int i=0; i<uris.length; i++) {
			addImage(uris[i]);
		}
	}
	
	private void showAlertPhotosNumberLimited() {
		// MAX_PHOTOS is formatted into the localized message.
		String strMax = String.format(getString(R.string.max_photo_alert), MAX_PHOTOS);
		Toast.makeText(getActivity(), 
					   strMax, 
					   Toast.LENGTH_LONG).show();		
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Focus goes to the text box on each resume so the keyboard can be shown for it.
		if (!mTextView.isFocused()) {
			mTextView.requestFocus();
		}
		final InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);          
		if (inputMethodManager != null) {
			if (inputMethodManager.isActive(mTextView) ) {
				inputMethodManager.showSoftInput(mTextView, 0);
			} else {
				// When the input method is not yet active for the view, showing the keyboard is
				// posted to run after the view's pending work.
				mTextView.post(new Runnable() {
					public void run() {
						InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
						inputMethodManager.showSoftInput(mTextView, 0);
					}			
				});
			}
		}
	}
}
