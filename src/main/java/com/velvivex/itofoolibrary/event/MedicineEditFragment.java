/*
 * Edits one Medicine record, decoded from a string argument, through a form whose listeners write
 * each change straight into mMedicine. Each edit then calls updateRelationship, which turns Save
 * on or off in MODE_EDIT_ENABLE and locks every input in the other two modes. Save hands that same
 * Medicine object to the target fragment through IMedicineEditCallback and closes the screen. A
 * picked local file goes into attachment, and an uploaded photo moves to deletedPhoto when it is
 * replaced or removed. onPause encodes the record back into the arguments, so onCreate decodes the
 * edited state if the fragment is created again.
 */
package com.velvivex.itofoolibrary.event;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.nostra13.universalimageloader.core.download.ImageDownloader;
import com.velvivex.itofoo.eventparse.Medicine;
import com.velvivex.itofoolibrary.PreviewPhotoActivity;
import com.velvivex.itofoolibrary.PreviewPhotoFragment;
import com.velvivex.itofoolibrary.R;
import com.velvivex.itofoolibrary.common.PhotoViewFragment;
import com.velvivex.itofoolibrary.common.SegmentControl;
import com.velvivex.itofoolibrary.common.WebImageView;
import com.velvivex.itofoolibrary.common.ZDialogFragment;
import com.velvivex.itofoolibrary.photocropper.BasePhotoCropFragment;
import com.velvivex.itofoolibrary.photocropper.CropParams;
import com.velvivex.itofoolibrary.util.BabyUtility;
import com.velvivex.itofoolibrary.util.TextUtility;

import java.util.ArrayList;

public class MedicineEditFragment extends BasePhotoCropFragment implements PhotoViewFragment.IPhotoViewFragmentDelegate {
	EditText mEditName;
	SegmentControl mSegmentStorage;
	SegmentControl mSegmentInstruction;
	LinearLayout mLayoutInstructionTimes;
	LinearLayout mLayoutInstructionInterval;
	EditText mEditUnitTimesPerDay;
	EditText mEditUnitTimesQuantity;
	TextView mUnitTimesQuantityLabel;
	Spinner mUnitTimesQuantitySpinner;
	EditText mEditUnitIntervalPerHour;
	EditText mEditUnitIntervalQuantity;
	TextView mUnitIntervalQuantityLabel;
	Spinner mUnitIntervalQuantitySpinner;
	WebImageView mWebImagePhoto;
	TextView mTextAddPhotoTip;
	EditText mEditDetail;
	
	/**
	 * Set up in onCreate for a single photo with no cropping; only its uri is saved across
	 * instance state.
	 */
	CropParams mCropParams;
	/**
	 * The one live record shared by all listeners; onClickSave passes this same instance to the
	 * callback rather than a copy.
	 */
	Medicine mMedicine;
	
	/**
	 * Implemented by the target fragment set in newInstance; onClickSave calls it only when the
	 * target implements it.
	 */
	public static interface IMedicineEditCallback {
		void onMedicineSaved(Medicine medicine);
	}

	private static final String ARG_KEY_CROP_PARAM_URI = "crop_param_uri";
	private static final String ARG_KEY_MEDICINE = "medicine";
	private static final String ARG_KEY_EDIT_MODE = "edit_mode";
	
	/**
	 * MODE_EDIT_DISABLE and MODE_READ_ONLY lock the widgets the same way in updateRelationship;
	 * they differ only in onClickPhoto, where read-only ignores a local attachment.
	 */
	public final static int MODE_EDIT_ENABLE = 0;
	public final static int MODE_EDIT_DISABLE = 1;
	public final static int MODE_READ_ONLY = 2;
	int mMode;
	
	/**
	 * The target fragment is what receives the saved Medicine in onClickSave; request code 0 is
	 * not read back anywhere here.
	 */
	public static MedicineEditFragment newInstance(String medicineJson, int mode, MedicineAuthorizationFragment targetFragment) {
		Bundle args = new Bundle();
		args.putString(ARG_KEY_MEDICINE, medicineJson);
        args.putInt(ARG_KEY_EDIT_MODE, mode);

        MedicineEditFragment fragment = new MedicineEditFragment();
        fragment.setArguments(args);
        fragment.setTargetFragment(targetFragment, 0);
        return fragment;
    }
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The arguments are read again on each creation, and onPause rewrites ARG_KEY_MEDICINE, so
		// edits survive recreation.
		mMedicine = Medicine.decodeByString(getArguments().getString(ARG_KEY_MEDICINE));
		mMode = getArguments().getInt(ARG_KEY_EDIT_MODE);
		
		mCropParams = new CropParams();
		// Crop is off and the limit is one image, which is why the Uri[] callback keeps only the
		// first element.
		mCropParams.crop = false;
		mCropParams.allowMultiple = false;
		mCropParams.multipleLimited = 1;
		
		// Restores the crop target URI that onSaveInstanceState stored, so a photo pick that
		// outlives the fragment still has its destination.
		if (savedInstanceState != null) {
			Uri cropParamUri = savedInstanceState.getParcelable(ARG_KEY_CROP_PARAM_URI);
			if (cropParamUri != null) {
				mCropParams.uri = cropParamUri;
			}
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.medicine_edit, null);
		return root;
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		super.setBackButton();
		super.setCustomTitle(R.string.event_medicine_authorization_detail);
		super.setRightTextButton(R.string.save, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onClickSave();
			}
		});
		// Save starts disabled; the updateRelationship call at the end of this method decides its
		// real state.
		super.enableRightTextButton(false);

		mEditName = view.findViewById(R.id.medicine_name);
		mSegmentStorage = view.findViewById(R.id.storage);
		mSegmentInstruction = view.findViewById(R.id.instruction);
		mLayoutInstructionTimes = view.findViewById(R.id.layoutInstructionTimes);
		mLayoutInstructionInterval = view.findViewById(R.id.layoutInstructionInterval);
		mEditUnitTimesPerDay = view.findViewById(R.id.checkUnitTimesPerDay);
		mEditUnitTimesQuantity = view.findViewById(R.id.checkUnitTimesQuantity);
		mUnitTimesQuantityLabel = view.findViewById(R.id.checkUnitTimesQuantityLabel);
		mUnitTimesQuantitySpinner = view.findViewById(R.id.checkUnitTimesQuantitySpinner);
		mEditUnitIntervalPerHour = view.findViewById(R.id.checkUnitIntervalPerHour);
		mEditUnitIntervalQuantity = view.findViewById(R.id.checkUnitIntervalQuantity);
		mUnitIntervalQuantityLabel = view.findViewById(R.id.checkUnitIntervalQuantityLabel);
		mUnitIntervalQuantitySpinner = view.findViewById(R.id.checkUnitIntervalQuantitySpinner);
		mWebImagePhoto = view.findViewById(R.id.photo);
		mTextAddPhotoTip = view.findViewById(R.id.addPhotoTip);
		mEditDetail = view.findViewById(R.id.detail);
		
		// The text is set before the watcher is attached, so this initial fill does not run the
		// watcher.
		mEditName.setText(mMedicine.name);
        mEditName.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            public void afterTextChanged(Editable s) {}

            public void onTextChanged(CharSequence s, int start, int before, int count) {
				mMedicine.name = getTrimName();
                updateRelationship();
            }
        });

		EventBaseFragment.segmentSelectItem(mSegmentStorage, mMedicine.storage);
		mSegmentStorage.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// The selected segment index is stored directly as the storage value, so segment
				// order defines the stored numbers.
				mMedicine.storage = EventBaseFragment.getSegmentSelectedItemIndex(mSegmentStorage);
			}
		});
		
		EventBaseFragment.segmentSelectItem(mSegmentInstruction, mMedicine.instruction);
		mSegmentInstruction.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				mMedicine.instruction = EventBaseFragment.getSegmentSelectedItemIndex(mSegmentInstruction);
				updateInstruction();
                updateRelationship();
			}
		});
		// Runs before the quantity watchers below are attached, so filling the fields here does
		// not write back into mMedicine; later calls from the instruction listener do trigger
		// them, and they parse back the same values.
		updateInstruction();
		
		mEditUnitTimesPerDay.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            public void afterTextChanged(Editable s) {}

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            	mMedicine.nums = EventBaseFragment.parseEditTextStringToInt(mEditUnitTimesPerDay);
                updateRelationship();
            }
        });
		mEditUnitTimesQuantity.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            public void afterTextChanged(Editable s) {}

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            	// Both quantity fields write the same ml field, so a dose typed in one mode
            	// carries over when the instruction is switched.
            	mMedicine.ml = EventBaseFragment.parseEditTextStringToDouble(mEditUnitTimesQuantity);
                updateRelationship();
            }
        });
		mEditUnitIntervalPerHour.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            public void afterTextChanged(Editable s) {}

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            	mMedicine.hours = EventBaseFragment.parseEditTextStringToInt(mEditUnitIntervalPerHour);
                updateRelationship();
            }
        });
		mEditUnitIntervalQuantity.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            public void afterTextChanged(Editable s) {}

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            	// Same shared ml field as the times-per-day quantity; the last edited field wins.
            	mMedicine.ml = EventBaseFragment.parseEditTextStringToDouble(mEditUnitIntervalQuantity);
                updateRelationship();
            }
        });
		
		mWebImagePhoto.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onClickPhoto();
			}
		});
		mWebImagePhoto.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				onLongClickPhoto();
				return true;
			}
		});
		mTextAddPhotoTip.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				onClickAddPhoto();
			}
		});

		mEditDetail.setText(mMedicine.content);
		mEditDetail.addTextChangedListener(new TextWatcher() {
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			public void afterTextChanged(Editable s) {}

			public void onTextChanged(CharSequence s, int start, int before, int count) {
				mMedicine.content =  mEditDetail.getText().toString();
                updateRelationship();
			}
		});
		
		TextUtility.applyTextSizeSetting(mEditName);
		TextUtility.applyTextSizeSetting(mEditUnitTimesPerDay);
		TextUtility.applyTextSizeSetting(mEditUnitTimesQuantity);
		TextUtility.applyTextSizeSetting(mEditUnitIntervalPerHour);
		TextUtility.applyTextSizeSetting(mEditUnitIntervalQuantity);
		TextUtility.applyTextSizeSetting(mEditDetail);
		
		// Must run after the views are bound; updateRelationship comes last so that its locking in
		// the read-only modes applies to the fully filled form.
		updatePhotoView();
		updateRelationship();
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

	/**
	 * A null target or one without the callback simply closes the screen and drops the edits.
	 */
	private void onClickSave() {
		Fragment ft = getTargetFragment();
		if (ft != null && ft instanceof IMedicineEditCallback) {
			((IMedicineEditCallback) ft).onMedicineSaved(mMedicine);
		}
		popSelfFragment();
	}
	
	/**
	 * Fills the active instruction layout from mMedicine and wires its unit spinner; instruction
	 * values other than 0 and 1 match no case and leave both layouts as inflated. A zero count,
	 * hours or ml is shown as an empty field, so zero means unset; for example nums 0 gives "",
	 * nums 3 gives "3".
	 */
	private void updateInstruction() {
		// A new adapter is built on each call; positions 0 to 2 of this array are mapped to ml,
		// granule and packet by the two unit helpers, so the resource order must follow that
		// mapping.
		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(getActionBarBaseActivity(), R.array.medicine_unit_array, android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		
		switch (mMedicine.instruction) {
		case 0:
			if (mMedicine.nums == 0) {
				mEditUnitTimesPerDay.setText("");
			} else {
				mEditUnitTimesPerDay.setText(String.valueOf(mMedicine.nums));
			}
			
			if (mMedicine.ml == 0) {
				mEditUnitTimesQuantity.setText("");
			} else {
				mEditUnitTimesQuantity.setText(String.valueOf(mMedicine.ml));
			}
			
			mUnitTimesQuantitySpinner.setAdapter(adapter);
			mUnitTimesQuantitySpinner.setSelection(getMedicineUnitSpinnerPos());
			mUnitTimesQuantitySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
					// updateRelationship disables the spinners in the locked modes, and this check
					// keeps a selection callback from changing the unit there.
					if (parent.isEnabled() == false) return;
					setMedicineUnitWithSpinnerPos(position);
					// The label reads the unit back from mMedicine, so it must be updated after
					// setMedicineUnitWithSpinnerPos.
					updateUnitLabel(mUnitTimesQuantityLabel);
				}
				@Override
				public void onNothingSelected(AdapterView<?> parent) {}
			});
			updateUnitLabel(mUnitTimesQuantityLabel);
			
			mLayoutInstructionTimes.setVisibility(View.VISIBLE);
			// INVISIBLE keeps the hidden layout's space, so the form does not shift when the
			// instruction changes.
			mLayoutInstructionInterval.setVisibility(View.INVISIBLE);
			break;
		case 1:
			if (mMedicine.hours == 0) {
				mEditUnitIntervalPerHour.setText("");
			} else {
				mEditUnitIntervalPerHour.setText(String.valueOf(mMedicine.hours));
			}
			
			if (mMedicine.ml == 0) {
				mEditUnitIntervalQuantity.setText("");
			} else {
				mEditUnitIntervalQuantity.setText(String.valueOf(mMedicine.ml));
			}
			
			mUnitIntervalQuantitySpinner.setAdapter(adapter);
			mUnitIntervalQuantitySpinner.setSelection(getMedicineUnitSpinnerPos());
			mUnitIntervalQuantitySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
					if (parent.isEnabled() == false) return;
					setMedicineUnitWithSpinnerPos(position);
					updateUnitLabel(mUnitIntervalQuantityLabel);
				}
				@Override
				public void onNothingSelected(AdapterView<?> parent) {}
			});
			updateUnitLabel(mUnitIntervalQuantityLabel);
			
			mLayoutInstructionTimes.setVisibility(View.INVISIBLE);
			mLayoutInstructionInterval.setVisibility(View.VISIBLE);
			break;
		}
	}
	
	/**
	 * Always stores the lowercase unit name; any position outside 0 to 2 falls back to "ml".
	 */
	private void setMedicineUnitWithSpinnerPos(int position) {
		String selectedUnit;
		switch (position) {
		case 0:
			selectedUnit = "ml";
			break;
		case 1:
			selectedUnit = "granule";
			break;
		case 2:
			selectedUnit = "packet";
			break;
		default:
			selectedUnit = "ml";
			break;
		}
		mMedicine.unit = selectedUnit;
	}
	
	/**
	 * Matching ignores case, so "Packet" gives 2; a null or unknown unit gives 0, the ml position,
	 * because equalsIgnoreCase returns false for null.
	 */
	private int getMedicineUnitSpinnerPos() {
		if ("ml".equalsIgnoreCase(mMedicine.unit)) {
			return 0;
		}
		if ("granule".equalsIgnoreCase(mMedicine.unit)) {
			return 1;
		}
		if ("packet".equalsIgnoreCase(mMedicine.unit)) {
			return 2;
		}
		return 0;
	}
	
	/**
	 * Builds the quantity label by formatting the unit word into the times-quantity string; the ml
	 * resource is preset so any position outside the cases still yields a label.
	 */
	private void updateUnitLabel(TextView label) {
		int unitResId = R.string.event_medicine_edit_unit_quantitiy_ml;
		switch (getMedicineUnitSpinnerPos()) {
		case 0:
			unitResId = R.string.event_medicine_edit_unit_quantitiy_ml;
			break;
		case 1:
			unitResId = R.string.event_medicine_edit_unit_quantitiy_granule;
			break;
		case 2:
			unitResId = R.string.event_medicine_edit_unit_quantitiy_packet;
			break;
		}
		label.setText(String.format(getString(R.string.event_medicine_edit_unit_times_quantity), getString(unitResId)));
	}
	
	/**
	 * A local attachment takes priority over the uploaded photo; the add-photo tip is shown only
	 * when neither exists.
	 */
	private void updatePhotoView() {
		if (!TextUtils.isEmpty(mMedicine.attachment)) {
			BabyUtility.displayPhotoFile(mMedicine.attachment, mWebImagePhoto);
		} else if (!TextUtils.isEmpty(mMedicine.photo)) {
			BabyUtility.displayPhotoImage(mMedicine.photo, mWebImagePhoto);
		} else {
			mTextAddPhotoTip.setVisibility(View.VISIBLE);
			return;
		}

		mTextAddPhotoTip.setVisibility(View.GONE);
	}

	/**
	 * Called after every edit. In MODE_EDIT_ENABLE Save is enabled only when the name and the
	 * instruction's count are valid; the other modes reapply the same locks each time.
	 */
	private void updateRelationship() {
		switch (mMode) {
		case MODE_EDIT_ENABLE:
			super.enableRightTextButton(checkName() && checkUnit());
			break;
		case MODE_EDIT_DISABLE:
			EventBaseFragment.applyEditTextReadOnly(mEditName, 0);
			mSegmentStorage.setEnabled(false);
			mSegmentInstruction.setEnabled(false);
			EventBaseFragment.applyEditTextReadOnly(mEditUnitTimesPerDay, 0);
			EventBaseFragment.applyEditTextReadOnly(mEditUnitTimesQuantity, 0);
			EventBaseFragment.applyEditTextReadOnly(mEditUnitIntervalPerHour, 0);
			EventBaseFragment.applyEditTextReadOnly(mEditUnitIntervalQuantity, 0);
			EventBaseFragment.applySpinnerEnable(mUnitTimesQuantitySpinner, false);
			EventBaseFragment.applySpinnerEnable(mUnitIntervalQuantitySpinner, false);
			mTextAddPhotoTip.setClickable(false);
			// Only the long click that deletes is disabled; a normal click on the photo still
			// opens the preview through onClickPhoto.
			mWebImagePhoto.setLongClickable(false);
			super.enableRightTextButton(false);
			EventBaseFragment.applyEditTextReadOnly(mEditDetail, 0);
			break;
		case MODE_READ_ONLY:
			EventBaseFragment.applyEditTextReadOnly(mEditName, 0);
			mSegmentStorage.setEnabled(false);
			mSegmentInstruction.setEnabled(false);
			EventBaseFragment.applyEditTextReadOnly(mEditUnitTimesPerDay, 0);
			EventBaseFragment.applyEditTextReadOnly(mEditUnitTimesQuantity, 0);
			EventBaseFragment.applyEditTextReadOnly(mEditUnitIntervalPerHour, 0);
			EventBaseFragment.applyEditTextReadOnly(mEditUnitIntervalQuantity, 0);
			EventBaseFragment.applySpinnerEnable(mUnitTimesQuantitySpinner, false);
			EventBaseFragment.applySpinnerEnable(mUnitIntervalQuantitySpinner, false);
			mTextAddPhotoTip.setClickable(false);
			mWebImagePhoto.setLongClickable(false);
			super.enableRightTextButton(false);
			EventBaseFragment.applyEditTextReadOnly(mEditDetail, 0);
			break;
		}
	}
	
	private String getTrimName() {
		return mEditName.getText().toString().trim();
	}
	
	/**
	 * Checks the trimmed name, so a name of only spaces counts as empty and keeps Save disabled.
	 */
	private boolean checkName() {
		return !TextUtils.isEmpty(mMedicine.name);
	}
	
	/**
	 * For instruction 0 the daily count must be positive, for 1 the hour interval; the ml quantity
	 * is never checked, and any other instruction passes.
	 */
	private boolean checkUnit() {
		switch (mMedicine.instruction) {
		case 0:
			if (mMedicine.nums <= 0) {
				return false;
			}
			break;
		case 1:
			if (mMedicine.hours <= 0) {
				return false;
			}
			break;
		}
		return true;
	}
	
	/**
	 * Both edit modes prefer the local attachment over the uploaded photo, but only
	 * MODE_EDIT_ENABLE lets the preview edit; read-only shows only the uploaded photo.
	 */
	private void onClickPhoto() {
		switch (mMode) {
		case MODE_EDIT_ENABLE:
		case MODE_EDIT_DISABLE:
			if (!TextUtils.isEmpty(mMedicine.attachment)) {
				onClickImageView(mWebImagePhoto, mMedicine.attachment, true, (mMode == MODE_EDIT_ENABLE));
			} else if (!TextUtils.isEmpty(mMedicine.photo)) {
				onClickImageView(mWebImagePhoto, mMedicine.photo, false, (mMode == MODE_EDIT_ENABLE));
			}
			break;
		case MODE_READ_ONLY:
			if (!TextUtils.isEmpty(mMedicine.photo)) {
				onClickImageView(mWebImagePhoto, mMedicine.photo, false, false);
			}
			break;
		}
	}

	/**
	 * Puts the single photo into the local or the URL list by its source; the deleted list stays
	 * null when editing is not allowed. The request code 1003 must match the check in
	 * onActivityResult.
	 */
	private void onClickImageView(WebImageView imageView, String url, boolean isAttachment, boolean allowEdit) {
		ArrayList<String> localPhotos = new ArrayList<>();
		ArrayList<String> urlPhotos = new ArrayList<>();
		ArrayList<String> deletedPhotos = null;

		if (allowEdit) {
			deletedPhotos = new ArrayList<>();
		}
		if (isAttachment) {
			localPhotos.add(url);
		} else {
			urlPhotos.add(url);
		}
		Intent intent = new Intent();
		intent.setClass(getActivity(), PreviewPhotoActivity.class);
		intent.putExtra("args", PreviewPhotoFragment.createBundleByArgs(localPhotos, urlPhotos, deletedPhotos, 0));
		this.startActivityForResult(intent, 1003);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 1003) {
			if (resultCode == Activity.RESULT_OK) {
				// Only one photo was sent to the preview, so both lists coming back empty means
				// that photo was removed.
				Bundle bundle = data.getBundleExtra("args");
				ArrayList<String> localPhotos = bundle.getStringArrayList("localPhotos");
				ArrayList<String> urlPhotos = bundle.getStringArrayList("urlPhotos");
				bundle.getStringArrayList("deletedPhotos");

				// The preview removed the only photo
				if (localPhotos.isEmpty() && urlPhotos.isEmpty()) {
					doDeletePhoto();
				}
			}
		} else {
			// Other request codes, such as those of the photo picker, are passed to the base
			// class.
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	/**
	 * Delegate callback from PhotoViewFragment; deletes the same way as the long-click
	 * confirmation does.
	 */
	@Override
	public void onPhotoDeleted(String photo) {
		doDeletePhoto();
	}

	private void onLongClickPhoto() {
		final ZDialogFragment.ZConfirmDialogFragment dialogFragment =
				ZDialogFragment.ZConfirmDialogFragment.newInstance(R.string.event_photo_suredelete,
								new ZDialogFragment.OnDialogButtonClickListener() {
									@Override
									public void doPositiveClick() {
										doDeletePhoto();
									}

									@Override
									public void doNegativeClick() {
									}
								});
		dialogFragment.show(getFragmentManager(), "confirmdialog");
	}

	/**
	 * Moves any uploaded photo to deletedPhoto before clearing the attachment, so both sources are
	 * cleared and the tip returns.
	 */
	private void doDeletePhoto() {
		checkIfNeedDeleted();
		mMedicine.attachment = null;
		mWebImagePhoto.setImageResource(0);
		mTextAddPhotoTip.setVisibility(View.VISIBLE);
	}

	private void onClickAddPhoto() {
        choosePhotoMenu();
    }

	@Override
	public void onPhotoCropped(Uri imageUri) {
        // A null result from the picker is ignored and leaves the current photo in place.
        if (imageUri == null) {
            return;
        }
        addPhoto(imageUri);
    }

	@Override
	public void onCropFailed(String message) {
	}

	@Override
	public void onCropCancel() {
	}

	@Override
	public void onPhotoCropped(Uri[] imageUris) {
		if (imageUris != null && imageUris.length > 0) {
			onPhotoCropped(imageUris[0]);
		}
	}

	@Override
	public CropParams getCropParams() {
		return mCropParams;
	}

	@Override
	public void onPause() {
		super.onPause();
		// Writing the encoded record back into the arguments lets onCreate decode the edits when
		// the fragment is created again after this point.
		getArguments().putString(ARG_KEY_MEDICINE, mMedicine.encodeToString());
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saved only when set, which matches the null check where onCreate restores it.
		if (mCropParams.uri != null) {
			outState.putParcelable(ARG_KEY_CROP_PARAM_URI, mCropParams.uri);
		}
	}

	/**
	 * Replaces any previous attachment. The URI string is wrapped in the image loader's file
	 * scheme before it is displayed, while the unwrapped string stays in attachment for
	 * updatePhotoView and the preview.
	 */
	private void addPhoto(Uri imageUri) {
		checkIfNeedDeleted();
		mMedicine.attachment = imageUri.toString();
		mWebImagePhoto.setImageURL(ImageDownloader.Scheme.FILE.wrap(mMedicine.attachment), -1, -1);
		mTextAddPhotoTip.setVisibility(View.GONE);
	}

	/**
	 * Keeps only one deleted photo: if photo "p1" is replaced, deletedPhoto becomes "p1" and photo
	 * null, and a second replacement finds photo empty and leaves deletedPhoto as "p1".
	 */
	private void checkIfNeedDeleted() {
		// Remember the uploaded photo as deleted before it is replaced or removed
		if (!TextUtils.isEmpty(mMedicine.photo)) {
			mMedicine.deletedPhoto = mMedicine.photo;
			mMedicine.photo = null;
		}
	}
}
